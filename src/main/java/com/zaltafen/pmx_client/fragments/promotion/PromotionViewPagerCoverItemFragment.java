/*
 * Shows one promotion cover as a pager page, with the cover image, a bold title and a description,
 * but without a blurred background or publish date. The factory stores the shared cover arguments
 * in a Bundle. initViews loads the image first and then fills in the texts from the inherited
 * fields.
 */
package com.zaltafen.pmx_client.fragments.promotion;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.utils.UiUtils;

public class PromotionViewPagerCoverItemFragment extends BasePromotionViewPagerCoverItemFragment {
	
	public static PromotionViewPagerCoverItemFragment instantiateWithPromotionElement(Context context,
			PromotionElement p) {
		PromotionViewPagerCoverItemFragment fragment = (PromotionViewPagerCoverItemFragment) instantiate(context, 
				PromotionViewPagerCoverItemFragment.class.getName());
		Bundle args = getBundleWithCoverArguments(p);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public int getLayoutResId() {
		return R.layout.promotion_view_pager_cover_item_layout;
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		setUpImage(view);
		setUpTexts(view);
	}
	
	private void setUpImage(View view) {
		NetworkImageView coverImage = (NetworkImageView) view.findViewById(R.id.promotion_view_pager_cover_item_image);
		coverImage.setDefaultImageResId(R.drawable.cover_default);
		// The placeholder is shown until the URL has loaded through the shared image loader.
		coverImage.setImageUrl(mImageUrl, PMXApplication.getImageLoader());
	}
	
	private void setUpTexts(View view) {
		TextView title = (TextView) view.findViewById(R.id.promotion_view_pager_cover_item_title);
		TextView body = (TextView) view.findViewById(R.id.promotion_view_pager_cover_item_description);
		// The title is set as plain text, while the description is parsed as HTML. An empty
		// description becomes an empty string and its view stays visible, whereas the blurred
		// variant hides it.
		title.setText(mTitle);
		UiUtils.setTextBold(title);
		body.setText(TextUtils.isEmpty(mDesctiption) ? "" : Html.fromHtml(mDesctiption));
	}
	
}
