/*
 * Binds a list of Cover models to a grid of recycled item views, showing each cover's image,
 * title, date, new badge, selection state, download progress and, in edit mode, its file size.
 * getView first stores the item view's holder in the shared mHolder field, then
 * setUpGridItemLayout runs a chain of binding helpers that all read mHolder. For that reason the
 * helpers only work inside one getView pass, while asynchronous callbacks capture a local holder
 * reference instead. Download state is asked of DownloadManager through a reply listener, and file
 * size is computed by a background task kept on the holder. Selection is carried across list
 * replacements by matching edition ids.
 */
package com.zaltafen.pmx_client.adapters;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseAdapterViewWithHeaderAdapter;
import com.zaltafen.pmx_client.enums.EditMode;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.download.messengers.AutoReplyMessageListener;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.CoverInfoEvent;
import com.zaltafen.pmx_client.views.IconView;
import com.zaltafen.pmx_client.views.SwapIconView;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

public class CoversGridAdapter extends BaseAdapterViewWithHeaderAdapter<Cover> {

    private static final String LOG_TAG = CoversGridAdapter.class.getSimpleName();
    /**
     * Backing list; the constructor keeps the caller's list object itself, so addCovers and
     * clearCovers change that same list in place.
     */
    private List<Cover> mCovers;
    private LayoutInflater mInflater;
    /**
     * Holder of the item view currently being bound by getView; it is reassigned on every getView
     * call, so it must not be read from callbacks that fire later.
     */
    private ViewHolder mHolder;
    private DownloadManager mDownloadManager;
    /**
     * Target cell size in pixels, read from dimension resources; the width is fixed for every cell
     * and the height serves only as a fallback when a bitmap reports zero height.
     */
    private float mImageWidth;
    private float mImageHeight;
    /**
     * Null until setEditMode is called; while null, getSelectedIconAlpha returns 0.3f for every
     * cover.
     */
    private EditMode mEditMode;

    public CoversGridAdapter(GridView listView) {
        this(listView, null, new ArrayList<Cover>());
    }

    public CoversGridAdapter(GridView listView, View headerView, List<Cover> covers) {
        super(listView, headerView, R.id.covers_grid_item_container, covers);
        mCovers = covers;
        mInflater = LayoutInflater.from(mContext);
        mDownloadManager = DownloadManager.getInstance();
        mImageWidth = mContext.getResources().getDimension(R.dimen.cover_in_grid_width);
        mImageHeight = mContext.getResources().getDimension(R.dimen.cover_in_grid_height);
        // notifyDataSetChanged is not called here, so the initial list's download status is
        // refreshed directly.
        updateCoverDownloadedStatus();
    }

    /**
     * The selection must be copied before mCovers is replaced, because getSelectedCovers reads the
     * old list.
     */
    public void setCovers(List<Cover> mCovers) {
        applySelectionToNewCovers(mCovers);
        this.mCovers = mCovers;
        notifyDataSetChanged();
    }

    /**
     * Matches by mEditionId in a nested loop and stops at the first match, so if new ids repeat,
     * only the first matching new item is marked; unmatched new items keep whatever selection they
     * already had.
     */
    private void applySelectionToNewCovers(List<Cover> newCovers) {
        List<Cover> selectedCovers = getSelectedCovers();
        for (Cover selectedItem : selectedCovers) {
            for (Cover newItem : newCovers) {
                if (newItem.mEditionId == selectedItem.mEditionId) {
                    newItem.setSelected(true);
                    break;
                }
            }
        }
    }

    /**
     * Avoid recreating the async task to load the images
     */
    public void refreshCoversDataExceptImages(List<Cover> covers) {
        // Unlike setCovers, this neither copies selection onto the new list nor refreshes download
        // status.
        mCovers = covers;
        updateViewsExceptImages();
    }

    public void setEditMode(EditMode editMode) {
        mEditMode = editMode;
    }

    @Override
    public void notifyDataSetChanged() {
        // Download status is refreshed before the base class redraws, so rows are rebound against
        // the current state of the files.
        updateCoverDownloadedStatus();
        super.notifyDataSetChanged();
    }

    /**
     * Refreshes the downloaded status of each cover, since the downloaded files of a cover may no longer exist.
     */
    private void updateCoverDownloadedStatus() {
        for (Cover cover : mCovers) {
            cover.updateDownloadStatus();
        }
    }

    @Override
    public void disableEditMode() {
        // Selection is cleared on every cover before the inherited edit-mode exit runs, so no
        // cover stays selected afterwards.
        for (Cover cover : mCovers) {
            cover.setSelected(false);
        }
        super.disableEditMode();
    }

    @Override
    public int getCount() {
        return mCovers.size();
    }

    @Override
    public Cover getItem(int position) {
        return mCovers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the edition id as the row id, so the same edition keeps its id across list
        // refreshes.
        return mCovers.get(position).mEditionId;
    }

    @Override
    public View getView(int position, View convertView) {
        // The holder has to be set before binding, because every setUp helper works on mHolder.
        View view = getViewAndInitHolder(convertView);
        setUpGridItemLayout(position);
        return view;
    }

    @Override
    public BaseViewHolder getViewHolder() {
        return mHolder;
    }

    @Override
    public boolean isParallaxScroll() {
        return true;
    }

    @Override
    public int getBackgroundOverlayColorId() {
        return R.color.kiosk_grid_background;
    }

    private View getViewAndInitHolder(View convertView) {
        // A recycled view carries its holder in its tag, set by inflateViewAndInitHolder; only new
        // views are inflated.
        if (convertView != null) {
            mHolder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflateViewAndInitHolder();
        }
        return convertView;
    }

    private View inflateViewAndInitHolder() {
        View view = mInflater.inflate(R.layout.covers_grid_item, null);
        mHolder = new ViewHolder();
        mHolder.mImageView = (NetworkImageView) view.findViewById(R.id.covers_grid_item_image);
        mHolder.mDownloadedIcon = (IconView) view.findViewById(R.id.covers_grid_item_image_loaded_corner);
        mHolder.mTitle = (TextView) view.findViewById(R.id.covers_grid_item_title);
        mHolder.mPublishedAt = (TextView) view.findViewById(R.id.covers_grid_item_published_at);
        mHolder.mNewBadge = (TextView) view.findViewById(R.id.covers_grid_item_new_badge);
        mHolder.mSelectedIcon = (SwapIconView) view.findViewById(R.id.covers_grid_item_selected_icon);
        mHolder.mDownloadText = (TextView) view.findViewById(R.id.covers_grid_item_download_text);
        mHolder.mCancelDownloadIcon = (IconView) view.findViewById(R.id.covers_grid_item_cancel_download_icon);
        mHolder.mDownloadProgressBar = (ProgressBar) view.findViewById(R.id.covers_grid_item_download_bar);
        mHolder.mInfoIcon = (IconView) view.findViewById(R.id.covers_grid_item_info_icon);
        mHolder.mFileSize = (TextView) view.findViewById(R.id.covers_grid_item_filesize_text);
        view.setTag(mHolder);
        return view;
    }

    /**
     * Binding order: image, texts, badge, edit-mode styling, download state, info click and file
     * size. The download state arrives through a listener, so it may be applied after this method
     * returns.
     */
    private void setUpGridItemLayout(int position) {
        Cover cover = mCovers.get(position);
        handleSetUpImage(cover);
        trySetUpCoverTexts(cover);
        setUpBadge(cover);
        checkEditMode(cover);
        handleDownloadStatus(mHolder, cover);
        setInfoIconListener(cover);
        initFileSizeIfNeededAsync(cover);
    }

    private void handleSetUpImage(Cover cover) {
        // The image URL and load listener are reset only when the inherited shouldUpdateImage
        // allows it; otherwise the view keeps its current image.
        if (shouldUpdateImage()) {
            setUpImage(cover);
        }
    }

    private void setUpImage(final Cover cover) {
        // Copied into a final local so the load callback resizes this row even if mHolder has
        // moved on to another row by then.
        final ViewHolder holder = mHolder;
        mHolder.mImageView.setImageUrl(cover.mImageUrl, mImageLoader);
        mHolder.mImageView.setOnImageLoadedListener(new NetworkImageView.OnImageLoadedListener() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                handleSetImageDimensions(holder, bitmap);
                try {
                    FileHelper.saveBitmapOnDiskIfNotExistAsync(bitmap, cover.getImagePath());
                } catch (FileNameExtractionException e) {
                    Log.e(LOG_TAG, ":: onImageLoaded ::", e);
                }
            }
        });
    }

    /**
     * Scales the cell to the fixed target width and keeps the bitmap's aspect ratio. For example,
     * with a target width of 300 and a 600x900 bitmap, the ratio is 0.5 and the height is 450. A
     * zero width gives a ratio of 1, and a zero height falls back to mImageHeight times the ratio.
     */
    private void handleSetImageDimensions(ViewHolder holder, Bitmap bitmap) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float imageWidth = bitmapWidth == 0 ? mImageWidth : bitmapWidth;
        float imageHeight = bitmapHeight == 0 ? mImageHeight : bitmapHeight;
        float ratio = mImageWidth / imageWidth;
        ViewGroup.LayoutParams imageParams = holder.mImageView.getLayoutParams();
        imageParams.width = (int) mImageWidth;
        imageParams.height = (int) (imageHeight * ratio);
        holder.mImageView.setLayoutParams(imageParams);
    }

    /**
     * On InvalidObjectException only the message is logged; the title is already set and the date
     * view keeps its previous text.
     */
    private void trySetUpCoverTexts(Cover cover) {
        try {
            setUpCoverTexts(cover);
        } catch (InvalidObjectException e) {
            Log.e(LOG_TAG, ":: trySetUpCoverTexts ::" + e.getMessage());
        }
    }

    private void setUpCoverTexts(Cover cover) throws InvalidObjectException {
        mHolder.mTitle.setText(cover.mTitle);
        // A preformatted date string wins; Utils.formatDate, which can throw
        // InvalidObjectException, is used only when that string is null.
        mHolder.mPublishedAt.setText(cover.mPublishedAtAsString == null ?
                Utils.formatDate(cover.mPublishedAt) : cover.mPublishedAtAsString);
    }

    private void setUpBadge(Cover cover) {
        if (cover.mIsNew) {
            mHolder.mNewBadge.setVisibility(View.VISIBLE);
        } else {
            mHolder.mNewBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Both branches set alpha and visibility explicitly, because a recycled view may still carry
     * the styling of the other mode.
     */
    private void checkEditMode(Cover cover) {
        if (isInEditMode()) {
            showItemAsEditable(cover);
        } else {
            clearEditMode();
        }
    }

    /**
     * Dims the row to 0.3 alpha and shows a filled or empty checkmark depending on selection; the
     * file size line appears only for downloaded covers.
     */
    private void showItemAsEditable(Cover cover) {
        mHolder.mSelectedIcon.setVisibility(View.VISIBLE);
        mHolder.mSelectedIcon.setIcon(cover.isSelected() ? R.string.icon_circle_checkmark_filled : R.string
                .icon_circle_checkmark);
        mHolder.mSelectedIcon.setAlpha(getSelectedIconAlpha(cover));
        mHolder.mImageView.setAlpha(0.3f);
        mHolder.mTitle.setAlpha(0.3f);
        mHolder.mPublishedAt.setAlpha(0.3f);
        mHolder.mInfoIcon.setAlpha(0.3f);
        mHolder.mDownloadedIcon.setAlpha(0.3f);
        mHolder.mFileSize.setVisibility(cover.isDownloaded() ? View.VISIBLE : View.GONE);
    }

    /**
     * The checkmark is fully opaque only when the cover can be acted on in the current mode: a
     * sharable PDF in PDF_SHARING, or a downloaded cover in DELETION. Every other case gets 0.3f.
     */
    private float getSelectedIconAlpha(Cover cover) {
        return ((mEditMode == EditMode.PDF_SHARING && cover.isPdfSharable()) || (mEditMode == EditMode.DELETION && cover
                .isDownloaded()))
                ? 1.0f : 0.3f;
    }

    private void clearEditMode() {
        mHolder.mImageView.setAlpha(1.0f);
        mHolder.mTitle.setAlpha(1.0f);
        mHolder.mPublishedAt.setAlpha(1.0f);
        mHolder.mInfoIcon.setAlpha(1.0f);
        mHolder.mDownloadedIcon.setAlpha(1.0f);
        mHolder.mFileSize.setVisibility(View.GONE);
        mHolder.mSelectedIcon.setVisibility(View.GONE);
    }

    private void handleDownloadStatus(final ViewHolder holder, final Cover cover) {
        // The answer arrives through a listener, so the branches below use the holder parameter
        // rather than mHolder.
        mDownloadManager.isDownloadInProgress(cover.mEditionId, new AutoReplyMessageListener<Boolean>(Boolean.class) {
            @Override
            public void handleReceivedData(Boolean isDownloadInProgress) {
                // In progress: texts are hidden and the progress views and cancel action are
                // shown. Otherwise the downloaded corner or info icon is chosen and the texts are
                // restored.
                if (isDownloadInProgress) {
                    hideCoverTexts(holder);
                    showDownloadViews(holder);
                    setDownloadCancelIconListener(holder, cover.mEditionId);
                } else {
                    setUpDownloadedIcon(holder, cover);
                    hideDownloadViews(holder);
                    showCoverTexts(holder);
                }
            }
        });
    }

    private void hideCoverTexts(ViewHolder holder) {
        // INVISIBLE keeps the title and date in the layout so the cell does not change size while
        // the progress views show.
        holder.mTitle.setVisibility(View.INVISIBLE);
        holder.mPublishedAt.setVisibility(View.INVISIBLE);
        holder.mInfoIcon.setVisibility(View.GONE);
    }

    private void showDownloadViews(ViewHolder holder) {
        holder.mDownloadText.setVisibility(View.VISIBLE);
        holder.mCancelDownloadIcon.setVisibility(View.VISIBLE);
        holder.mDownloadProgressBar.setVisibility(View.VISIBLE);
        holder.mDownloadedIcon.setVisibility(View.GONE);
    }

    /**
     * The edition id is captured per bind, so tapping cancel stops the download of the cover
     * currently shown in this row.
     */
    private void setDownloadCancelIconListener(ViewHolder holder, final long editionId) {
        holder.mCancelDownloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDownloadManager.cancelEditionDownload(editionId);
            }
        });
    }

    private void setUpDownloadedIcon(ViewHolder holder, Cover cover) {
        // A downloaded cover shows the corner icon instead of the info icon; a cover that is not
        // downloaded shows the info icon only if its description is non-empty.
        if (cover.isDownloaded()) {
            holder.mDownloadedIcon.setVisibility(View.VISIBLE);
            holder.mInfoIcon.setVisibility(View.GONE);
        } else {
            holder.mDownloadedIcon.setVisibility(View.GONE);
            holder.mInfoIcon.setVisibility((!TextUtils.isEmpty(cover.mDescription)) ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadViews(ViewHolder holder) {
        holder.mDownloadText.setVisibility(View.INVISIBLE);
        holder.mCancelDownloadIcon.setVisibility(View.INVISIBLE);
        holder.mDownloadProgressBar.setVisibility(View.INVISIBLE);
    }

    private void showCoverTexts(ViewHolder holder) {
        holder.mTitle.setVisibility(View.VISIBLE);
        holder.mPublishedAt.setVisibility(View.VISIBLE);
    }

    private void setInfoIconListener(final Cover cover) {
        // Set on every bind because recycled views must capture the cover now bound to them.
        mHolder.mInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleInfoIconClick(cover);
            }
        });
    }

    private void handleInfoIconClick(Cover cover) {
        // In edit mode a tap on the info icon leaves edit mode instead of posting the cover's
        // description on the event bus.
        if (isInEditMode()) {
            disableEditMode();
        } else {
            EventBusProvider.getInstance().post(new CoverInfoEvent(cover.mDescription));
        }
    }

    private void initFileSizeIfNeededAsync(Cover cover) {
        // File size is computed only in edit mode, the only mode in which showItemAsEditable may
        // show it.
        if (isInEditMode()) {
            initFileSizeAsync(cover);
        }
    }

    private void initFileSizeAsync(Cover cover) {
        cancelFileSizeTaskIfNeeded();
        initFileSizeAsync(cover, mHolder.mFileSize);
    }

    private void cancelFileSizeTaskIfNeeded() {
        // Stops the task a recycled view started for a previous cover before a new one is stored
        // on the same holder. Only a RUNNING task is cancelled; a PENDING one is left alone.
        if (isFileSizeTaskRunning()) {
            mHolder.mFileSizeTask.cancel(true);
        }
    }

    private boolean isFileSizeTaskRunning() {
        return mHolder.mFileSizeTask != null && mHolder.mFileSizeTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Gets the edition file size from file system in background, getting the file size can be slow so launch the task
     * here
     */
    private void initFileSizeAsync(final Cover cover, final TextView fileSizeText) {
        // Cleared first so a recycled row does not show the previous cover's size while the new
        // size is computed.
        mHolder.mFileSize.setText("");
        mHolder.mFileSizeTask = FileHelper.getEditionFileSizeTask(cover.mEditionId, new AutomaticInvokerTaskListener<Long>() {
            @Override
            public void onTaskFinished(Long result) {
                // The result is also cached on the cover.
                cover.mFileSize = result;
                // Converts to megabytes with two integer divisions, so 5,500,000 becomes 5,371 and
                // then 5, dropping the fraction.
                fileSizeText.setText(mContext.getString(R.string.file_size, result / 1024 / 1024));
            }
        });
        Utils.executeBackgroundTask(mHolder.mFileSizeTask);
    }

    public void addCovers(List<Cover> covers) {
        // Appends to the current list object, which may be the list handed to the constructor or
        // to setCovers.
        mCovers.addAll(covers);
        notifyDataSetChanged();
    }

    public void clearCovers() {
        mCovers.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns a new list in grid order, built on each call.
     */
    public List<Cover> getSelectedCovers() {
        List<Cover> selectedCovers = new ArrayList<>();
        for (Cover cover : mCovers) {
            if (cover.isSelected()) {
                selectedCovers.add(cover);
            }
        }
        return selectedCovers;
    }

    public List<Cover> getCoversToDelete() {
        List<Cover> selectedCovers = new ArrayList<>();
        for (Cover cover : mCovers) {
            // A cover must be both selected and downloaded; selected covers that are not
            // downloaded are left out.
            if (cover.isSelected() && cover.isDownloaded()) {
                selectedCovers.add(cover);
            }
        }
        return selectedCovers;
    }

    /**
     * Each recycled item view has one holder, so the holder also owns that view's file size task.
     */
    private class ViewHolder extends BaseViewHolder {
        private NetworkImageView mImageView;
        private IconView mDownloadedIcon;
        private TextView mTitle;
        private TextView mPublishedAt;
        private TextView mNewBadge;
        private SwapIconView mSelectedIcon;
        private TextView mDownloadText;
        private IconView mCancelDownloadIcon;
        private ProgressBar mDownloadProgressBar;
        private IconView mInfoIcon;
        private TextView mFileSize;
        private AutomaticInvokerTask<Long> mFileSizeTask;
    }
}
