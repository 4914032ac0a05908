/*
 * Builds the JSON body of a ping that reports whether it came from the background, plus the auth
 * token, device id, app version name and OS release.
 */
package com.zaltafen.pmx_client.models;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.models.user.DeviceInformation;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;

public class PingInformation {

  @SerializedName("from_background")
  private boolean mIsFromBackground;

  /**
   * Field initializers run for each new instance, so every ping reads the token, device id,
   * version and OS release at the moment it is built.
   */
  @SerializedName("user_token")
  private String mUserToken = PreferencesHelper.getAuthToken();

  @SerializedName("device_id")
  private String mDeviceId = DeviceInformation.getDeviceId();

  @SerializedName("release_version")
  private String mReleaseVersion = Utils.tryGetAppVersionName();

  @SerializedName("os_version")
  private String mOSVersion = Build.VERSION.RELEASE;

  /**
   * Both factories differ only in the from_background flag, which is written as true or false in
   * the JSON.
   */
  public static String getAsJsonFromBackground() {
    final PingInformation pi = new PingInformation();
    pi.mIsFromBackground = true;
    return pi.toJsonString();
  }

  public static String getAsJsonFromForeground() {
    final PingInformation pi = new PingInformation();
    pi.mIsFromBackground = false;
    return pi.toJsonString();
  }

  public String toJsonString() {
    return new Gson().toJson(this);
  }
}
