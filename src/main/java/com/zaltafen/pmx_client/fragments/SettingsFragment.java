/*
 * Builds the settings screen. initViews seeds each switch, the payment spinner, the editions-count
 * seek bar and the version label from PreferencesHelper, and registers this fragment as the
 * listener for most of them. The callbacks write changes back to PreferencesHelper, choosing the
 * setting by view id. A seek-bar choice is saved at once only if it keeps no fewer editions than
 * are on disk; otherwise a confirmation dialog is shown, and onStop saves the bar's index unless
 * that dialog is still open. Four taps on the version label within two seconds enable debug
 * logging.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.StorageLimitReachedDialogHandler;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.views.CustomAlertDialog;
import com.zaltafen.pmx_client.views.SnappingSeekBar;
import com.zaltafen.pmx_client.views.progresscircle.CircularProgressView;
import com.zaltafen.server.communication.tools.DebugLogger;

public class SettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener,
    AdapterView.OnItemSelectedListener, View.OnLongClickListener, View.OnClickListener {

  private static final String LOG_TAG = SettingsFragment.class.getSimpleName();

  public static final int TAPS_TIME_WINDOW_MILLIS = 2 * 1000; // 2 s
  /**
   * Tap counter and the time of the first tap, shared by onClick and wasInTime.
   */
  private int mClickCount;
  private long mStartTime;
  private SnappingSeekBar mEditionsCountSeekBar;
  /**
   * Kept in a field so onStop can tell whether the dialog is still open.
   */
  private CustomAlertDialog mStorageLimitReachedDialogDialog;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.settings_fragment_layout, container, false);

    initViews(view);

    return view;
  }

  private void initViews(View view) {
    initWifiSwitch(view);
    initReaderBackgroundSwitch(view);
    initWidgetControlSwitch(view);
    initPaymentSpinner(view);
    initDiskMemoryViews(view);
    setVersionName(view);
    initBrandingAndi(view);
  }

  private void initWidgetControlSwitch(View view) {
    SwitchCompat hotzonesHighlightSwitch =
        (SwitchCompat) view.findViewById(R.id.hotzones_highlight_switch);
    // The listener is attached before setChecked, so if the stored state differs from the switch's
    // current state, onCheckedChanged fires and writes the same value back.
    hotzonesHighlightSwitch.setOnCheckedChangeListener(this);
    hotzonesHighlightSwitch.setChecked(PreferencesHelper.isHotzonesHighlightedEnabled());
  }

  private void initWifiSwitch(View view) {
    SwitchCompat wifiDownloadSwitch = (SwitchCompat) view.findViewById(R.id.wifi_download_switch);
    wifiDownloadSwitch.setOnCheckedChangeListener(this);
    wifiDownloadSwitch.setChecked(PreferencesHelper.isDownloadOnlyViaWifi());
  }

  private void initReaderBackgroundSwitch(View view) {
    SwitchCompat readerBackgroundSwitch =
        (SwitchCompat) view.findViewById(R.id.reader_background_color_switch);
    readerBackgroundSwitch.setOnCheckedChangeListener(this);
    // Checked means white; any other stored color shows as unchecked, and toggling then stores
    // black or white.
    readerBackgroundSwitch.setChecked(PreferencesHelper.getReaderBackgroundColor() == Color.WHITE);
  }

  private void initPaymentSpinner(View view) {
    LinearLayout paymentContainer =
        (LinearLayout) view.findViewById(R.id.payment_spinner_container);

    // The spinner needs both in-app purchase and the "paypal_enabled" branding flag; otherwise its
    // whole container is hidden.
    if (Branding.isInAppPurchaseEnabled() && Branding.getBoolean("paypal_enabled")) {
      Spinner paymentSpinner = (Spinner) view.findViewById(R.id.payment_spinner);
      paymentSpinner.setOnItemSelectedListener(this);
      paymentSpinner.setSelection(PreferencesHelper.getPaymentMethod());
    } else {
      paymentContainer.setVisibility(View.GONE);
    }
  }

  private void initDiskMemoryViews(View view) {
    initDiskMemoryUsageTitleAsync(view);
    initEditionsCountSeekBar(view);
    initShowStorageLimitDialogSwitch(view);
  }

  private void initDiskMemoryUsageTitleAsync(View view) {
    final TextView textView = (TextView) view.findViewById(R.id.settings_fragment_disk_memory_usage_text);
    final String memoryText = getString(R.string.disk_memory_usage_title);

    final CircularProgressView progressCircle = (CircularProgressView) view.findViewById(R.id.settings_fragment_disk_memory_usage_progress_circle);
    progressCircle.show();

    FileHelper.getEditionsFolderSizeAsync(new AutomaticInvokerTaskListener<Long>() {
      @Override
      public void onTaskFinished(Long memoryUsage) {
        // Integer division truncates, e.g. 157,286,400 bytes / 1024 / 1024 = 150 MB; anything
        // under 1 MB shows as 0 MB.
        textView.setText("(" + memoryText + " " + memoryUsage / 1024 / 1024 + " MB)");
        progressCircle.dismiss();
      }
    });
  }

  private void initEditionsCountSeekBar(View view) {
    mEditionsCountSeekBar =
        (SnappingSeekBar) view.findViewById(R.id.settings_fragment_editions_count_seek_bar);
    mEditionsCountSeekBar.setItems(getItemStrings());
    // Restores the stored index. Each later selection goes through the disk check instead of being
    // saved directly.
    mEditionsCountSeekBar.setProgressToIndex(PreferencesHelper.getEditionsCountSeekbarIndex());
    mEditionsCountSeekBar.setOnItemSelectionListener(new SnappingSeekBar.OnItemSelectionListener() {

      @Override
      public void onItemSelected(int itemIndex, String itemString) {
        handleShowStorageLimitReachedDialog(itemIndex);
      }
    });
  }

  /**
   * The order of these labels must match the indexes that
   * PreferencesHelper.getAmountOfEditionsToKeep maps to counts.
   */
  private String[] getItemStrings() {
    return new String[]{
        "1",
        "5",
        "10",
        getString(R.string.editions_count_seek_bar_value_4)
    };
  }

  private void handleShowStorageLimitReachedDialog(int itemIndex) {
    // Example: with 8 editions on disk and a choice that keeps 5, the result is 3, so the dialog
    // asks first. If the choice keeps 10, the result is -2 and the index is saved at once.
    int amountOfEditionsToDelete = FileHelper.getAmountOfEditionsOnDisk() -
        PreferencesHelper.getAmountOfEditionsToKeep(itemIndex);

    if (amountOfEditionsToDelete > 0) {
      showStorageLimitReachedDialog(amountOfEditionsToDelete);
    } else {
      PreferencesHelper.setEditionsCountSeekbarIndex(itemIndex);
    }
  }

  private void showStorageLimitReachedDialog(int amountOfEditionsToDelete) {
    // One handler, holding the seek bar, serves both buttons and the dismiss event.
    StorageLimitReachedDialogHandler dialogListener =
        new StorageLimitReachedDialogHandler(mEditionsCountSeekBar);

    // Each call replaces the field, so isStorageLimitReachedDialogShowing checks the most recent
    // dialog.
    mStorageLimitReachedDialogDialog = new CustomAlertDialog(mContext);
    mStorageLimitReachedDialogDialog.setTitle(R.string.alert_dialog_should_delete_edition_title);
    mStorageLimitReachedDialogDialog.setMessage(getString(R.string.disk_memory_deletion_dialog_description,
        amountOfEditionsToDelete));
    mStorageLimitReachedDialogDialog.setNegativeButton(R.string.cancel, dialogListener);
    mStorageLimitReachedDialogDialog.setPositiveButton(R.string.ok, dialogListener);
    mStorageLimitReachedDialogDialog.setOnDismissListener(dialogListener);
    mStorageLimitReachedDialogDialog.show();
  }

  private void initShowStorageLimitDialogSwitch(View view) {
    SwitchCompat limitDialogSwitch = (SwitchCompat) view.findViewById(
        R.id.settings_fragment_show_storage_limit_reached_dialog_switch);

    limitDialogSwitch.setOnCheckedChangeListener(this);
    limitDialogSwitch.setChecked(PreferencesHelper.shouldShowStorageLimitReachedDialog());
  }

  private void setVersionName(View view) {
    try {
      TextView versionName = (TextView) view.findViewById(R.id.setting_version_name);
      PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(
          mContext.getPackageName(), 0);

      // If the package lookup throws, the label keeps its layout text and gets no click listeners,
      // so the tap and long-press features are then unavailable.
      versionName.setText(getResources().getString(R.string.version, pinfo.versionName));
      versionName.setOnLongClickListener(this);
      versionName.setOnClickListener(this);

    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }

  private void initBrandingAndi(View view) {
    ImageView brandingAndi = (ImageView) view.findViewById(R.id.andi);

    if (Branding.isDebug()) {
      // The cast requires the image's drawable to be an AnimationDrawable.
      AnimationDrawable animAndi = (AnimationDrawable) brandingAndi.getDrawable();
      animAndi.start();
    } else {
      brandingAndi.setVisibility(View.GONE);
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    if (compoundButton.getId() == R.id.wifi_download_switch) {
      PreferencesHelper.setDownloadOnlyViaWifi(isChecked);
      // The Wi-Fi setting is also passed to the DownloadManager instance as well as stored.
      DownloadManager.getInstance().setShouldDownloadOnlyViaWifi(isChecked);
    } else if (compoundButton.getId() == R.id.hotzones_highlight_switch) {
      PreferencesHelper.setHotzonesHighlightingEnabled(isChecked);
    } else if (compoundButton.getId() == R.id.reader_background_color_switch) {
      PreferencesHelper.setReaderBackgroundColor(isChecked ? Color.WHITE : Color.BLACK);
    } else if (compoundButton.getId() == R.id.settings_fragment_show_storage_limit_reached_dialog_switch) {
      PreferencesHelper.setShowStorageLimitReachedDialog(isChecked);
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // The spinner position itself is stored as the payment method, and then the billing helper is
    // initialized again.
    PreferencesHelper.setPaymentMethod(position);
    PreferencesHelper.setPaymentMethodChosen(true);
    InAppBillingHelper.initInAppBillingHelper();
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }

  @Override
  public boolean onLongClick(View v) {
    toastLong(getClientInformationText());
    // Returning false leaves the long press unconsumed, so Android also delivers a click on
    // release, and onClick counts it as a tap.
    return false;
  }

  private String getClientInformationText() {
    StringBuilder builder = new StringBuilder();
    builder.append("Public Id: ").append(PreferencesHelper.getPublicUserId())
        .append("\nPackage Name: ").append(mContext.getPackageName())
        .append("\nVersion Code: ").append(getVersionCode());

    return builder.toString();
  }

  private String getVersionCode() {
    String versionCode;

    try {
      versionCode = String.valueOf(mContext.getPackageManager()
          .getPackageInfo(mContext.getPackageName(), 0).versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      // Falls back to "n.a." so the info text is still built.
      versionCode = "n.a.";
      Log.e(LOG_TAG, ":: getClientInformationText ::" + e, e);
    }

    return versionCode;
  }

  @Override
  public void onClick(View v) {
    // Example: taps at 0, 300, 600 and 900 ms make the count 4 within the window, so debug logging
    // is enabled. With taps at 0, 500 and 2500 ms, the third tap raises the count to 3, and then
    // wasInTime resets it to 0, so that tap does not start a new window.
    mClickCount++;

    if (mClickCount == 4) {
      DebugLogger.setIsInDebugMode(true);
      Toaster.toastShort("DebugLogging enabled");
    } else if (mClickCount == 1) {
      // The window starts at the first tap; later taps are measured from this time.
      mStartTime = System.currentTimeMillis();
    }

    wasInTime();
  }

  private boolean wasInTime() {
    // At 2000 ms or more the count resets, even on the tap that was just counted.
    boolean wasInTime = (System.currentTimeMillis() - mStartTime) < TAPS_TIME_WINDOW_MILLIS;
    if (!wasInTime) {
      mClickCount = 0;
    }

    return wasInTime;
  }

  @Override
  public void onStop() {
    super.onStop();

    // The field is null if onCreateView never ran. While the dialog is open, saving is left to its
    // handler.
    if (mEditionsCountSeekBar != null && !isStorageLimitReachedDialogShowing()) {
      PreferencesHelper.setEditionsCountSeekbarIndex(mEditionsCountSeekBar.getSelectedItemIndex());
    }
  }

  private boolean isStorageLimitReachedDialogShowing() {
    return mStorageLimitReachedDialogDialog == null ? false : mStorageLimitReachedDialogDialog.isShowing();
  }

  public boolean isEditionsCountSeekBarTouched() {
    // Requires that onCreateView has already set the field.
    return mEditionsCountSeekBar.isTouched();
  }

  public void resetEditionsCountSeekBar() {
    // Animates the bar back to the last stored index, discarding any choice that was not saved.
    mEditionsCountSeekBar.setProgressToIndexAnimated(PreferencesHelper.getEditionsCountSeekbarIndex());
  }
}
