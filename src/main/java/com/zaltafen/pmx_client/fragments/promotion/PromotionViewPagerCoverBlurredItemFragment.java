/*
 * Shows one promotion cover as a pager page, with a title, an optional publish date, an optional
 * description, the cover image and a blurred copy of that cover as the background. The factory
 * builds the fragment and packs the shared cover arguments, plus a formatted publish date, into
 * its Bundle. initArguments reads the date back, and initViews then sets up the texts followed by
 * the images. The background first looks for a blurred file on disk derived from the image URL.
 * Failing that, it loads the image from the network, blurs it once it arrives, saves the result to
 * disk and cross-fades to it; onDestroy releases both image views.
 */
package com.zaltafen.pmx_client.fragments.promotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.promotion.PromotionElement;
import com.zaltafen.pmx_client.utils.Blur;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.InvalidObjectException;

public class PromotionViewPagerCoverBlurredItemFragment extends
		BasePromotionViewPagerCoverItemFragment {
	
	private static final String LOG_TAG = PromotionViewPagerCoverBlurredItemFragment.class.getSimpleName();
	
	private static final String BUNDLE_KEY_PUBLISH_DATE = "bundle_key_publish_date";
	
	/**
	 * Converts the dp margins used on phone screens into pixels; for example, density 2.0 turns
	 * the 50 dp bottom margin into 100 px.
	 */
	private double mDensity = PMXApplication.getDisplayMetrics().density;
	
	/**
	 * Stays null when formatting failed at creation time, and handleSetText then hides the date
	 * view.
	 */
	private String mPublishDate;

	private TextView mCoverTitleView;
	private TextView mPublishDateView;
	private TextView mDescriptionView;
	
	private NetworkImageView mBackgroundImage;
	private NetworkImageView mCoverImage;	
	
	public static PromotionViewPagerCoverBlurredItemFragment instantiateWithPromotionElement(Context context,
			PromotionElement p) {
		PromotionViewPagerCoverBlurredItemFragment fragment = instantiateDefault(context);
		Bundle args = getBundleWithCoverArguments(p);
		// The publish date is optional: if it cannot be produced, the key is simply left out and
		// the fragment is still returned with its other arguments.
		tryAddPublishDateToArguments(p, args);
		fragment.setArguments(args);
		return fragment;
	}
	
	public static PromotionViewPagerCoverBlurredItemFragment instantiateDefault(Context context) {
		return (PromotionViewPagerCoverBlurredItemFragment) instantiate(context,
				PromotionViewPagerCoverBlurredItemFragment.class.getName());
	}
	
	private static void tryAddPublishDateToArguments(PromotionElement p, Bundle args) {
		// Any exception, including the CoverNotFoundException or InvalidObjectException declared
		// by the lookup, is logged and swallowed so that creating the fragment never fails because
		// of the date.
		try {
			addPublishDateToArguments(p, args);
		}
		catch (Exception e) {
			Log.e(LOG_TAG, ":: tryAddPublishDateToArguments ::", e);
		}
	}
	
	private static void addPublishDateToArguments(PromotionElement p, Bundle args)
			throws CoverNotFoundException, InvalidObjectException {
		args.putString(BUNDLE_KEY_PUBLISH_DATE, Utils.formatDate(p.getSourceCover().mPublishedAt));
	}
	
	@Override
	protected void initArguments(Bundle arguments) {
		super.initArguments(arguments);
		// getString returns null when the key was never stored, and this null is handled as empty
		// text.
		mPublishDate = arguments.getString(BUNDLE_KEY_PUBLISH_DATE);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.promotion_view_pager_cover_blurred_item_layout;
	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		setUpTexts(view);
		setUpImages(view);
	}
	
	private void setUpTexts(View view) {
		mCoverTitleView = (TextView) view.findViewById(R.id.promotion_view_pager_cover_item_title);
		mPublishDateView = (TextView) view.findViewById(R.id.promotion_view_pager_cover_item_publish_date);
		mDescriptionView = (TextView) view.findViewById(R.id.promotion_view_pager_cover_item_description);
		
		handleSetText(mCoverTitleView, mTitle);
		handleSetText(mPublishDateView, mPublishDate);
		handleSetText(mDescriptionView, mDesctiption);
		
		// Must run after the three views are found, because it changes their visibility and layout
		// params.
		handleTextsForPhoneScreens();
	}
	
	private void handleSetText(TextView view, String str) {
		// Null or empty text hides the view instead of leaving a blank gap; any other text is
		// parsed as HTML.
		if (TextUtils.isEmpty(str)) {
			view.setVisibility(View.GONE);
		}
		else {
			view.setText(Html.fromHtml(str));
		}
	}
	
	private void handleTextsForPhoneScreens() {
		// On phone screens only the title remains, moved to the bottom-left corner with dp margins
		// and left gravity.
		if (Utils.isPhoneScreen()) {
			mPublishDateView.setVisibility(View.GONE);
			mDescriptionView.setVisibility(View.GONE);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCoverTitleView.getLayoutParams();
			
			params.bottomMargin = (int)(50 * mDensity);
			params.leftMargin = (int)(20 * mDensity);
			params.rightMargin = (int)(20 * mDensity);
			
			// An anchor of 0 removes any LEFT_OF rule from the layout, so the title can reach the
			// parent's left edge.
			params.addRule(RelativeLayout.LEFT_OF, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			mCoverTitleView.setGravity(Gravity.LEFT);
		}
	}
	
	private void setUpImages(View view) {
		setUpCoverImage(view);
		setUpBackgroundImage(view);
	}
	
	private void setUpCoverImage(View view) {
		mCoverImage = (NetworkImageView) view.findViewById(R.id.promotion_view_pager_cover_blurred_item_image);
		setUpImage(mCoverImage);
	}
	
	private void setUpImage(NetworkImageView nwv) {
		// The placeholder drawable shows until the image from mImageUrl has loaded through the
		// shared loader.
		nwv.setDefaultImageResId(R.drawable.cover_default);
		nwv.setImageUrl(mImageUrl, PMXApplication.getImageLoader());
	}
	
	private void setUpBackgroundImage(View view) {
		mBackgroundImage = (NetworkImageView) view.findViewById(
				R.id.promotion_view_pager_cover_blurred_item_background_image);
		String pathToBlurredCover = getPathToBlurredCoverBackground();
		// A blurred file already on disk is reused, which skips both the network load and the blur
		// work.
		if (FileHelper.isFile(pathToBlurredCover)) {
			BitmapLoader.loadBitmapWithAnimation(pathToBlurredCover, mBackgroundImage, null);
		}
		else {
			setUpImage(mBackgroundImage);
			// On the uncached path the blur is started only after the network bitmap has been
			// shown.
			blurImageWhenLoaded(mBackgroundImage);
		}
	}
	
	private String getPathToBlurredCoverBackground() {
		String result;
		try {
			result = FileHelper.getPathToBlurredCoverBackground(mImageUrl);
		} catch (FileNameExtractionException e) {
			Log.w(LOG_TAG, ":: getPathToBlurredCoverBackground ::" + e.getMessage());
			result = "no_blurred_cover_available";
		}
		return result;
	}
	
	private void blurImageWhenLoaded(final NetworkImageView imageView) {
		imageView.setOnImageLoadedListener(new NetworkImageView.OnImageLoadedListener() {
			@Override
			public void onImageLoaded(Bitmap bitmap) {
				// The bitmap handed to the callback is not used; the blur source is taken from the
				// view's own drawing cache instead.
				handleSetBlurredImage(imageView);
			}
		});
	}
	
	private void handleSetBlurredImage(NetworkImageView imageView) {
		imageView.buildDrawingCache();
		// This snapshot of what the view is showing serves both as the blur input and as the
		// starting layer of the cross-fade.
		final Bitmap fromBitmap = imageView.getDrawingCache();
		AutomaticInvokerTaskListener<Bitmap> blurImageListener = createBlurImageListener(imageView, fromBitmap);
		final int blurRadius = 10;
		// The blur runs asynchronously, and the listener receives the blurred bitmap when it is
		// done.
		Blur.getBitmapBlurredWithMathAsync(fromBitmap, blurRadius, blurImageListener);
	}

	private AutomaticInvokerTaskListener<Bitmap> createBlurImageListener(final NetworkImageView imageView,
			final Bitmap fromBitmap) {
		return new AutomaticInvokerTaskListener<Bitmap>() {
			@Override
			public void onTaskFinished(Bitmap blurredBitmap) {
				// Saving before display lets the next fragment for the same image URL take the
				// cached branch in setUpBackgroundImage; the file is only written if it does not
				// exist yet.
				trySaveBlurredBitmapOnDisk(blurredBitmap);
				setBitmapWithAnimation(fromBitmap, blurredBitmap, imageView);
			}
		};
	}
	
	private void trySaveBlurredBitmapOnDisk(Bitmap bitmap) {
		try {
			FileHelper.saveBitmapOnDiskIfNotExistAsync(bitmap,
					FileHelper.getPathToBlurredCoverBackground(mImageUrl));
		} catch (FileNameExtractionException e) {
			// A failure to derive the path skips only the save, and the blurred image is still
			// displayed.
			Log.e(LOG_TAG, ":: trySaveBlurredBitmapOnDisk ::", e);
		}
	}
	
	private void setBitmapWithAnimation(Bitmap fromBitmap, Bitmap toBitmap, NetworkImageView imageView) {
		// The fade goes from the unblurred snapshot to the blurred bitmap; startTransition(200)
		// runs it over 200 ms.
		TransitionDrawable td =
                new TransitionDrawable(new Drawable[] {
                		new BitmapDrawable(mContext.getResources(), fromBitmap),
                		new BitmapDrawable(PMXApplication.getInstance().getResources(), toBitmap)
                		});
		imageView.setImageDrawable(td);
		td.startTransition(200);
	}
	
	/**
	 * Nothing is written to outState; on recreation the fields come back from the arguments
	 * Bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		clearMemory();
	}
	
	public void clearMemory() {
		releaseImageView(mCoverImage);
		releaseImageView(mBackgroundImage);
	}
	
	/**
	 * Recycles the shown bitmap through UiUtils, detaches the drawable and drops the drawing cache
	 * built by handleSetBlurredImage.
	 */
	public void releaseImageView(ImageView imageView) {
		UiUtils.recycleBitmap(imageView);
		imageView.setImageDrawable(null);
		imageView.destroyDrawingCache();
	}

}
