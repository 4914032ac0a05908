/*
 * Shows a blocking screen whose presenter, on each Retry tap, sends a check-place-at-location
 * request; on success the presenter has this activity start the location observer service and
 * finish. The GPS check box mirrors whether location services are on, and while they are off,
 * checking it opens the location settings. Its state is read again when a result with request code
 * 1000 returns. Back presses open the home screen, and on non-phone screens the layout is narrowed
 * once its measured width is known.
 */
package com.zaltafen.pmx_client.mvpviews.lockscreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBaseActivity;
import com.zaltafen.pmx_client.mvpviews.lockscreeninfo.LockScreenFAQActivity;
import com.zaltafen.pmx_client.mvpviews.lockscreeninfo.LockScreenMapActivity;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.ServiceLauncher;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.location.LocationHelper;

public class LockScreenActivity
        extends MvpPmxBaseActivity<LockScreenView, LockScreenPresenter>
        implements LockScreenView {

    private CheckBox mGpsCheckBox;

    @NonNull
    @Override
    public LockScreenPresenter createPresenter() {
        return new LockScreenPresenter();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.setStatusAndNavigationBarColorIfAboveKitkat(this);

        setContentView(R.layout.activity_lock_screen);

        initViews();
    }

    private void initViews() {
        initLayoutWidthAfterLayoutPrepared();
        initGpsCheckBox();
        handleShowMapButtonVisibility();
    }

    /**
     * Posting defers the width check until after the first layout pass; before that getWidth()
     * returns 0 and the cap would never apply.
     */
    private void initLayoutWidthAfterLayoutPrepared() {
        final View layout = findViewById(R.id.activity_lockscreen_layout);

        layout.post(new Runnable() {
            @Override
            public void run() {
                initLayoutWidth(layout);
            }
        });
    }

    private void initLayoutWidth(final View layout) {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The cap is 60% of the shorter screen side. For example, a 1200x1920 screen gives 720 px,
        // so a 900 px wide layout on a non-phone screen is set to 720 px, while phone screens keep
        // their width.
        final float maxWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 0.6f;

        if (layout.getWidth() > maxWidth && !Utils.isPhoneScreen()) {
            layout.getLayoutParams().width = (int) maxWidth;
        }
    }

    private void initGpsCheckBox() {
        mGpsCheckBox = (CheckBox) findViewById(R.id.activity_lockscreen_gps_checkbox);

        // The state is set before the listener is attached, so this initial setChecked does not
        // open the GPS settings.
        initGpsCheckBoxState(LocationHelper.getInstance().isLocationServiceEnabled(this));

        mGpsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a change to checked opens the settings; a change to unchecked does nothing.
                if (isChecked) {
                    ActivityLauncher.launchGpsSettings(LockScreenActivity.this);
                }
            }
        });
    }

    /**
     * Each call replaces the touch listener, so the lock follows the latest reading; when location
     * is off, touches are not consumed and the box can be checked.
     */
    private void initGpsCheckBoxState(final boolean isLocationAvailable) {
        mGpsCheckBox.setChecked(isLocationAvailable);

        // While location is enabled, touches are consumed so the box can't be unchecked
        mGpsCheckBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return isLocationAvailable;
            }
        });
    }

    private void handleShowMapButtonVisibility() {
        final View showMapButton = findViewById(R.id.activity_lockscreen_show_map_button);

        // The map button is hidden whenever the branding check returns true and shown otherwise.
        showMapButton.setVisibility(Branding.isAmazonAppStore() ? View.GONE : View.VISIBLE);
    }

    // Back goes to the home screen instead of leaving the lock screen
    @Override
    public void onBackPressed() {
        // super.onBackPressed() is never called, so this activity is not finished and stays in its
        // task.
        final Intent backToHomeIntent = new Intent(Intent.ACTION_MAIN);

        backToHomeIntent.addCategory(Intent.CATEGORY_HOME);

        startActivity(backToHomeIntent);
    }

    public void onClickLogo(final View view) {
        Utils.openInternalBrowser(this, Branding.getString("free_reading_out_of_range_action_url"));
    }

    public void onClickRetry(final View view) {
        // Location updates are restarted before the presenter checks availability, and the tap is
        // logged right after the check is started, whatever its outcome.
        restartLocationUpdates();
        presenter.trySendCheckPlaceAtLocationRequestIfLocationAvailable();
        presenter.logFlurryTapUnlock();
    }

    private void restartLocationUpdates() {
        final LocationHelper locationHelper = LocationHelper.getInstance();

        locationHelper.stopLocationUpdates();
        locationHelper.requestLocationUpdates();
    }

    public void onClickShowMap(final View view) {
        startActivity(new Intent(this, LockScreenMapActivity.class));
        presenter.logFlurryShowMapWithPlaces();
    }

    public void onClickShowFAQ(final View view) {
        startActivity(new Intent(this, LockScreenFAQActivity.class));
        presenter.logFlurryShowFAQ();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with any other request code leave the check box as it was.
        if (requestCode == 1000) {
            initGpsCheckBoxState(LocationHelper.getInstance().isLocationServiceEnabled(this));
        }
    }

    @Override
    public void showProgressIndicator() {
        ProgressDialogHelper.show(this, true);
    }

    @Override
    public void hideProgressIndicator() {
        ProgressDialogHelper.dismiss();
    }

    @Override
    public void startLocationObserverService(final Place placeToCheck) {
        ServiceLauncher.startLocationObserverService(this, placeToCheck);
    }

    @Override
    public void showPlaceConnectionFailed() {
        Toaster.toastLong(R.string.free_reading_authorization_failed);
    }

    @Override
    public void finishView() {
        // Called by the presenter after it has started the location observer service for a matched
        // place.
        finish();
    }
}
