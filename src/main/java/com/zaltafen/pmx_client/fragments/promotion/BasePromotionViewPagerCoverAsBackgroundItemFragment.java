/*
 * Builds a promotion pager page that shows a cover's title and description over a background
 * image. It inflates the subclass layout and fills the texts from the cover fields read in the
 * parent's initArguments. Its onCreateView and initViews replace the base versions without calling
 * them, so the root view gets no click listener, no background colour and no overlay. Only the
 * texts container reacts to taps, and it runs the promotion action without sending tracking
 * requests.
 */
package com.zaltafen.pmx_client.fragments.promotion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.UiUtils;

public abstract class BasePromotionViewPagerCoverAsBackgroundItemFragment extends BasePromotionViewPagerCoverItemFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with attachToRoot false leaves adding the view to container up to the pager,
        // as onCreateView expects.
        View view = inflater.inflate(getLayoutResId(), container, false);
        initViews(view);
        return view;
    }

    @Override
    protected void initViews(View view) {
        setUpTexts(view);
        setUpViewEditionButton(view);
    }

    private void setUpTexts(View view) {
        TextView title = (TextView) view.findViewById(R.id.promotion_view_pager_cover_item_title);
        TextView description = (TextView) view.findViewById(R.id.promotion_view_pager_cover_item_description);

        title.setText(mTitle);
        // Bold is applied after setText, which only changes the text and not the typeface.
        UiUtils.setTextBold(title);
        description.setText(mDesctiption);
    }

    /**
     * Taps on the texts container run the same action switch as the base class, chosen by the
     * promotion's action.
     */
    private void setUpViewEditionButton(View view) {
        View textsContainer = view.findViewById(R.id.promotion_view_pager_cover_item_texts_container);
        textsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOnClickPromotionView();
            }
        });
    }
}
