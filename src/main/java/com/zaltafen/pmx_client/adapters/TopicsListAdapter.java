/*
 * Builds list rows for topics, each row showing a remotely loaded image with an optional name
 * label and gradient, sized to a fixed row height. Each notifyDataSetChanged first computes a
 * size-specific image URL for every topic, so setTopicItemDimensions and setTopicSettings need to
 * be called before topics are set or notified; otherwise the sizes used are zero. The base class
 * calls getView(int, View), which inflates or reuses a row and stores its holder in mHolder, and
 * every setUp helper then writes through that shared field. When an image finishes loading, its
 * progress view is hidden and, if a parallax handler is set, the image is repositioned on a later
 * pass.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseAdapterViewWithHeaderAdapter;
import com.zaltafen.pmx_client.enums.promotion.DisplayMode;
import com.zaltafen.pmx_client.listener.ParallaxItemScrollHandler;
import com.zaltafen.pmx_client.models.profile.Topic;
import com.zaltafen.pmx_client.models.profile.TopicSettings;
import com.zaltafen.pmx_client.utils.ImageUtils;
import com.zaltafen.pmx_client.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class TopicsListAdapter extends BaseAdapterViewWithHeaderAdapter<Topic> {
    private final static String LOG_TAG = TopicsListAdapter.class.getSimpleName();

    /**
     * Taken from the list view; used for the inflater, the display density and resource colors.
     */
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Backs count, items and ids; setTopics replaces only this reference, not the list held by the
     * base class.
     */
    private List<Topic> mTopics;
    /**
     * Pixels per dp, used to convert the pixel row sizes into the dp sizes requested in image
     * URLs.
     */
    private float mDensity;

    /**
     * Holder of the row most recently bound in getView; the setUp helpers and getViewHolder read
     * it, so they are only valid within the same getView call, after getViewAndInitHolder has set
     * it.
     */
    private ViewHolder mHolder;
    private ParallaxItemScrollHandler<ViewHolder> mParallaxItemScrollHandler;
    /**
     * Row sizes in pixels, zero until setTopicItemDimensions is called; mListViewHeight is used
     * only for the parallax image height.
     */
    private int mTopicItemWidth;
    private int mTopicItemHeight;
    private boolean mIsGradientEnabled;
    private boolean mIsGradientTextEnabled;
    private int mListViewHeight;
    private boolean mIsParallaxEnabled;

    /**
     * Starts with no header and an empty list, so nothing is shown until setTopics supplies data.
     */
    public TopicsListAdapter(ListView listView) {
        this(listView, null, new ArrayList<Topic>());
    }

    public TopicsListAdapter(ListView listView, View headerContainer, List<Topic> topics) {
        super(listView, headerContainer, R.id.topics_list_item_container, topics);
        mContext = listView.getContext();
        mInflater = LayoutInflater.from(mContext);
        mDensity = mContext.getResources().getDisplayMetrics().density;
        mTopics = topics;
    }

    public void setTopicItemDimensions(int topicItemWidth, int topicItemHeight, int listViewHeight) {
        mTopicItemWidth = topicItemWidth;
        mTopicItemHeight = topicItemHeight;
        mListViewHeight = listViewHeight;
    }

    /**
     * Copies the three flags, so later changes to the settings object are not seen until this is
     * called again; a null argument throws.
     */
    public void setTopicSettings(TopicSettings topicSettings) {
        mIsGradientEnabled = topicSettings.mIsGradientEnabled;
        mIsGradientTextEnabled = topicSettings.mIsGradientTextEnabled;
        mIsParallaxEnabled = topicSettings.mIsParallaxEnabled;
    }

    /**
     * Goes through the overridden notifyDataSetChanged, so the new topics get image URLs before
     * any row is bound.
     */
    public void setTopics(List<Topic> topics) {
        mTopics = topics;
        notifyDataSetChanged();
    }

    public void setParallaxItemScrollHandler(ParallaxItemScrollHandler<ViewHolder> parallaxItemScrollHandler) {
        mParallaxItemScrollHandler = parallaxItemScrollHandler;
    }

    /**
     * prepareImageUrls runs before super so rows bound afterwards read fresh URLs; base methods
     * such as removeHeaderViews and updateViewsExceptImages also land here through virtual
     * dispatch and recompute them.
     */
    @Override
    public void notifyDataSetChanged() {
        prepareImageUrls();
        super.notifyDataSetChanged();
    }

    private void prepareImageUrls() {
        for (Topic topic : mTopics) {
            tryPrepareImageUrl(topic);
        }
    }

    /**
     * A failure for one topic is logged and skipped, so the remaining topics still get URLs and
     * that topic keeps whatever mPreparedImageUrl it had.
     */
    private void tryPrepareImageUrl(Topic topic) {
        try {
            prepareImageUrl(topic);
        } catch (Exception exception) {
            Log.e(LOG_TAG, ":: tryPrepareImageUrl ::", exception);
        }
    }

    private void prepareImageUrl(Topic topic) throws Exception {
        // Integer pixel sizes become dp for the URL, for example a width of 720 at density 2.0
        // gives 360; the height is chosen in pixels first and then divided the same way.
        int width = (int) (mTopicItemWidth / mDensity);
        int height = (int) ((mIsParallaxEnabled ? calcTopicItemHeightForParallax() : mTopicItemHeight) / mDensity);

        topic.mPreparedImageUrl = ImageUtils.getImageUrlForTopic(topic.mImageUrl, width, height, topic.mGravity);
    }

    /**
     * Adds 2/15 of (list height minus half the row height) to the row height, using integer
     * arithmetic: a row of 600 in a list of 1200 gives 600 + 900 * 2 / 15 = 720, so the image
     * requested is taller than the row.
     */
    private int calcTopicItemHeightForParallax() {
        return mTopicItemHeight + (mListViewHeight - mTopicItemHeight / 2) * 2 / 15;
    }

    @Override
    public int getCount() {
        return mTopics.size();
    }

    @Override
    public Topic getItem(int position) {
        return mTopics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the topic's own mId rather than its position.
        return mTopics.get(position).mId;
    }

    /**
     * Returns the holder of the row just bound; the base class calls this right after getView(int,
     * View), so it matches that row.
     */
    @Override
    public BaseViewHolder getViewHolder() {
        return mHolder;
    }

    /**
     * Always true, so the base class moves the header at half the scroll distance.
     */
    @Override
    public boolean isParallaxScroll() {
        return true;
    }

    @Override
    public int getBackgroundOverlayColorId() {
        return R.color.kiosk_grid_background;
    }

    @Override
    public View getView(int position, View convertView) {
        View view = getViewAndInitHolder(convertView);

        Topic topic = mTopics.get(position);
        setUpListItemLayout(topic);

        return view;
    }

    /**
     * A reused view carries the holder that initHolder stored in its tag.
     */
    private View getViewAndInitHolder(View convertView) {
        if (convertView == null) {
            convertView = inflateViewAndInitHolder();
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        return convertView;
    }

    private View inflateViewAndInitHolder() {
        View view = mInflater.inflate(R.layout.topics_list_item, null);

        initHolder(view);

        return view;
    }

    /**
     * Looks up every child view once per inflated row and keeps them in the tag, so later binds
     * skip the lookups.
     */
    private void initHolder(View view) {
        mHolder = new ViewHolder();
        mHolder.mName = (TextView) view.findViewById(R.id.topics_list_item_name);
        mHolder.mImageView = (NetworkImageView) view.findViewById(R.id.topics_list_item_image);
        mHolder.mGradient = view.findViewById(R.id.topics_list_item_gradient);
        mHolder.mSelectorView = view.findViewById(R.id.topics_list_item_selector_view);
        mHolder.mProgressView = view.findViewById(R.id.topics_list_item_progress_view);

        view.setTag(mHolder);
    }

    private void setUpListItemLayout(Topic topic) {
        setUpName(topic);
        setUpGradient();
        setUpImage(topic);
        setUpHeights();
    }

    /**
     * The name is shown only when gradient text is enabled; otherwise it is removed from layout
     * with GONE.
     */
    private void setUpName(Topic topic) {
        if (mIsGradientTextEnabled) {
            mHolder.mName.setVisibility(View.VISIBLE);
            mHolder.mName.setText(topic.getCategoryName());
        } else {
            mHolder.mName.setVisibility(View.GONE);
        }
    }

    private void setUpGradient() {
        if (mIsGradientEnabled) {
            mHolder.mGradient.setVisibility(View.VISIBLE);
            UiUtils.setColor(mHolder.mGradient.getBackground(), mContext.getResources().getColor(R.color.topics_list_item_gradient));
        } else {
            mHolder.mGradient.setVisibility(View.GONE);
        }
    }

    private void setUpImage(Topic topic) {
        // Color.parseColor throws IllegalArgumentException for an unparseable string, which would
        // propagate out of getView.
        mHolder.mImageView.setBackgroundColor(Color.parseColor(topic.mBackgroundColor));
        // Only DisplayMode.FIT fits the whole image inside; every other mode crops to fill the
        // view.
        mHolder.mImageView.setScaleType(topic.getDisplayMode() == DisplayMode.FIT ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);

        mHolder.mImageView.setImageUrl(topic.mPreparedImageUrl, mImageLoader);

        // A recycled row may already hold a loaded image, so the progress view is shown only while
        // the image view reports its image as not yet loaded.
        mHolder.mProgressView.setVisibility(mHolder.mImageView.mIsImageLoaded ? View.GONE : View.VISIBLE);

        // A new listener on each bind replaces the one from the row's earlier binding; it captures
        // this row's views directly, because mHolder will point at another row by the time loading
        // finishes.
        mHolder.mImageView.setOnImageLoadedListener(createOnImageLoadedListener(mHolder.mImageView, mHolder.mProgressView));
    }

    private NetworkImageView.OnImageLoadedListener createOnImageLoadedListener(final ImageView imageView, final View progressView) {
        return new NetworkImageView.OnImageLoadedListener() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                progressView.setVisibility(View.GONE);

                postTranslateImagePositionIfNeeded(imageView);
            }
        };
    }

    /**
     * Posted to the image view's queue, so the translation runs after the load callback has
     * returned rather than inside it.
     */
    private void postTranslateImagePositionIfNeeded(final ImageView imageView) {
        imageView.post(new Runnable() {
            @Override
            public void run() {
                translateImagePositionIfNeeded(imageView);
            }
        });
    }

    private void translateImagePositionIfNeeded(ImageView imageView) {
        // Without a handler the image stays where its scale type places it.
        if (mParallaxItemScrollHandler != null) {
            mParallaxItemScrollHandler.handleTranslateImagePosition(imageView);
        }
    }

    /**
     * A zero height means setTopicItemDimensions has not been called, so the rows keep their
     * layout heights; otherwise the image, selector and gradient all take the same pixel height.
     */
    private void setUpHeights() {
        if (mTopicItemHeight == 0) {
            Log.e(LOG_TAG, ":: setUpHeights :: mTopicItemHeight = 0 -> make sure to call adapter.setTopicItemDimensions(listViewWidth, listViewHeight, topicsPerPage) before notifyDataSetChanged");
        } else {
            mHolder.mImageView.getLayoutParams().height = mTopicItemHeight;
            mHolder.mSelectorView.getLayoutParams().height = mTopicItemHeight;
            mHolder.mGradient.getLayoutParams().height = mTopicItemHeight;
        }
    }

    /**
     * Exposes the row's image view to the parallax handler through getImageView.
     */
    public class ViewHolder extends BaseViewHolder implements ParallaxItemScrollHandler.ParallaxScrollViewHolder {
        private TextView mName;
        private View mGradient;
        private NetworkImageView mImageView;
        private View mSelectorView;
        private View mProgressView;

        @Override
        public ImageView getImageView() {
            return mImageView;
        }
    }

}
