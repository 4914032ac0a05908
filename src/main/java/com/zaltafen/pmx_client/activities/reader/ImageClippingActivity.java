/*
 * Displays an image widget in a zoomable PhotoView, first cutting and saving the clipping when the
 * widget has no resource on disk. initViews starts clipping creation if needed and then loads the
 * bitmap from the widget's file path. When a clipping is created asynchronously, the progress
 * circle shows until the task ends. On success the image is loaded again; on failure a long toast
 * appears and the activity finishes.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.util.Log;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.io.BitmapLoader;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.IOException;

import uk.co.senab.photoview.PhotoView;

/**
 * An activity to display the clipping of an image {@link com.zaltafen.pmx_client.models.edition.Widget}
 *
 *
 */
public class ImageClippingActivity extends BaseWidgetActivity {

    private static final String LOG_TAG = ImageClippingActivity.class.getSimpleName();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_image_clipping;
    }

    @Override
    protected void initViews() throws Exception {
        handleClippingCreation();
        // Runs right after the asynchronous clipping task starts, so the bitmap is requested here
        // and again in onTaskFinished once the file is saved.
        initImageView();
    }

    private void handleClippingCreation() throws IOException, EditionNotFoundException, PageNotFoundException {
        // Widgets whose resource already exists on disk skip clipping and go straight to loading
        // the image.
        if (! mWidget.hasResourceOnDisk()) {
            createClipping();
        }
    }

    private void createClipping() throws IOException, EditionNotFoundException, PageNotFoundException {
        showProgressCircle();

        FileHelper.createAndSaveClippingOfImageWidgetAsync(mWidget, new AutomaticInvokerTaskListener<Void>() {
            @Override
            public void onTaskFinished(Void aVoid) {
                // Uses the catching variant, so a failure here is only logged and the activity
                // stays open instead of going through handleError.
                tryInitImageView();
                dismissProgressCircle();
            }

            @Override
            public void onTaskFailed(Exception exception) {
                // Runs the base listener's failure handling first, then hides the circle, tells
                // the user and closes the activity.
                super.onTaskFailed(exception);
                dismissProgressCircle();
                Toaster.toastLong(R.string.toast_error_image_widget);
                finish();
            }
        });
    }

    /**
     * Any exception from loading the image is logged under LOG_TAG and otherwise swallowed.
     */
    private void tryInitImageView() {
        try {
            initImageView();
        } catch (Exception e) {
            Log.e(LOG_TAG, " :: tryInitImageView :: ", e);
        }
    }

    private void initImageView() throws EditionNotFoundException, PageNotFoundException {
        PhotoView imageView = (PhotoView) findViewById(R.id.activity_image_clipping_image_view);
        BitmapLoader.loadBitmapWithAnimation(mWidget.getFilePath(), imageView, null);
    }
}
