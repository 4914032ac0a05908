/*
 * Holds app-wide configuration that is read once from two XML property assets into one shared
 * static Properties table, then answers typed lookups by key. instantiate must run before any
 * getter or setter, which otherwise throw IllegalStateException. It loads default_branding.xml
 * first and branding.xml second, so any key in the second replaces the default. Getters parse the
 * raw string on every call, and setters change only the in-memory table, never the assets. A few
 * helpers combine keys into environment, store and purchase checks, and one builds the external
 * registration URL from telephony and device data.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.models.user.DeviceInformation;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Properties;

public class Branding
{
  /**
   * Asset names opened through the AssetManager; the default file is loaded first, so the second
   * needs only the keys it overrides.
   */
  public final static String  PROPERTIES_DEFAULT_FILE                                 = "default_branding.xml";
  public final static String  PROPERTIES_FILE                                         = "branding.xml";

  /**
   * Keys and accepted values for environment and store; the checks below compare exactly, so any
   * other spelling matches none of them.
   */
  public final static String  APP_ENVIRONMENT                                         = "app_environment";
  public final static String  APP_ENVIRONMENT_DEVELOPMENT                             = "development";
  public final static String  APP_ENVIRONMENT_STAGING                                 = "staging";
  public final static String  APP_ENVIRONMENT_TESTING                                 = "testing";
  public final static String  APP_ENVIRONMENT_PRODUCTION                              = "production";
  public final static String  APP_STORE                                               = "app_store";
  public final static String  APP_STORE_GOOGLE                                        = "google";
  public final static String  APP_STORE_AMAZON                                        = "amazon";
  public final static String  APP_ORIENTATION_PORTRAIT_ENABLED                        = "app_orientation_portrait_enabled";
  public final static String  APP_ORIENTATION_LANDSCAPE_ENABLED                       = "app_orientation_landscape_enabled";

  private final static String LOG_TAG                                                 = Branding.class.getSimpleName();
  /**
   * Serves only as the loaded flag that checkIfInitialized tests; every value lives in
   * mProperties.
   */
  private static Branding      mInstance                                               = null;
  private static Properties    mProperties                                             = null;

  /**
   * Property keys; each value is the exact key string looked up in the loaded XML, so changing a
   * value here needs the same change in the assets.
   */
  public final static String  BASE_URL                                                = "base_url";
  public final static String  PROFILE_TOKEN                                           = "delivery_profile_token";
  public final static String  PROFILE_ID                                              = "delivery_profile_id";
  public final static String  GCM_SENDER_ID                                           = "gcm_sender_id";
  public final static String  REVIEW_INTERVAL                                         = "review_interval_in_days";
  public final static String  REVIEW_EMAIL_ADDRESS                                    = "review_email";
  public final static String  STORIES_ENABLED                                         = "stories_enabled";
  public final static String  STORIES_FIRST                                           = "stories_first";
  public final static String  BOOKMARKS_ENABLED                                       = "bookmarks_enabled";
  public final static String  SEARCH_ENABLED                                          = "search_enabled";
  public final static String  SHARING_ENABLED                                         = "sharing_enabled";
  public final static String  SHARING_EMAIL_ENABLED                                   = "sharing_email_enabled";
  public final static String  SHARING_FACEBOOK_ENABLED                                = "sharing_facebook_enabled";
  public final static String  SIGNING_ENABLED                                         = "sign_in_enabled";
  public final static String  REGISTRATION_ENABLED                                    = "registration_enabled";
  public final static String  HELP_ENABLED                                            = "help_enabled";
  public final static String  TEXT_MODE_FONT_SIZE                                     = "text_mode_font_size";
  public final static String  FLURRY_API_KEY                                          = "flurry_api_key";
  public final static String  PAYPAL_ENABLED                                          = "paypal_enabled";
  public final static String  KISOK_HEADER_MOVEMENT_ENABLED                           = "kiosk_header_movement_enabled";
  public final static String  IMAGE_GALLERY_ENABLED                                   = "reader_image_gallery_enabled";
  public final static String  IMAGE_GALLERY_SWIPABLE_ENABLED                          = "reader_image_gallery_swipeable_enabled";
  public final static String  PAGE_NUMBERS_ENABLED                                    = "reader_page_numbers_enabled";
  public final static String  SELECTABLE_TEXT_MODE_ENABLED                            = "reader_selectable_text_mode_enabled";
  public final static String  SEARCH_HIGHLIGHTING_ENABLED                             = "reader_search_highlighting_enabled";
  public final static String  HOTZONES_HIGHLIGHTING_ENABLED                           = "reader_hotzone_highlighting_enabled";
  public final static String  PDF_PROGRESS_INDICATOR_ENABLED                          = "pdf_progress_indicator_enabled";
  public final static String  SHOP_LOGO_URL                                           = "shop_logo_url";
  public final static String  GPS_ENABLED                                             = "gps_enabled";
  public final static String  ENVIRONMENT                                             = "environment";
  public final static String  VODAFONE_SMS_PAYMENT_ENABLED                            = "vodafone_sms_payment_enabled";

  public final static String  HTML_CSS_TEMPLATE                                       = "html_css_template";
  public final static String  STATIC_HTML_ENABLED                                     = "static_html_enabled";
  public final static String  FREE_READING_ENABLED                                    = "free_reading_enabled";
  public final static String  FREE_READING_MINUTES                                    = "free_reading_minutes";
  public final static String  FREE_READING_OUT_OF_RANGE_ACTION_URL                    = "free_reading_out_of_range_action_url";

  public final static String  FILTER_MENU_ENABLED                                     = "filter_menu_enabled";
  public final static String  VOUCHER_ENABLED                                         = "voucher_enabled";
  public final static String  EXTERNAL_REGISTRATION_ENABLED                           = "external_registration_enabled";
  public final static String  EXTERNAL_REGISTRATION_ENDPOINT                          = "external_registration_endpoint";

  public final static String  DELETION_MODE_ENABLED                                   = "deletion_mode_enabled";

  public final static String  READER_ORIENTATION_LANDSCAPE_ENABLED                   = "reader_orientation_landscape_enabled";
  public final static String  READER_ORIENTATION_PORTRAIT_ENABLED                     = "reader_orientation_portrait_enabled";

  public final static String  IAP_SINGLE_PURCHASE_ENABLED                             = "iap_single_purchase_enabled";
  public final static String  IAP_SUBSCRIPTION_PURCHASE_ENABLED                       = "iap_subscription_purchase_enabled";
  public final static String  USER_SUBSCRIPTION_VIEW_ENABLED                          = "active_subscription_view_enabled";

  public final static String  READER_MAX_ZOOM_PHONE_PORTRAIT                          = "reader_max_zoom_phone_portrait";
  public final static String  READER_MAX_ZOOM_PHONE_LANDSCAPE                         = "reader_max_zoom_phone_landscape";
  public final static String  READER_MAX_ZOOM_TABLET_PORTRAIT                         = "reader_max_zoom_tablet_portrait";
  public final static String  READER_MAX_ZOOM_TABLET_LANDSCAPE                        = "reader_max_zoom_tablet_landscape";

  public final static String  DEBUG_ENABLED                                           = "debug_enabled";

  public final static String  PAYMENT_PAGE_ENABLED                                    = "payment_page_enabled";

  /**
   * Loads only on the first call; later calls do nothing, even with another context, so values
   * written through setBoolean or setString survive them.
   */
  public static void instantiate(Context context)
  {
    if (mInstance == null)
    {
      mInstance = new Branding();
      mProperties = new Properties();

      // Order matters: both files load into the same table, so branding.xml overwrites defaults
      // key by key and keys found only in the default file remain.
      loadProperties(context, PROPERTIES_DEFAULT_FILE);
      loadProperties(context, PROPERTIES_FILE);
    }
  }

  private static void loadProperties(Context context, String file)
  {
    try
    {
      // A failure, including malformed XML, is logged and swallowed, so a missing branding.xml
      // leaves just the defaults and a missing default file leaves only branding.xml's keys or an
      // empty table.
      mProperties.loadFromXML(context.getResources().getAssets().open(file));
    }
    catch (IOException e)
    {
      Log.e(LOG_TAG, file + " could not be loaded...", e);
    }
  }

  private static void checkIfInitialized() throws IllegalStateException
  {
    if (mInstance == null || mProperties == null)
    {
      throw new IllegalStateException("You need to instantiate the Branding first - call Branding.instantiate(context)");
    }
  }

  /**
   * Returns null for a key found in neither file; the callers below decide whether that becomes a
   * default or an exception.
   */
  private static String get(String brandingName)
  {
    checkIfInitialized();
    return mProperties.getProperty(brandingName);
  }

  /**
   * Changes only the in-memory table, so the value lasts for the life of the process and is not
   * written back to the assets.
   */
  private static void set(String brandingName, String value)
  {
    checkIfInitialized();
    mProperties.setProperty(brandingName, value);
  }

  /**
   * A missing key yields an empty string rather than null, which lets the environment checks call
   * equals without a null check.
   */
  public static String getString(String brandingName)
  {
    String value = get(brandingName);

    if (value == null)
    {
      value = "";
    }

    return value;
  }

  /**
   * Boolean.parseBoolean ignores case and returns false for null or any text other than true, so a
   * missing flag reads as disabled.
   */
  public static Boolean getBoolean(String brandingName)
  {
    return Boolean.parseBoolean(get(brandingName));
  }

  /**
   * Unlike getString and getBoolean, the numeric and color getters have no default: a missing or
   * malformed value throws from the parser.
   */
  public static Integer getInteger(String brandingName)
  {
    return Integer.parseInt(get(brandingName));
  }

  public static Long getLong(String brandingName)
  {
    return Long.parseLong(get(brandingName));
  }

  public static Float getFloat(String brandingName)
  {
    return Float.parseFloat(get(brandingName));
  }

  /**
   * Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or a color name and returns a packed
   * ARGB int.
   */
  public static Integer getColor(String brandingName)
  {
    return Color.parseColor(get(brandingName));
  }

  public static Integer getVisibilityForBoolean(String brandingName)
  {
    boolean b = Boolean.parseBoolean(get(brandingName));

    return b ? View.VISIBLE : View.GONE;
  }

  /**
   * Every key is read because &= does not short-circuit; the result is VISIBLE only when all of
   * them are true, and an empty argument list also gives VISIBLE.
   */
  public static Integer getVisibilityForBooleanAnd(String... brandingName)
  {
    boolean b = true;

    for (String brandingString: brandingName)
    {
      b &= Boolean.parseBoolean(get(brandingString));
    }

    return b ? View.VISIBLE : View.GONE;
  }

  /**
   * Stores the text true or false, so getBoolean reads it back unchanged.
   */
  public static void setBoolean(String brandingName, boolean value)
  {
    set(brandingName, String.valueOf(value));
  }

  public static void setString(String brandingName, String value)
  {
    set(brandingName, value);
  }

  /**
   * Uses the raw lookup, so app_store must exist in a loaded file, or equals is called on null.
   */
  public static boolean isAmazonAppStore()
  {
    return get(APP_STORE).equals(APP_STORE_AMAZON);
  }

  public static boolean isGoogleAppStore()
  {
    return get(APP_STORE).equals(APP_STORE_GOOGLE);
  }

  /**
   * Falls back to a fixed literal when the key is missing or empty, so the caller gets a non-empty
   * key.
   */
  public static String getFlurryKey()
  {
    String key = get(FLURRY_API_KEY);

    if (TextUtils.isEmpty(key))
    {
      key = "123";
    }

    return key;
  }

  public static boolean isDebug()
  {
    return getBoolean(DEBUG_ENABLED);
  }

  /**
   * True for both development and testing; a missing environment key reads as empty and matches
   * nothing here.
   */
  public static boolean isDevelopmentApp()
  {
    return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_DEVELOPMENT) || getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_TESTING);
  }

  public static boolean isTestingApp()
  {
    return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_TESTING);
  }

  /**
   * Covers each listed environment except production.
   */
  public static boolean isDebugLoggingEnabled()
  {
    return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_DEVELOPMENT) || getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_STAGING)
    || getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_TESTING);
  }

  public static boolean isStagingApp()
  {
    return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_STAGING);
  }

  public static boolean isProductionApp()
  {
    return getString(APP_ENVIRONMENT).equals(APP_ENVIRONMENT_PRODUCTION);
  }

  /**
   * Either purchase type enables in-app purchasing; missing flags count as false.
   */
  public static boolean isInAppPurchaseEnabled()
  {
    return Branding.getBoolean(Branding.IAP_SINGLE_PURCHASE_ENABLED) || Branding.getBoolean(Branding.IAP_SUBSCRIPTION_PURCHASE_ENABLED);
  }

  public static boolean shouldShowSubscriptionButton()
  {
    return Branding.getBoolean(Branding.IAP_SUBSCRIPTION_PURCHASE_ENABLED) || Branding.getBoolean(Branding.USER_SUBSCRIPTION_VIEW_ENABLED);
  }

  /**
   * Appends two query parameters to the configured endpoint, with values encoded by Uri.Builder:
   * voucher carries the SIM operator code and deviceHash the device identifier or a generated
   * hash.
   */
  public static String getExternalRegistrationEndpointUrl()
  {
    String endpoint = getString(EXTERNAL_REGISTRATION_ENDPOINT);
    Uri.Builder uriBuilder = Uri.parse(endpoint).buildUpon();
    uriBuilder.appendQueryParameter("voucher", getSimOperator());
    uriBuilder.appendQueryParameter("deviceHash", getDeviceHash());
    String endpointUrl = uriBuilder.build().toString();

    return endpointUrl;
  }

  /**
   * Returns the SIM's MCC plus MNC as reported by TelephonyManager, which can be empty when no SIM
   * is ready.
   */
  private static String getSimOperator()
  {
    TelephonyManager telephonyManager = (TelephonyManager) PMXApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager.getSimOperator();
  }

  /**
   * When the device id is null or empty, a new hash is built on each call, so the fallback differs
   * between calls.
   */
  private static String getDeviceHash()
  {
    String hash = DeviceInformation.getDeviceId();

    if (TextUtils.isEmpty(hash))
    {
      hash = tryToCreateMD5Hash();
    }

    return hash;
  }

  /**
   * Hashes the current time in milliseconds followed by a generated string; if MD5 cannot be
   * obtained, the unhashed text is returned instead, so the result is not always hex.
   */
  private static String tryToCreateMD5Hash()
  {
    String out = String.valueOf(System.currentTimeMillis()) + new RandomStringGenerator(25).nextString();

    try
    {
      MessageDigest MD5 = MessageDigest.getInstance("MD5");
      // getBytes uses the platform default charset.
      MD5.update(out.getBytes());
      out = convertByteToHex(MD5.digest());
    }
    catch (Exception exc)
    {
      Log.e(LOG_TAG, ":: tryToCreateMD5Hash ::", exc);
    }

    return out;
  }

  /**
   * Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 while keeping the
   * zero pad: 0x0a becomes 266, then 10a, then 0a; byte -1 becomes 511, then 1ff, then ff. A
   * 16-byte MD5 digest thus gives 32 lowercase characters.
   */
  private static String convertByteToHex(byte[] byteData)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < byteData.length; i++)
    {
      sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
    }
    String result = sb.toString();
    return result;
  }

  /**
   * Picks one of four keys by screen class and current orientation; for example, a phone held in
   * landscape reads reader_max_zoom_phone_landscape. The value must be an integer string or
   * parsing throws.
   */
  public static int getReaderMaxZoomScale()
  {
    if (Utils.isPhoneScreen())
    {
      return Branding.getInteger(Utils.isDeviceInPortrait() ? READER_MAX_ZOOM_PHONE_PORTRAIT : READER_MAX_ZOOM_PHONE_LANDSCAPE);
    }
    else
    {
      return Branding.getInteger(Utils.isDeviceInPortrait() ? READER_MAX_ZOOM_TABLET_PORTRAIT : READER_MAX_ZOOM_TABLET_LANDSCAPE);
    }
  }
}
