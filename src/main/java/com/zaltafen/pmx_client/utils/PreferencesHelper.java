/*
 * Stores the app's settings in the default SharedPreferences as typed key/value pairs, with one
 * static getter and setter per key. Every accessor except getOldAuthTokenIfAvailable and clearAll
 * goes through the private get and set. These first require instantiate() to have run, then check
 * the key and its Java class against the registry built in the static block, so an unknown key or
 * a wrong type throws IllegalArgumentException. instantiate() binds the preferences once, may
 * raise the edition-keeping index, applies the branding hotzone default, then runs numbered
 * migrations that seed defaults for newer keys. Unset keys read as an empty string, zero or false.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.FilterMode;
import com.zaltafen.pmx_client.exceptions.OldAuthTokenNotAvailableException;
import com.zaltafen.pmx_client.utils.io.EncryptionHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.util.HashMap;

/**
 * Every member a caller uses is static and shares the one SharedPreferences in mPreferences, so
 * callers never need a reference to this class.
 */
public class PreferencesHelper {

    // //////////////////////// preferences keys /////////////////////////

    // Integer
    public static final String PREFERENCES_MIGRATION_NUMBER = "preferences_migration_number";

    // String
    public static final String AUTH_TOKEN = "auth_token";

    // String
    public static final String USER_EMAIL = "user_email";

    // Boolean
    public static final String IS_USER_LOGGED_IN = "is_user_logged_in";

    // String
    public static final String API_URLS = "api_urls";

    // Integer
    public static final String PAYMENT_METHOD = "payment_method";

    // Boolean
    public static final String HOTZONE_HIGHLIGHTING_ENABLED = "hotzone_highlighting_enabled";

    // Boolean
    public static final String DOWNLOAD_ONLY_VIA_WIFI = "download_only_via_wifi";

    // String
    public static final String PUBLIC_USER_ID = "public_user_id";

    // Boolean
    public static final String INITIAL_READER_OPENED = "initial_reader_Start";

    // Boolean
    public static final String WAS_APP_OPENED_BEFORE = "initial_app_start";

    // String
    public static final String CDN_URL = "cdn_url";

    // Boolean
    public static final String IS_PAYMENT_METHOD_CHOSEN = "is_payment_method_chosen";

    // Boolean
    public static final String IS_APP_REVIEWED = "is_app_reviewed";

    // Long
    public static final String LAST_REVIEW_ASK_TIME = "last_review_ask_time";

    // Integer
    public static final String APP_REVIEWED_VALUE = "app_reviewed_value";

    // Integer
    public static final String MIGRATION_NUMBER = "migration_number";

    // Integer
    public static final String TEXT_MODE_FONT_SIZE = "text_mode_font_size";

    // Integer
    public static final String APP_VERSION = "app_version";

    // String
    public static final String GCM_REGISTRATION_ID = "gcm_registration_id";

    // Integer
    public static final String READER_BACKGROUND_COLOR = "reader_background_color";

    // Boolean
    public static final String ONLINE_SEARCH_ENABLED = "online_search_enabled";

    // Boolean
    public static final String USE_CATEGORIZED_SUBSCRIPTIONS = "use_categorized_subscriptions";

    // String
    public static final String WIDGET_ICON_SHOW_MODE = "widget_icon_show_mode";

    // Integer
    public static final String PROMOTION_OFFSCREEN_PAGE_LIMIT =
            "promotion_offscreen_page_limit";

    // Integer
    public static final String PROMOTIONS_SWIPE_INTERVAL = "promotions_swipe_interval";

    // Integer
    public static final String EDITIONS_COUNT_SEEKBAR_INDEX = "editions_count_seekbar_index";

    // Boolean
    public static final String SHOW_STORAGE_LIMIT_REACHED_DIALOG =
            "show_storage_limit_reached_dialog";

    // Boolean
    public static final String IS_CATEGORY_LIST_VIEW_OPEN = "is_category_list_view_open";

    // Long
    public static final String CURRENT_CATEGORY_SELECTION_ID =
            "current_category_selection_id";

    // String
    public static final String CURRENT_FILTER_MODE = "current_filter_mode";

    // Boolean
    public static final String WAS_OPENED_AFTER_TOPICS_MIGRATION =
            "was_opened_after_topics_migration";

    // Boolean
    public static final String IS_PDF_ENABLED = "is_pdf_enabled";

    // Boolean
    public static final String IS_TTS_TEXT_WIDGET_ENABLED = "is_tts_text_widget_enabled";

    // Boolean
    public static final String IS_PDF_SHARE_VIA_EMAIL_ENABLED =
            "is_pdf_share_via_email_enabled";

    // Boolean
    public static final String USE_UNCUT_COVERS = "use_uncut_covers";

    // String
    public static final String CURRENT_SECTION_ID = "current_section_id";

    // Long
    public static final String FREE_READING_MILLIS_LEFT = "free_reading_millis_left";

    // String
    public static final String ENCRYPTION_KEY = "encryption_key";

    // //////////////////////// end preferences keys /////////////////////////

    public static final int PAYMENT_METHOD_STORE = 0;

    /**
     * Values stored under PAYMENT_METHOD; a user who never chose reads as 0, which is
     * PAYMENT_METHOD_STORE.
     */
    public static final int PAYMENT_METHOD_PAYPAL = 1;

    /**
     * Used only as a marker that instantiate() has run; checkIfInitialized tests it, while all
     * reads and writes go through the static mPreferences.
     */
    private static PreferencesHelper mInstance = null;

    /**
     * The default SharedPreferences bound from PMXApplication.getInstance() in instantiate(), and
     * null until then.
     */
    private static SharedPreferences mPreferences;

    /**
     * Key and file name of a separate preferences store read only by getOldAuthTokenIfAvailable;
     * neither is in sPreferencesMap, so get and set cannot reach them.
     */
    public static final String OLD_AUTH_TOKEN_KEY = "hash";

    public static final String OLD_SHARED_PREFERENCES = "com.ticmobile.pressmatrix.android";

    /**
     * Registry of every key that get and set accept, mapped to the wrapper class its value is
     * stored as. A new key needs an entry here as well as its constant, or its accessors throw
     * IllegalArgumentException on first use. The map is filled once when the class loads and only
     * read afterwards.
     */
    private static HashMap<String, Class<?>> sPreferencesMap = new HashMap<>();

    static {
        sPreferencesMap.put(PREFERENCES_MIGRATION_NUMBER, Integer.class);
        sPreferencesMap.put(AUTH_TOKEN, String.class);
        sPreferencesMap.put(USER_EMAIL, String.class);
        sPreferencesMap.put(IS_USER_LOGGED_IN, Boolean.class);
        sPreferencesMap.put(API_URLS, String.class);
        sPreferencesMap.put(PAYMENT_METHOD, Integer.class);
        sPreferencesMap.put(HOTZONE_HIGHLIGHTING_ENABLED, Boolean.class);
        sPreferencesMap.put(DOWNLOAD_ONLY_VIA_WIFI, Boolean.class);
        sPreferencesMap.put(PUBLIC_USER_ID, String.class);
        sPreferencesMap.put(WAS_APP_OPENED_BEFORE, Boolean.class);
        sPreferencesMap.put(INITIAL_READER_OPENED,Boolean.class);
        sPreferencesMap.put(CDN_URL, String.class);
        sPreferencesMap.put(IS_PAYMENT_METHOD_CHOSEN, Boolean.class);
        sPreferencesMap.put(IS_APP_REVIEWED, Boolean.class);
        sPreferencesMap.put(LAST_REVIEW_ASK_TIME, Long.class);
        sPreferencesMap.put(APP_REVIEWED_VALUE, Integer.class);
        sPreferencesMap.put(MIGRATION_NUMBER, Integer.class);
        sPreferencesMap.put(TEXT_MODE_FONT_SIZE, Integer.class);
        sPreferencesMap.put(APP_VERSION, Integer.class);
        sPreferencesMap.put(GCM_REGISTRATION_ID, String.class);
        sPreferencesMap.put(READER_BACKGROUND_COLOR, Integer.class);
        sPreferencesMap.put(ONLINE_SEARCH_ENABLED, Boolean.class);
        sPreferencesMap.put(USE_CATEGORIZED_SUBSCRIPTIONS, Boolean.class);
        sPreferencesMap.put(WIDGET_ICON_SHOW_MODE, String.class);
        sPreferencesMap.put(PROMOTION_OFFSCREEN_PAGE_LIMIT, Integer.class);
        sPreferencesMap.put(PROMOTIONS_SWIPE_INTERVAL, Integer.class);
        sPreferencesMap.put(EDITIONS_COUNT_SEEKBAR_INDEX, Integer.class);
        sPreferencesMap.put(SHOW_STORAGE_LIMIT_REACHED_DIALOG, Boolean.class);
        sPreferencesMap.put(IS_CATEGORY_LIST_VIEW_OPEN, Boolean.class);
        sPreferencesMap.put(CURRENT_CATEGORY_SELECTION_ID, Long.class);
        sPreferencesMap.put(CURRENT_FILTER_MODE, String.class);
        sPreferencesMap.put(WAS_OPENED_AFTER_TOPICS_MIGRATION, Boolean.class);
        sPreferencesMap.put(IS_PDF_ENABLED, Boolean.class);
        sPreferencesMap.put(IS_TTS_TEXT_WIDGET_ENABLED, Boolean.class);
        sPreferencesMap.put(IS_PDF_SHARE_VIA_EMAIL_ENABLED, Boolean.class);
        sPreferencesMap.put(USE_UNCUT_COVERS, Boolean.class);
        sPreferencesMap.put(CURRENT_SECTION_ID, String.class);
        sPreferencesMap.put(FREE_READING_MILLIS_LEFT, Long.class);
        sPreferencesMap.put(ENCRYPTION_KEY, String.class);
    }

    /**
     * Must run before any accessor that uses get or set; later calls do nothing because mInstance
     * is then non-null.
     */
    public static void instantiate() {
        if (mInstance == null) {
            // mInstance and mPreferences are assigned before the three init steps because those
            // steps read and write through get and set, which throw IllegalStateException while
            // mInstance is null.
            mInstance = new PreferencesHelper();
            mPreferences =
                PreferenceManager.getDefaultSharedPreferences(PMXApplication.getInstance());

            // Runs before the migrations, so on a fresh install whatever index it picks is
            // overwritten by migration step 4.
            initializeEditionsCountSeekBarIndex();
            // Runs on every initialization, so a value stored through
            // setHotzonesHighlightingEnabled lasts only until instantiate() next initializes the
            // class and applies the branding value again.
            initializeBrandingDefaults();
            handlePreferencesMigration();
        }
    }

    /**
     * Raises the seekbar index by one when more editions are on disk than the current index keeps,
     * stopping at 3. Example: index 1 keeps 5; with 7 editions on disk, 7 > 5 and 1 < 3, so the
     * index becomes 2, which keeps 10. It moves only one step per call, so 12 editions at index 0
     * reach index 3 over three initializations.
     */
    private static void initializeEditionsCountSeekBarIndex() {
        int currentIndex = getEditionsCountSeekbarIndex();
        if (FileHelper.getAmountOfEditionsOnDisk() > getAmountOfEditionsToKeep()
                && currentIndex < 3) {
            setEditionsCountSeekbarIndex(currentIndex + 1);
        }
    }

    private static void initializeBrandingDefaults() {
        setHotzonesHighlightingEnabled(Branding
                .getBoolean("reader_hotzone_highlighting_enabled"));
    }

    /**
     * any value inserted which is initial should be added here.
     */
    private static void handlePreferencesMigration() {
        // first check if this is a new install. The initial migration number is
        // 1. after that if we
        // introduce a new preferences we should increase the migration number
        // and insert the
        // default preference here.
        if (get(PREFERENCES_MIGRATION_NUMBER, Integer.class).intValue() < 1) {
            // explicit setting the initial value for something for better
            // readability
            handleSetInitialReaderBackgroundColor();

            set(PREFERENCES_MIGRATION_NUMBER, 1);
        }

        // Each step runs only while the stored number is below its own number, and it writes that
        // number right after its work. A fresh install at 0 therefore runs steps 1 to 6 in order,
        // while an install stored at 3 runs only 4, 5 and 6. Reading the number again before every
        // step lets one call chain through all pending steps.
        if (get(PREFERENCES_MIGRATION_NUMBER, Integer.class).intValue() < 2) {
            // Until this step runs, the key reads as 0.
            setPromotionOffscreenPageLimit(5);

            set(PREFERENCES_MIGRATION_NUMBER, 2);
        }

        if (get(PREFERENCES_MIGRATION_NUMBER, Integer.class).intValue() < 3) {
            // 3000 ms is three seconds between automatic promotion swipes.
            setPromotionsSwipeInterval(3000);

            set(PREFERENCES_MIGRATION_NUMBER, 3);
        }

        // Index 3 maps to Integer.MAX_VALUE in getAmountOfEditionsToKeep; this overwrites any
        // index raised earlier in the same instantiate().
        if (get(PREFERENCES_MIGRATION_NUMBER, Integer.class).intValue() < 4) {
            // keep all editions by default
            setEditionsCountSeekbarIndex(3);
            setShowStorageLimitReachedDialog(true);

            set(PREFERENCES_MIGRATION_NUMBER, 4);
        }

        if (get(PREFERENCES_MIGRATION_NUMBER, Integer.class).intValue() < 5) {
            // Branding gives minutes, and multiplying by 60 and then 1000 yields milliseconds,
            // e.g. 30 minutes becomes 1,800,000. The product is formed in int arithmetic and only
            // widened to long when passed to the setter.
            setFreeReadingMillisLeft(Branding.getInteger("free_reading_minutes") * 60 * 1000);

            set(PREFERENCES_MIGRATION_NUMBER, 5);
        }

        if (get(PREFERENCES_MIGRATION_NUMBER, Integer.class).intValue() < 6) {
            // The key is generated once, because this step never runs again while the number stays
            // at 6. clearAll removes both the key and the number, so the next initialization in a
            // new process generates a new key.
            setEncryptionKey(EncryptionHelper.generateEncryptionKey());

            set(PREFERENCES_MIGRATION_NUMBER, 6);
        }
    }

    /**
     * An unset color reads as 0, which equals Color.TRANSPARENT. So both an install with no stored
     * color and one that stored transparent get the reader_background resource color.
     */
    private static void handleSetInitialReaderBackgroundColor() {
        if (getReaderBackgroundColor() == Color.TRANSPARENT) {
            setReaderBackgroundColor(PMXApplication.getInstance().getResources()
                    .getColor(R.color.reader_background));
        }
    }

    /**
     * Tells an unset key apart from one explicitly stored as its default value, such as 0 or
     * false.
     */
    public boolean contains(String key) {
        return mPreferences.contains(key);
    }

    /**
     * Writes one value under its key after checking it against sPreferencesMap; a null value
     * writes nothing and leaves any stored value in place rather than removing it. Primitive
     * arguments arrive autoboxed, so value.getClass() yields the wrapper class; e.g.
     * set(PAYMENT_METHOD, 1) checks Integer against the registered Integer and ends in putInt.
     */
    private static <T> void set(String key, T value) {
        checkIfInitialized();

        if (value != null) {
            Class<?> valueClass = value.getClass();

            preferencesSanityCheck(key, valueClass);

            SharedPreferences.Editor editor = mPreferences.edit();
            if (valueClass.equals(String.class)) {
                editor.putString(key, (String) value);
            } else if (valueClass.equals(Long.class) || valueClass.equals(long.class)) {
                editor.putLong(key, (Long) value);
            } else if (valueClass.equals(Boolean.class) || valueClass.equals(boolean.class)) {
                editor.putBoolean(key, (Boolean) value);
            } else if (valueClass.equals(Integer.class) || valueClass.equals(Integer.class)) {
                editor.putInt(key, (Integer) value);
            } else {
                // Reached only when the registry lists a class other than the four handled here,
                // since the sanity check has already rejected any mismatch.
                throw new IllegalArgumentException("Unsupported type "
                        + value.getClass().toString());
            }
            // commit() writes synchronously on the calling thread, so the value is persisted
            // before set returns.
            editor.commit();
        }
    }

    private static void checkIfInitialized() throws IllegalStateException {
        if (mInstance == null) {
            throw new IllegalStateException(
                    "You need to instantiate the PreferenceHelper first - call PreferenceHelper.instantiate()");
        }
    }

    /**
     * Reads the key with a fixed default for unset keys: an empty string, 0L, false or 0. For
     * example, getAuthToken() before any token is stored returns an empty string, not null. The
     * cast to T holds because each branch yields the boxed type matching valueClass, and the
     * sanity check has already tied valueClass to the key.
     */
    @SuppressWarnings("unchecked")
    private static <T> T get(String key, Class<T> valueClass) {
        checkIfInitialized();

        preferencesSanityCheck(key, valueClass);

        Object result;
        if (valueClass.equals(String.class)) {
            result = mPreferences.getString(key, "");
        } else if (valueClass.equals(Long.class)) {
            result = mPreferences.getLong(key, 0);
        } else if (valueClass.equals(Boolean.class)) {
            result = mPreferences.getBoolean(key, false);
        } else if (valueClass.equals(Integer.class)){
            result = mPreferences.getInt(key, 0);
        }  else {
            throw new IllegalArgumentException("Unsupported type " + valueClass);
        }
        return (T) result;
    }

    /**
     * Throws IllegalArgumentException for a key missing from sPreferencesMap or for any class
     * other than the registered one; e.g. get(AUTH_TOKEN, Integer.class) fails with Invalid type
     * java.lang.Integer for key auth_token. The comparison uses exact equals, so a primitive class
     * such as int.class is rejected too.
     */
    private static <T> void preferencesSanityCheck(String key, Class<T> type) {
        if (!sPreferencesMap.containsKey(key)) {
            throw new IllegalArgumentException("Unknown key " + key);
        }

        Class<?> definedType = sPreferencesMap.get(key);
        if (!definedType.equals(type)) {
            throw new IllegalArgumentException("Invalid type " + type.getName() + " for key "
                    + key);
        }
    }

    public static void setAuthToken(String authorizeToken) {
        set(AUTH_TOKEN, authorizeToken);

    }

    public static String getAuthToken() {
        return get(AUTH_TOKEN, String.class);
    }

    public static void setUserEmail(String email) {
        set(USER_EMAIL, email);
    }

    public static String getUserEmail() {
        return get(USER_EMAIL, String.class);
    }

    public static void setUserIsLoggedIn(boolean isUserLoggedIn) {
        set(IS_USER_LOGGED_IN, isUserLoggedIn);
    }

    public static boolean isUserLoggedIn() {
        // Unboxes the stored Boolean, so an unset key gives false.
        return get(IS_USER_LOGGED_IN, Boolean.class);
    }

    /**
     * Serialises the whole ApiUrls object to JSON with Gson and stores it as a single string.
     */
    public static void setApiUrls(ApiUrls apiUrls) {
        set(API_URLS, new Gson().toJson(apiUrls));
    }

    /**
     * get the api urls. we have fallback urls in here
     * 
     * @return urls from preferences if available, fallback urls otherwise.
     */
    public static ApiUrls getApiUrls() {
        // An unset key reads as an empty string, for which Gson.fromJson returns null, so the
        // default-constructed ApiUrls is returned in that case.
        ApiUrls apiUrls =
                new Gson().fromJson(get(API_URLS, String.class), ApiUrls.class);
        return apiUrls != null ? apiUrls : new ApiUrls();
    }

    public static void setPaymentMethod(int paymentMethod) {
        set(PAYMENT_METHOD, paymentMethod);
    }

    public static int getPaymentMethod() {
        return get(PAYMENT_METHOD, Integer.class);
    }

    public static boolean isPaymentMethodPaypal() {
        // False until PAYMENT_METHOD_PAYPAL is stored, because an unset value reads as 0.
        return getPaymentMethod() == PAYMENT_METHOD_PAYPAL;
    }

    public static boolean isPaymentMethodChosen() {
        return get(IS_PAYMENT_METHOD_CHOSEN, Boolean.class);
    }

    public static void setPaymentMethodChosen(boolean wasChosen) {
        set(IS_PAYMENT_METHOD_CHOSEN, wasChosen);
    }

    public static void setDownloadOnlyViaWifi(boolean onlyWifi) {
        set(DOWNLOAD_ONLY_VIA_WIFI, onlyWifi);
    }

    public static boolean isDownloadOnlyViaWifi() {
        return get(DOWNLOAD_ONLY_VIA_WIFI, Boolean.class);
    }

    public static void setHotzonesHighlightingEnabled(boolean isEnabled) {
        set(HOTZONE_HIGHLIGHTING_ENABLED, isEnabled);
    }

    public static boolean isHotzonesHighlightedEnabled() {
        return get(HOTZONE_HIGHLIGHTING_ENABLED, Boolean.class);
    }

    /**
     * Removes every key, including PREFERENCES_MIGRATION_NUMBER and ENCRYPTION_KEY, but leaves
     * mInstance set. instantiate() therefore does not rerun the migrations in this process, and
     * reads return the unset defaults. It uses mPreferences directly without checkIfInitialized,
     * so instantiate() must have run first.
     */
    public static void clearAll() {
        mPreferences.edit().clear().commit();
    }

    public static void setPublicUserId(String publicId) {
        set(PUBLIC_USER_ID, publicId);
    }

    public static String getPublicUserId() {
        return get(PUBLIC_USER_ID, String.class);
    }

    /**
     * Only ever stores true; the flag reads false before the first call and again after clearAll.
     */
    public static void setAppWasOpenedBefore() {
        set(WAS_APP_OPENED_BEFORE, true);
    }

    public static boolean wasAppOpenedBefore() {
        return get(WAS_APP_OPENED_BEFORE, Boolean.class);
    }

    public static void setReaderOpenedInitial() {
        set(INITIAL_READER_OPENED, true);
    }

    public static boolean isReaderOpenedInitial() {
        return get(INITIAL_READER_OPENED, Boolean.class);

    }

    public static void setCdnUrl(String cdnUrl) {
        set(CDN_URL, cdnUrl);
    }

    public static String getCdnUrl() {
        return get(CDN_URL, String.class);
    }

    /**
     * The flag and the rating are written in two separate commits.
     */
    public static void setAppReviewed(int rateValue) {
        set(IS_APP_REVIEWED, true);

        set(APP_REVIEWED_VALUE, rateValue);
    }

    public static int getAppReviewValue() {
        return get(APP_REVIEWED_VALUE, Integer.class);
    }

    public static boolean isAppReviewed() {
        return get(IS_APP_REVIEWED, Boolean.class);

    }

    public static void setLastReviewAskTime(long time) {
        set(LAST_REVIEW_ASK_TIME, time);
    }

    public static long getLastReviewAskTime() {
        return get(LAST_REVIEW_ASK_TIME, Long.class);

    }

    public static void setMigrationNumber(int migrationNumber) {
        set(MIGRATION_NUMBER, migrationNumber);

    }

    /**
     * Reads the value stored as an Integer and widens it to long on return.
     */
    public static long getMigrationNumber() {
        return get(MIGRATION_NUMBER, Integer.class);
    }

    public static void setTextModeFontSize(int fontSize) {
        set(TEXT_MODE_FONT_SIZE, fontSize);

    }

    public static int getTextModeFontSize() {
        return get(TEXT_MODE_FONT_SIZE, Integer.class);
    }

    public static void setAppVersion(int appVersion) {
        set(APP_VERSION, appVersion);
    }

    public static int getAppVersion() {
        return get(APP_VERSION, Integer.class);
    }

    public static void setGcmRegistrationId(String gcmRegistrationId) {
        set(GCM_REGISTRATION_ID, gcmRegistrationId);
    }

    public static String getGcmRegistrationId() {
        return get(GCM_REGISTRATION_ID, String.class);
    }

    /**
     * Reads the token from the separate preferences file named OLD_SHARED_PREFERENCES, bypassing
     * get and the registry, so this works before instantiate(). A missing token and an empty token
     * both throw OldAuthTokenNotAvailableException.
     */
    public static String getOldAuthTokenIfAvailable(Context context)
            throws OldAuthTokenNotAvailableException {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(OLD_SHARED_PREFERENCES, 0);

        if (sharedPreferences == null) {
            throw new OldAuthTokenNotAvailableException();
        }

        String authToken = sharedPreferences.getString(OLD_AUTH_TOKEN_KEY, null);
        if (TextUtils.isEmpty(authToken)) {
            throw new OldAuthTokenNotAvailableException();
        }

        return authToken;
    }

    public static void setReaderBackgroundColor(int color) {
        set(READER_BACKGROUND_COLOR, color);
    }

    public static int getReaderBackgroundColor() {
        return get(READER_BACKGROUND_COLOR, Integer.class);
    }

    public static void setOnlineSearchEnabled(boolean isEnabled) {
        set(ONLINE_SEARCH_ENABLED, isEnabled);
    }

    public static boolean isOnlineSearchEnabled() {
        return get(ONLINE_SEARCH_ENABLED, Boolean.class);
    }

    public static void setUseCategorizedSubscriptions(boolean isEnabled) {
        set(USE_CATEGORIZED_SUBSCRIPTIONS, isEnabled);
    }

    public static boolean shouldUseCategorizedSubscriptions() {
        return get(USE_CATEGORIZED_SUBSCRIPTIONS, Boolean.class);
    }

    public static void setWidgetIconShowMode(String mode) {
        set(WIDGET_ICON_SHOW_MODE, mode);
    }

    /**
     * True only when the stored string is exactly all, compared case-sensitively; an unset mode
     * reads as an empty string and gives false.
     */
    public static boolean shouldShowAllWidgetIcons() {
        return TextUtils.equals(get(WIDGET_ICON_SHOW_MODE, String.class),
                "all");
    }

    /**
     * Set the offscreen page limit for promotions panel. This means that how many pages youre promotions panel
     * is able to keep.
     * @param offscreenPageLimit how many pages you want to keep
     */
    public static void setPromotionOffscreenPageLimit(int offscreenPageLimit) {
        set(PROMOTION_OFFSCREEN_PAGE_LIMIT, offscreenPageLimit);
    }

    /**
     * get the offscreen page limit for promotions panel. default is 5.
     * @return page limit for offscreen pages
     */
    public static int getPromotionOffscreenPageLimit() {
        return get(PROMOTION_OFFSCREEN_PAGE_LIMIT, Integer.class);
    }

    /**
     * Set the promotions swipe interval which indicates how long should the user see a promotion page until
     * it will be swiped to the next one. this interval is set in millis.
     * @param swipeInterval in millis
     */
    public static void setPromotionsSwipeInterval(int swipeInterval) {
        set(PROMOTIONS_SWIPE_INTERVAL, swipeInterval);
    }

    /**
     * Get the promotions swipe interval which indicates after how much each promotion should be swiped.
     * @return swipe interval in millis.
     */
    public static int getPromotionsSwipeInterval() {
        return get(PROMOTIONS_SWIPE_INTERVAL, Integer.class);
    }

    /**
     * Set the selector that the user chose for the amount of editions he would like to keep.
     * @param editionsCountSeekbarIndex index of the amount of editions to keep, chosen
     * via the seekbar
     */
    public static void setEditionsCountSeekbarIndex(int editionsCountSeekbarIndex) {
        set(EDITIONS_COUNT_SEEKBAR_INDEX, editionsCountSeekbarIndex);
    }

    /**
     * get the selected seekbar progress for the amount of editions to keep.
     * @return selected seekbar progress.
     */
    public static int getEditionsCountSeekbarIndex() {
        return get(EDITIONS_COUNT_SEEKBAR_INDEX, Integer.class);
    }

    /**
     * This method gives you the new amount of editions to keep on the disk for the current value set by
     * the user.
     * 
     * @return new amount of editions that should be kept. return Integer.MAX_VALUE when user wants to keep all
     * editions.
     */
    public static int getAmountOfEditionsToKeep() {
        // Reads the stored index and maps it through the overload below.
        return getAmountOfEditionsToKeep(getEditionsCountSeekbarIndex());
    }

    /**
     * This method gives you the new amount of editions to keep on the disk for the given seekbar index.
     * 
     * @return new amount of editions that should be kept. return Integer.MAX_VALUE when user wants to keep all
     * editions.
     */
    public static int getAmountOfEditionsToKeep(int editionsCountSeekbarIndex) {
        // Index 0 keeps 1 edition, 1 keeps 5 and 2 keeps 10. Any other index, including 3 and
        // negative values, means keep all and returns Integer.MAX_VALUE, so no count on disk can
        // be greater than it.
        switch (editionsCountSeekbarIndex) {
            case 0:
                return 1;
            case 1:
                return 5;
            case 2:
                return 10;
            default:
                return Integer.MAX_VALUE;
                
        }
        
    }

    /**
     * Let the preferences helper know should he show you a dialog if the storage limit was reached, or maybe
     * you already saw it and dont want to bother you again.
     * @param shouldShow are we 100% sure you want to see this or not.
     */
    public static void setShowStorageLimitReachedDialog(boolean shouldShow) {
        set(SHOW_STORAGE_LIMIT_REACHED_DIALOG, shouldShow);
    }

    /**
     * Check if we should show you thea dialog indicating that storage limit was reached or you already saw it. 
     * @return whether we should or shouldnt. 
     */
    public static boolean shouldShowStorageLimitReachedDialog() {
        return get(SHOW_STORAGE_LIMIT_REACHED_DIALOG, Boolean.class);
    }

    public static void setIsCategoryListViewOpen(boolean isOpened) {
        set(IS_CATEGORY_LIST_VIEW_OPEN, isOpened);
    }

    public static boolean isCategoryListViewOpen() {
        return get(IS_CATEGORY_LIST_VIEW_OPEN, Boolean.class);
    }

    public static void setCurrentCategorySelectionId(long categorySelectionId) {
        set(CURRENT_CATEGORY_SELECTION_ID, categorySelectionId);
    }

    public static long getCurrentCategorySelectionId() {
        // Reads 0 when no category selection was stored.
        return get(CURRENT_CATEGORY_SELECTION_ID, Long.class);
    }

    /**
     * Stores the enum constant's name; a null mode throws NullPointerException at name().
     */
    public static void setCurrentFilterMode(FilterMode filterMode) {
        set(CURRENT_FILTER_MODE, filterMode.name());
    }

    /**
     * An unset key reads as an empty string and becomes a checked Exception. A stored name that
     * matches no FilterMode constant makes valueOf throw IllegalArgumentException instead.
     */
    public static FilterMode getCurrentFilterMode() throws Exception {
        String filterMode = get(CURRENT_FILTER_MODE, String.class);
        if (TextUtils.isEmpty(filterMode)) {
            throw new Exception("There is no filter mode set yet");
        }
        
        return FilterMode.valueOf(filterMode);
    }

    public static boolean wasOpenedAfterTopicsMigration() {
        return get(WAS_OPENED_AFTER_TOPICS_MIGRATION, Boolean.class);
    }

    public static void setWasOpenedAfterTopicsMigration() {
        set(WAS_OPENED_AFTER_TOPICS_MIGRATION, true);
    }

    public static void setIsPdfEnabled(boolean isPdfEnabled) {
        set(IS_PDF_ENABLED, isPdfEnabled);
    }

    public static boolean isPdfEnabled() {
        return get(IS_PDF_ENABLED, Boolean.class);
    }

    public static void setIsTTSTextWidgetEnabled(boolean isTextToSpeechEnabled) {
        set(IS_TTS_TEXT_WIDGET_ENABLED, isTextToSpeechEnabled);
    }

    public static boolean isTextToSpeechEnabled() {
        return get(IS_TTS_TEXT_WIDGET_ENABLED, Boolean.class);
    }

    public static void setIsPdfShareViaEmailEnabled(boolean isPdfSharingEnabled) {
        set(IS_PDF_SHARE_VIA_EMAIL_ENABLED, isPdfSharingEnabled);
    }

    public static boolean isPdfShareViaEmailEnabled() {
        return get(IS_PDF_SHARE_VIA_EMAIL_ENABLED, Boolean.class);
    }

    public static void setUseUncutCovers(boolean useUncutCovers) {
        set(USE_UNCUT_COVERS, useUncutCovers);
    }

    public static boolean shouldUseUncutCovers() {
        return get(USE_UNCUT_COVERS, Boolean.class);
    }

    public static void setCurrentSectionId(String sectionId) {
        set(CURRENT_SECTION_ID, sectionId);
    }

    public static String getCurrentSectionId() {
        return get(CURRENT_SECTION_ID, String.class);
    }

    public static void setFreeReadingMillisLeft(long millis) {
        set(FREE_READING_MILLIS_LEFT, millis);
    }

    /**
     * Reads 0 until migration step 5 seeds it from branding, and again after clearAll.
     */
    public static long getFreeReadingMillisLeft() {
        return get(FREE_READING_MILLIS_LEFT, Long.class);
    }

    public static void setEncryptionKey(String encryptionKey) {
        set(ENCRYPTION_KEY, encryptionKey);
    }

    /**
     * After instantiate() this returns the key from migration step 6; after clearAll it reads as
     * an empty string until a later initialization reruns the migrations.
     */
    public static String getEncryptionKey() {
        return get(ENCRYPTION_KEY, String.class);
    }
    
}
