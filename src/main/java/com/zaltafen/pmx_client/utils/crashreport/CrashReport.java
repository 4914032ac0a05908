/*
 * Captures a snapshot of app, device and runtime details as a crash record that Gson can write to
 * or read from JSON under the serialized keys. The context constructor fills every field except
 * the stack trace, which callers supply later through setStacktrace. getExceptionInfosAsList turns
 * the record into name-value pairs for a form post, and getExceptionUrl builds the upload address
 * from the branded base URL.
 */
package com.zaltafen.pmx_client.utils.crashreport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.FlurryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrashReport {

    public static final String APP_LANGUAGE = "app_language";
    public static final String ENVIRONMENT_VERSION = "environment_version";
    public static final String EVENTLOGSTACK = "event_log_stack";
    public static final String URL_CRASHES_PATH = "crashes";
    public static final String URL_FUNNY_PATH = "a74eb35bd6d1bec0274100022e4226ba409c41f033ad39";

    private static final int KILOBYTE = 1024;
    /**
     * 1024 * 1024 * 1024 = 1073741824, which still fits in an int, so byte counts are divided by
     * it to give gibibytes.
     */
    private static final int GIGABYTE = 1024 * KILOBYTE * KILOBYTE;
    private static final String FORMAT = "dd.MM.yy - HH:mm";
    public static final String APP_NAME = "app_name";
    public static final String ENVIRONMENT = "environment";
    public static final String APP_IDENTIFIER = "app_identifier";
    public static final String APP_VERSION = "app_version";
    public static final String DEVICE_FREE_SPACE = "device_free_space";
    public static final String DEVICE_MANUFACTURER = "device_manufacturer";
    public static final String DEVICE_MODEL = "device_model";
    public static final String APP_MEMORY_USAGE = "app_memory_usage";
    public static final String STACKTRACE = "stacktrace";
    public static final String TIMESTAMP = "timestamp";

    /**
     * Each serialized name matches the key constant of the same meaning, so JSON and form fields
     * share names; every field starts as "unknown" so any value never gathered still reads as
     * that.
     */
    @SerializedName("timestamp")
    public String mTimestamp = "unknown";
    @SerializedName("environment")
    public String mEnvironment = "unknown";
    @SerializedName("environment_version")
    public String mEnvironmentVersion = "unknown";
    @SerializedName("app_name")
    public String mAppName = "unknown";
    @SerializedName("app_language")
    public String mAppLanguage = "unknown";
    @SerializedName("app_version")
    public String mAppVersion = "unknown";
    @SerializedName("app_identifier")
    public String mAppPackage = "unknown";
    @SerializedName("app_memory_usage")
    public String mAppMemoryUsage = "unknown";
    @SerializedName("device_model")
    public String mDeviceModel = "unknown";
    @SerializedName("device_manufacturer")
    public String mDeviceManufacturer = "unknown";
    @SerializedName("device_free_space")
    public String mDeviceFreeSpace = "unknown";
    @SerializedName("stacktrace")
    public String mStacktrace = "unknown";
    @SerializedName("event_log_stack")
    public String mEventLogStack = "unknown";

    /**
     * Builds a record with every field left as "unknown"; Gson can use it to create an instance,
     * and fields absent from the JSON keep the default.
     */
    public CrashReport() {
        super();
    }

    /**
     * Values are read once here, so the record reflects the moment of construction; mStacktrace
     * stays "unknown" until setStacktrace is called.
     */
    public CrashReport(Context pContext) {
        super();

        mTimestamp = String.valueOf(System.currentTimeMillis());
        mEnvironment = Branding.getString("environment");

        mAppName = pContext.getResources().getString(R.string.app_name);

        PackageInfo pi = getPackageInfo(pContext);
        // A failed package lookup returns null, leaving version and package as "unknown".
        if (pi != null) {
            mAppVersion = pi.versionName;
            mAppPackage = pi.packageName;
        }
        mAppLanguage = Locale.getDefault().getLanguage();
        mEnvironmentVersion = Build.VERSION.RELEASE;
        mAppMemoryUsage = getMemoryUsageAsString();

        mDeviceModel = Build.MODEL;
        mDeviceManufacturer = Build.MANUFACTURER;

        mDeviceFreeSpace = getAvailableSDCardFreeSpace();

        mEventLogStack = FlurryHelper.getEventLogAsString();
    }

    public void setStacktrace(String pStacktrace) {
        mStacktrace = pStacktrace;
    }

    /**
     * Asks the package manager about this app's own package with no extra flags; on
     * NameNotFoundException it prints the trace and returns null instead of throwing.
     */
    private PackageInfo getPackageInfo(Context pContext) {
        PackageInfo pi = null;
        try {
            PackageManager pm = pContext.getPackageManager();
            pi = pm.getPackageInfo(pContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    private String getMemoryUsageAsString() {
        // Free heap as a share of the heap the runtime currently holds, truncated to an int: 2048K
        // free of 8192K gives 25, rendered as "25% - free 2048K/8192K".
        int percent = (int) ((float) freeMem() / (float) totalMem() * 100.0f);
        return generateMemoryUsageString(percent);
    }

    private String generateMemoryUsageString(int pPercent) {
        StringBuilder memoryUsage = new StringBuilder(KILOBYTE);
        // freeMem and totalMem are read again here rather than reused, so these figures come from
        // a second reading of the runtime.
        memoryUsage.append(pPercent).append("% - free ").append(freeMem()).append("K/").append(
                totalMem()).append("K");
        return memoryUsage.toString();
    }

    private long freeMem() {
        return Runtime.getRuntime().freeMemory() / KILOBYTE;
    }

    private long totalMem() {
        return Runtime.getRuntime().totalMemory() / KILOBYTE;
    }

    private String getAvailableSDCardFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Block count and size are cast to double before multiplying to avoid int overflow;
        // 2097152 blocks of 4096 bytes give 8.0, shown as "8.0 GB".
        double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize() /
                             GIGABYTE;
        return generateFreeSpaceString(sdAvailSize);
    }

    private String generateFreeSpaceString(double pGigaByte) {
        return pGigaByte + " GB";
    }

    /**
     * Pairs come out in this fixed order; mEnvironment and mAppLanguage are serialized by Gson but
     * not added to this list.
     */
    public List<NameValuePair> getExceptionInfosAsList() {
        List<NameValuePair> exceptionInfo = new ArrayList<NameValuePair>();

        exceptionInfo.add(new BasicNameValuePair(TIMESTAMP, mTimestamp));
        exceptionInfo.add(new BasicNameValuePair(APP_NAME, mAppName));
        exceptionInfo.add(new BasicNameValuePair(APP_IDENTIFIER, mAppPackage));
        exceptionInfo.add(new BasicNameValuePair(APP_VERSION, mAppVersion));
        exceptionInfo.add(new BasicNameValuePair(APP_MEMORY_USAGE, mAppMemoryUsage));
        exceptionInfo.add(new BasicNameValuePair(DEVICE_MODEL, mDeviceModel));
        exceptionInfo.add(new BasicNameValuePair(DEVICE_MANUFACTURER, mDeviceManufacturer));
        exceptionInfo.add(new BasicNameValuePair(DEVICE_FREE_SPACE, mDeviceFreeSpace));
        exceptionInfo.add(new BasicNameValuePair(ENVIRONMENT_VERSION, mEnvironmentVersion));
        exceptionInfo.add(new BasicNameValuePair(STACKTRACE, mStacktrace));
        exceptionInfo.add(new BasicNameValuePair(EVENTLOGSTACK, mEventLogStack));

        return exceptionInfo;
    }

    public static String getExceptionUrl() {
        String baseUrl = Branding.getString("base_url");
        // Keeps the base URL up to and including the first ".com" followed by a slash, dropping
        // any path after it; if ".com/" is absent, indexOf returns -1 and only the first three
        // characters remain.
        Uri.Builder baseUrlBuilder = Uri.parse(baseUrl.substring(0,
                baseUrl.indexOf(".com/") + ".com".length())).buildUpon();
        // The two segments are appended in order, so the result ends with the long path constant
        // and then "crashes".
        baseUrlBuilder.appendPath(URL_FUNNY_PATH);
        baseUrlBuilder.appendPath(URL_CRASHES_PATH);

        return baseUrlBuilder.build().toString();
    }
}
