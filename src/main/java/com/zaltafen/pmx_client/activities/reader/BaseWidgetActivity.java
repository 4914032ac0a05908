/*
 * Opens one widget, identified by the intent extra and loaded from the database, in a full-screen,
 * hardware-accelerated window using the reader orientation, then lets a subclass build its views.
 * onCreate applies the orientation and window flags, inflates the subclass layout, finds the
 * progress circle and loads the widget, in that order. A downloadable widget with no resource on
 * disk is downloaded first while the circle shows, and initViews runs only once the listener
 * delivers data; any other widget reaches initViews at once. A missing widget or any exception
 * from initViews goes to handleError, which logs, toasts and finishes.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseFragmentActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.download.messengers.AutoReplyMessageListener;
import com.zaltafen.pmx_client.views.progresscircle.CircularProgressView;

/**
 * The base class from which all widget views which are displayed by the {@link ReaderActivity} need to inherit
 * Having a base class for widgets is particularly useful for implementing common functionality such as applying the screen orientation
 *
 *
 */
public abstract class BaseWidgetActivity extends BaseFragmentActivity {

    /**
     * Read by initWidget. When the extra is absent the id defaults to 0, and that id is still
     * looked up.
     */
    public static final String INTENT_KEY_WIDGET_ID = "widget_id";
    private CircularProgressView mProgressCircle;
    /**
     * Set in initWidget before handleDownloadWidget runs, so subclasses can read it inside
     * initViews and later callbacks.
     */
    protected Widget mWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.applyReaderScreenOrientation(this);

        //enables hardware acceleration for this window
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        //sets the fullscreen flag, which hides the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // Has to come before initProgressCircle, because findViewById only finds the progress view
        // once the subclass layout is inflated.
        setContentView(getLayoutResId());
        initProgressCircle();

        tryInitWidget();
    }

    private void initProgressCircle() {
        // Every subclass layout is expected to contain this id, since showProgressCircle and
        // dismissProgressCircle use the field without a null check.
        mProgressCircle = (CircularProgressView) findViewById(R.id.activity_image_gallery_progress);
    }

    private void tryInitWidget() {
        try {
            initWidget();
        } catch (WidgetNotFoundException e) {
            handleError(e);
        }
    }

    private void initWidget() throws WidgetNotFoundException {
        long widgetId = getIntent().getLongExtra(INTENT_KEY_WIDGET_ID, 0L);
        mWidget = DatabaseHelper.getWidget(widgetId);
        handleDownloadWidget();
    }
    private void handleDownloadWidget() {
        // Only downloadable widgets still missing their resource wait for a download; all others
        // build their views at once.
        if (mWidget.isDownloadableWidget() && ! mWidget.hasResourceOnDisk()) {
            downloadWidgetAsync();
        } else {
            tryInitViews();
        }
    }

    private void downloadWidgetAsync() {
        showProgressCircle();
        // The callback ignores the Widget it receives. initViews reads mWidget, and the circle is
        // dismissed before the views are built.
        DownloadManager.getInstance().downloadSeparateWidgetAsync(mWidget, new AutoReplyMessageListener<Widget>(Widget.class) {
            @Override
            public void handleReceivedData(Widget data) {
                BaseWidgetActivity.this.dismissProgressCircle();
                BaseWidgetActivity.this.tryInitViews();
            }
        });
    }

    private void tryInitViews() {
        // Catches every Exception, not only a missing widget, so a failure in a subclass initViews
        // also ends in handleError.
        try {
            initViews();
        }  catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Protected so subclasses can replace it. The default logs under the subclass's simple name,
     * shows a short toast and closes the activity.
     */
    protected void handleError(Exception e) {
        Log.e(getClass().getSimpleName(), ":: tryInitViews ::" + e, e);
        Toaster.toastShort(R.string.toast_widget_not_found);
        finish();
    }

    protected abstract int getLayoutResId();
    protected abstract void initViews() throws Exception;

    /**
     * Public and taking a View, so a layout can name it as an onClick handler.
     */
    public void onClickCloseButton(View view) {
        finish();
    }

    protected void showProgressCircle() {
        mProgressCircle.show();
    }

    protected void dismissProgressCircle() {
        mProgressCircle.dismiss();
    }
}
