/*
 * Collects details about the device and the app from the application singleton and the Android
 * Build constants, and wraps them in a "device" JSON object. Every value is read once in the
 * constructor, so an instance reflects the state at the time it was created.
 */
package com.zaltafen.pmx_client.models.user;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.utils.Utils;

public class DeviceInformation {
    private static final String LOG_TAG = DeviceInformation.class.getSimpleName();

    @SerializedName("uuid")
    public String mDeviceId;

    @SerializedName("platform")
    public String mDevicePlatform;

    @SerializedName("app_identifier")
    public String mAppPackageName;

    @SerializedName("app_version")
    public String mAppVersion;

    @SerializedName("device_manufacturer")
    public String mDeviceManufacturer;

    @SerializedName("os_version")
    public String mOSVersion;

    @SerializedName("device_locale")
    public String mDeviceLocale;

    public DeviceInformation(){
        this.mDeviceId = getDeviceId();
        this.mDevicePlatform = "android";
        this.mAppPackageName = PMXApplication.getInstance().getPackageName();
        this.mAppVersion = Utils.tryGetAppVersionName();
        this.mDeviceManufacturer = Build.MANUFACTURER;
        this.mOSVersion = Build.VERSION.RELEASE;
        this.mDeviceLocale = PMXApplication.getInstance().getResources().getConfiguration().locale.toString();
    }

    /**
     * Reads the ANDROID_ID secure setting. The method is static, so the id is available without
     * building the whole object.
     */
    public static String getDeviceId(){
        Context context = PMXApplication.getInstance().getApplicationContext();
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Nests the Gson output under a "device" key, giving
     * {"device":{"uuid":...,"platform":"android",...}}; the static LOG_TAG is not serialized.
     */
    public String toJsonString(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{ \"device\":");
        stringBuilder.append(new Gson().toJson(this));
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

}
