/*
 * Shows image widgets in a ViewPager with a caption bar that expands from one line to the full
 * text. When the branding flag reader_image_gallery_swipeable_enabled is set, all image widgets on
 * disk for the widget's edition load asynchronously, and the pager opens on the current widget or
 * the restored position. Otherwise only this widget is shown. Each caption is written into both a
 * single-line and a multi-line TextView, and after layout their heights decide whether the "see
 * more" link appears. Page changes update mPosition and rebuild the captions, delayed while a
 * caption slide that began under CAPTION_ANIMATION_DURATION ms ago may still run.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.ImageWidgetFragmentPagerAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.listener.PMXAnimationListener;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryActivity extends BaseWidgetActivity implements ViewPager.OnPageChangeListener{

    private static final String LOG_TAG = ImageGalleryActivity.class.getSimpleName();
    private static final String BUNDLE_KEY_POSITION = "page_position";
    /**
     * Duration in ms of the alpha fades on captions and the "see more" link.
     */
    public static final int FADE_ANIMATION_DURATION = 100;
    /**
     * Duration in ms of the caption slide, also used as the window in isAnimating and for the
     * delayed caption rebuild.
     */
    public static final int CAPTION_ANIMATION_DURATION = 250;
    private ViewPager mViewPager;
    private ImageWidgetFragmentPagerAdapter mViewPagerAdapter;
    /**
     * Null until handleInitImageWidgets or handleShowImages fills it; click handlers and caption
     * preparation check it with isCollectionEmpty first.
     */
    private List<Widget> mImageWidets;
    private TextView mSingleLineCaption;
    /**
     * Index into mImageWidets of the shown image. It is restored from the saved bundle, and 0 is
     * treated as not yet chosen.
     */
    private int mPosition;
    private TextView mSeeMoreText;
    /**
     * Start time in ms of the last caption slide. It is 0 before any slide, so isAnimating is then
     * false.
     */
    private long mAnimationStartTime;
    private TextView mMultiLineCaption;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_image_gallery;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate already runs initViews, so mPosition is restored only afterwards. In
        // the swipeable path the asynchronous result then reads it in handlePositionInGallery.
        super.onCreate(savedInstanceState);
        initSavedInstanceStateFields(savedInstanceState);
    }

    private void initSavedInstanceStateFields(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(BUNDLE_KEY_POSITION);
        }
    }

    @Override
    protected void initViews() throws Exception {
        initTextViews();
        handleInitImageWidgets();
    }

    private void initTextViews() {
        mSingleLineCaption = (TextView) findViewById(R.id.activity_image_gallery_singleline_caption);
        mMultiLineCaption = (TextView) findViewById(R.id.activity_image_gallery_multiline_caption);
        mSeeMoreText = (TextView) findViewById(R.id.activity_image_gallery_see_more);
        // Wraps the text in an HTML u tag so the link is drawn underlined.
        mSeeMoreText.setText(Html.fromHtml("<u>" + getString(R.string.image_widget_caption_see_more)+ "</u>"));
    }

    private void handleInitImageWidgets() throws PageNotFoundException {
        if (Branding.getBoolean("reader_image_gallery_swipeable_enabled")) {
            initImageWidgetsOnDiskOfEditionAsync();
        } else {
            // With swiping disabled the list holds just this widget, so mPosition stays 0 and no
            // page selection is needed.
            mImageWidets = new ArrayList<Widget>();
            mImageWidets.add(mWidget);
            initViewPager();
            prepareCaptionTextIfNeeded();
        }
    }

    private void initImageWidgetsOnDiskOfEditionAsync() throws PageNotFoundException {
        showProgressCircle();

        AsyncDatabaseHelper.getImageWidgetsOnDiskOfEdition(mWidget.getEditionId(), new AutomaticInvokerTaskListener<List<Widget>>() {
            @Override
            public void onTaskFinished(List<Widget> imageWidgets) {
                handleShowImages(imageWidgets);
            }
        });
    }

    private void handleShowImages(List<Widget> imageWidgets) {
        // The query can return after the activity has started finishing; in that case the views
        // are left untouched.
        if (! isFinishing()) {
            mImageWidets = imageWidgets;
            dismissProgressCircle();
            initViewPager();
            handlePositionInGallery();
        }
    }

    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.activity_image_gallery_view_pager);
        mViewPagerAdapter = new ImageWidgetFragmentPagerAdapter(getSupportFragmentManager(), this, mImageWidets);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
    }

    private void handlePositionInGallery() {
        initPositionIfNeeded();
        selectImage();
        prepareCaptionTextIfNeeded();
    }

    private void initPositionIfNeeded() {
        // Because 0 means unset, a saved position of 0 is replaced. For example, if the widget
        // sits at index 3 and the user swiped to 0 before a restart, the pager reopens at 3.
        if (mPosition == 0) {
            mPosition = getWidgetPositionInGallery();
        }
    }

    private int getWidgetPositionInGallery() {
        for (int i = 0; i < mImageWidets.size(); i++) {
            if (mImageWidets.get(i).mId == mWidget.mId ) {
                return i;
            }
        }
        // Falls back to the first image when the widget is not in the loaded list.
        return 0;
    }

    private void selectImage() {
        // Passing false jumps to the page without a smooth scroll.
        mViewPager.setCurrentItem(mPosition, false);
    }

    private void prepareCaptionTextIfNeeded() {
        if (! Utils.isCollectionEmpty(mImageWidets)) {
            prepareCaptionText();
        }
   }

    private void prepareCaptionText() {
        setCaptionText(mSingleLineCaption);
        setCaptionText(mMultiLineCaption);
        // Heights are only valid after layout. A taller multi-line view means the text does not
        // fit one line, which calls for the "see more" layout.
        UiUtils.waitForLayoutPrepared(mSingleLineCaption, new LayoutPreparedListener() {
            @Override
            public void onLayoutPrepared(View preparedView) {
                if (mMultiLineCaption.getHeight() > mSingleLineCaption.getHeight()) {
                    prepareForMultiLineCaption();
                } else {
                    prepareForSingleLineCaption();
                }
            }
        });

    }

    private void prepareForMultiLineCaption() {
        mSingleLineCaption.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        mMultiLineCaption.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

        mSingleLineCaption.setClickable(true);
        fadeSeeMoreTextIn();
        setSingleLineCaptionToLeftOfSeeMoreText();
    }

    private void fadeSeeMoreTextIn() {
        fadeTextIn(mSeeMoreText);
        mSeeMoreText.setClickable(true);
    }

    private void setSingleLineCaptionToLeftOfSeeMoreText() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSingleLineCaption.getLayoutParams();
        // Keeps the single-line caption from running under the "see more" link.
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.activity_image_gallery_see_more);
        mSingleLineCaption.setLayoutParams(layoutParams);
    }

    private void prepareForSingleLineCaption() {
        mSingleLineCaption.setGravity(Gravity.CENTER);
        mMultiLineCaption.setGravity(Gravity.CENTER);

        mSingleLineCaption.setClickable(false);
        fadeSeeMoreTextOut();
        removeToLeftOfRuleFromSingleLineCaption();
    }

    private void fadeSeeMoreTextOut() {
        fadeTextOut(mSeeMoreText);
        mSeeMoreText.setClickable(false);
    }

    private void removeToLeftOfRuleFromSingleLineCaption() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSingleLineCaption.getLayoutParams();
        // An anchor of 0 clears the LEFT_OF rule, so the centred caption can use the full width
        // again.
        layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
        mSingleLineCaption.setLayoutParams(layoutParams);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        mPosition = position;
        handlePrepareCaptionText();
    }

    private void handlePrepareCaptionText() {
        if (isAnimating()) {
            prepareCaptionTextWithDelay();
        } else {
            prepareCaptionText();
        }
    }

    private boolean isAnimating() {
        // The difference is minus the elapsed time. A slide started 100 ms ago gives -100 > -250,
        // which is true; one started 300 ms ago gives -300, which is false.
        return (mAnimationStartTime - System.currentTimeMillis()) > -CAPTION_ANIMATION_DURATION;
    }

    private void prepareCaptionTextWithDelay() {
        // The delay is 250 minus (start minus now); a slide started 100 ms ago gives 250 - (-100)
        // = 350 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                prepareCaptionText();
            }
        }, CAPTION_ANIMATION_DURATION-(mAnimationStartTime - System.currentTimeMillis()));

    }

    private void setCaptionText(TextView captionText) {
        // Needs mImageWidets non-empty and mPosition within its size, otherwise get throws.
        String description= mImageWidets.get(mPosition).mDescription;
        if (TextUtils.isEmpty(description)) {
            // An empty or null description clears and fades this caption, and also fades the "see
            // more" link if it is fully shown.
            captionText.setText("");
            fadeTextOut(captionText);
            fadeSeeMoreOutIfNeeded();
        } else {
            captionText.setText(description);
            fadeTextIn(captionText);
        }
    }

    private void fadeTextOut(TextView text) {
        // The animation starts on its own. An alpha of 0 hides the view while leaving it in the
        // layout.
        text.animate().alpha(0).setDuration(FADE_ANIMATION_DURATION);
    }

    private void fadeSeeMoreOutIfNeeded() {
        // Only an opaque link is faded, so one already hidden or mid-fade is left alone.
        if (mSeeMoreText.getAlpha() == 1.0f) {
            fadeSeeMoreTextOut();
        }
    }

    private void fadeTextIn(TextView text) {
        text.animate().alpha(1).setDuration(FADE_ANIMATION_DURATION);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Starting a drag while the full caption is open collapses it back to one line.
        if (state == ViewPager.SCROLL_STATE_DRAGGING && mMultiLineCaption.getVisibility() == View.VISIBLE) {
            animateMultiLineCaptionOut();
        }
    }

    private void animateMultiLineCaptionOut() {
        mSingleLineCaption.setVisibility(View.VISIBLE);
        mMultiLineCaption.setVisibility(View.INVISIBLE);

        // Slides down by the height difference. With heights 120 and 40, the multi-line caption
        // moves 80 px.
        Animation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, mMultiLineCaption.getHeight() - mSingleLineCaption.getHeight());
        animation.setDuration(CAPTION_ANIMATION_DURATION);
        animation.setAnimationListener(new PMXAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                fadeSeeMoreTextIn();
            }
        });
        mMultiLineCaption.startAnimation(animation);
        // Recorded for isAnimating, so a page change during the slide postpones the caption
        // rebuild.
        mAnimationStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in initSavedInstanceStateFields on recreation.
        outState.putInt(BUNDLE_KEY_POSITION, mPosition);
    }

    /**
     * Ignores clicks until the image list has loaded.
     */
    public void onClickExpandCaption(View view) {
        if (! Utils.isCollectionEmpty(mImageWidets)) {
            animateMultiLineCaptionIn();
        }
    }

    private void animateMultiLineCaptionIn() {
        mSingleLineCaption.setVisibility(View.INVISIBLE);
        mMultiLineCaption.setVisibility(View.VISIBLE);
        fadeSeeMoreTextOut();

        // Starts offset by the height difference and slides up to its resting place, the reverse
        // of the collapse slide.
        Animation animation = new TranslateAnimation(0, 0, mMultiLineCaption.getHeight() - mSingleLineCaption.getHeight(), 0);
        animation.setDuration(CAPTION_ANIMATION_DURATION);
        mMultiLineCaption.startAnimation(animation);

        mAnimationStartTime = System.currentTimeMillis();
    }

    public void onClickCollapseCaption(View view) {
        if (! Utils.isCollectionEmpty(mImageWidets)) {
            animateMultiLineCaptionOut();
        }
    }
}
