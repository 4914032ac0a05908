/*
 * Sends analytics events to Flurry through FlurryAgent and attaches a common set of base
 * parameters to each one: bundle identifier, client version, a user/device token and screen
 * orientation. The public log methods build event-specific parameter maps from editions, covers,
 * widgets, search results or plain ids. Composite values are flattened into '|'-separated strings
 * by concatenateValueParams, and every path ends in logEvent or logTimedEvent. Each call to
 * logEvent, logTimedEvent or endTimedEvent also writes a debug line and pushes a text entry onto a
 * shared static stack created with a limit of 10, which getEventLogAsString renders. A timed event
 * started with logTimedEvent is closed by endTimedEvent called with the same event name.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.SubscriptionType;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.server.communication.tools.DebugLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class FlurryHelper {

	public static final String VALUE_TOOLBAR_ICON = "toolbarIcon";
	public static final String VALUE_NAVIGATION = "navigation";
	public static final String VALUE_PAGE = "page";
	public static final String VALUE_JUMP_TO_PAYMENT_BUTTON = "jumpToPaymentButton";
	public static final String VALUE_KIOSK = "kiosk";
	public static final String VALUE_READER = "reader";
	public static final String VALUE_PAGE_SLIDE = "pageSlide";
	public static final String VALUE_SEARCH = "search";

	/**
	 * Parameter keys used in the maps sent to FlurryAgent. Several of them hold '|'-joined
	 * composite values rather than single values.
	 */
	public static final String KEY_WIDGET_ID = "resourceId";
	public static final String KEY_WIDGET_TYPE = "widgetType";
	public static final String KEY_BUNDLE_IDENTIFIER = "bundleIdentifier";
	public static final String KEY_CLIENT_VERSION = "clientVersion";
	public static final String KEY_LOCAL_TIME = "localTime";
	public static final String KEY_UTC_TIME = "utcTime";
	public static final String KEY_EDITION_ID = "editionId";
	public static final String KEY_EDITION_IDS = "editionIds";
	public static final String KEY_FROM_WHERE = "fromWhere";
	public static final String KEY_PAGE_NUMBER = "pageNumber";
	public static final String KEY_IS_PREVIEW = "isPreview";
	public static final String KEY_IS_PDF = "isPdf";
	public static final String KEY_UNIQUE_READER = "uniqueReader";
	public static final String KEY_IAB_RECEIPT = "inAppBillingReceipt";
	public static final String KEY_SALE_TYPE = "saleType";
	public static final String KEY_PROMOTION_ELEMENT_ID = "elementId";
	public static final String KEY_PROMOTION_ELEMENT_ID_LOCAL_TIME = "elementIdLocalTime";
	public static final String KEY_PROMOTION_ELEMENT_ID_UTC_TIME = "elementIdUtcTime";
	public static final String KEY_TOPIC_ID_LOCAL_TIME = "topicIdLocalTime";
	public static final String KEY_TOPIC_ID_UTC_TIME = "topicIdUtcTime";
	public static final String KEY_SHOP_ID_LOCAL_TIME = "shopIdLocalTime";
	public static final String KEY_SHOP_ID_UTC_TIME = "shopIdUtcTime";
	public static final String KEY_SEARCH_TERM = "searchTerm";

	public static final String KEY_ORIENTATION = "orientation";
	public static final String KEY_USER_DEVICE_TOKEN = "userDeviceToken";
	
	/**
	 * Event names passed to FlurryAgent. EVENT_READER_OPEN_PREFIX is never sent alone; it is
	 * combined with a suffix such as "image", "text", "pagelink", "weblink" or a widget type
	 * string.
	 */
	public static final String EVENT_FREE_READING_SHOW_FAQ = "free_reading_show_faq";
	public static final String EVENT_FREE_READING_LOCKSCREEN_TAP_UNLOCK = "free_reading_lockscreen_tap_unlock";
	public static final String EVENT_FREE_READING_SHOW_LOCKSCREEN = "free_reading_show_lockscreen";

	public static final String EVENT_READER_SHOW_PAGE = "reader_show_page";
	public static final String EVENT_READER_OPEN_WIDGET = "reader_open_widget";
	public static final String EVENT_READER_TAP_BACK_BUTTON = "reader_tap_back_button";
	public static final String EVENT_READER_OPEN_PREFIX = "reader_open_";
	public static final String EVENT_READER_SHOW_SHARING = "reader_show_sharing";
	public static final String EVENT_READER_SHOW_BOOKMARKS = "reader_show_bookmarks";
	public static final String EVENT_READER_SET_BOOKMARK = "reader_set_bookmarks";
	public static final String EVENT_READER_SHOW_PAYMENT_PAGE = "reader_show_paymentpage";
	public static final String EVENT_READER_SHOW_SEARCH = "reader_show_search";
	public static final String EVENT_READER_SEARCH = "reader_search";
	public static final String EVENT_READER_TAP_SEARCH_RESULT = "reader_tap_search_result";
	public static final String EVENT_READER_SHOW_NAVIGATION = "reader_show_navigation";
	public static final String EVENT_READER_SHOW_IMAGE_GALLERY = "reader_show_image_gallery";
	public static final String EVENT_READER_SHOW_HOTZONES = "reader_hotzone_highlight";
	public static final String EVENT_READER_EDITION_DOWNLOAD_STARTED = "edition_download";
	public static final String EVENT_READER_EDITION_DOWNLOAD_FINISHED = "edition_download_complete";
	public static final String EVENT_READER_CLOSE_READER = "edition_close_reader";
	public static final String EVENT_READER_SHOW_PULLDOWN_LAYOUT = "reader_show_pulldown_menu";
	public static final String EVENT_READER_TAP_SHOP_BUTTON = "reader_tap_shop_button";
	public static final String EVENT_READER_SHOW_PAGES = "reader_show_pages";
	
	public static final String EVENT_TTS_TEXT_WIDGET_PLAY = "tts_text_widget_play";
	public static final String EVENT_TTS_TEXT_WIDGET_FINISHED = "tts_text_widget_finished";

	public static final String EVENT_KIOSK_SEARCH = "kiosk_search";
	public static final String EVENT_KIOSK_SHOW_FILTER_OVERLAY = "kiosk_show_filter";
	public static final String EVENT_KIOSK_SHOW_FILTER_CATEGORIES = "kiosk_show_filter_categories";
	public static final String EVENT_KIOSK_SHOW_FILTER_BOOKMARKS = "kiosk_show_filter_bookmarks";
	public static final String EVENT_KIOSK_SHOW_FILTER_DOWNLOADED_EDITIONS = "kiosk_show_filter_downloaded_editions";
	public static final String EVENT_KIOSK_SHOW_FILTER_ALL_EDITIONS = "kiosk_show_filter_all_editions";
	public static final String EVENT_KIOSK_SHOW_FILTER_NAVIGATION = "kiosk_show_filter_navigation";
	public static final String EVENT_KIOSK_SHOW_USER_NAVIGATION = "kiosk_show_user_navigation";
	public static final String EVENT_KIOSK_SHOW_EDITION_INFO = "kiosk_show_edition_info";
	public static final String EVENT_KIOSK_SHOW_SETTINGS = "kiosk_layer_settings";
	public static final String EVENT_KIOSK_SHOW_SHARING = "kiosk_layer_sharing";
	public static final String EVENT_KIOSK_SHOW_VOUCHER_CODE = "kiosk_layer_voucher_code";
	public static final String EVENT_KIOSK_SHOW_REGISTER = "kiosk_layer_register";
	public static final String EVENT_KIOSK_SHOW_LOGIN = "kiosk_layer_login";
	public static final String EVENT_KIOSK_SHOW_RESTORE = "kiosk_layer_restore";
	public static final String EVENT_KIOSK_SHOW_IMPRINT = "kiosk_layer_terms";
	public static final String EVENT_KIOSK_SHOW_SUBSCRIPTIONS = "kiosk_layer_subscriptions";
	public static final String EVENT_KIOSK_SHOW_PROMOTION = "kiosk_show_promotion";
	public static final String EVENT_KIOSK_TAP_PROMOTION = "kiosk_tap_promotion";
	public static final String EVENT_KIOSK_SHOW_TOPICS = "kiosk_show_topics";
	public static final String EVENT_KIOSK_TAP_TOPIC = "kiosk_tap_topic";
	public static final String EVENT_KIOSK_APPLY_FILTER = "kiosk_apply_filter";
	public static final String EVENT_KIOSK_TAP_SEARCH_RESULT = "kiosk_tap_search_result";
	public static final String EVENT_KIOSK_SHARE_PDF = "kiosk_share_pdf";
	public static final String EVENT_SHOW_MAP_WITH_PLACES = "show_map_with_places";
	public static final String EVENT_PAYMENT_PURCHASE_EDITION = "tap_purchase";
	public static final String EVENT_PAYMENT_PURCHASE_SUBSCRIPTION = "tap_subscription";
	public static final String EVENT_PAYMENT_PURCHASE_SUCCESS = "transaction_purchase_complete";
	public static final String EVENT_PAYMENT_SUBSCRIPTION_SUCCESS = "transaction_subscription_complete";
	public static final String EVENT_VOUCHER_SUCCESS = "transaction_voucher_code_complete";
	public static final String EVENT_SEND_VOUCHER_CODE = "enter_voucher_code";
	public static final String EVENT_SHARE_EMAIL = "share_email";
	public static final String EVENT_SHARE_FACEBOOK = "share_facebook";
	public static final String EVENT_SHARE_ALL = "share_all";
	public static final String EVENT_SHOW_HELP = "show_help";
	public static final String EVENT_LOGIN = "tap_login";

	public static final String EVENT_OPEN_APPLICATION = "open_application";
	public static final String EVENT_OPEN_READER = "edition_open_reader";


	private final static String LOG_TAG = FlurryHelper.class.getSimpleName();
	private static final String ORIENTATION_PORTRAIT = "Portrait";
	private static final String ORIENTATION_LANDSCAPE = "Landscape";
	/**
	 * Shared by all static log methods and created with a limit of 10 entries. It is only read by
	 * getEventLogAsString, so it holds a short textual trail of recent calls and nothing more.
	 */
	private static LimitedStack<String> mEventStack = new LimitedStack<String>(10);

	/**
	 * Log events (without params)
	 * 
	 * @param eventName
	 */
	public static void logEvent(String eventName) {		
		// The debug line and the stack entry carry only the event name, while the event sent to
		// Flurry also carries the base parameters.
		DebugLogger.d(":: logEvent :: " + eventName);
		FlurryAgent.logEvent(eventName, getBasisParams());
		mEventStack.push(":: logEvent :: " + eventName);
	}

	/**
	 * Builds a new map on every call, so orientation and auth token reflect the moment of logging.
	 * The map is merged into each event's parameters.
	 */
	private static Map<String, String> getBasisParams() {
		
		Map<String, String> params = new HashMap<String, String>();

		// Client version name
		Context ctx = PMXApplication.getInstance();
		String clientVersion = Utils.tryGetAppVersionName();
		
		int orientation = ctx.getResources().getConfiguration().orientation;
		// Every orientation value other than portrait, including undefined or square, is reported
		// as "Landscape".
		String orientationString = orientation == Configuration.ORIENTATION_PORTRAIT ? ORIENTATION_PORTRAIT : ORIENTATION_LANDSCAPE;
		
		
		// bundleIdentifier should be packagename + delivery shop id
		params.put(KEY_BUNDLE_IDENTIFIER, concatenateValueParams(ctx.getPackageName(), Branding.getString("delivery_profile_id")));
		// Example: a package name "com.example.app" and a delivery_profile_id of "7" give
		// "com.example.app|7".
		params.put(KEY_CLIENT_VERSION, clientVersion);
		// user authToken combined with the device id
		params.put(KEY_USER_DEVICE_TOKEN, concatenateValueParams(getAuthToken(), Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID)));
		params.put(KEY_ORIENTATION, orientationString);
		
		return params;
	}

	/**
	 * Returns current device authentication token or "unknown" if not logged in
	 */
	private static String getAuthToken() {
		String token = PreferencesHelper.getAuthToken();
		// An empty stored token is replaced with "unknown", so parameter strings never contain an
		// empty token segment.
		token = token.isEmpty() ? "unknown" : token;
		return token;
	}

	/**
	 * Log events (with params)
	 * 
	 * @param eventName
	 * @param params
	 */
	public static void logEvent(String eventName, Map<String, String> params) {		
		// The debug line is written before the merge, so it shows only the caller's parameters.
		DebugLogger.d(":: logEvent :: " + eventName + ": params=" + new Gson().toJson(params));
		// This merge changes the caller's map in place. A caller key that matches a base key
		// (bundleIdentifier, clientVersion, userDeviceToken, orientation) is overwritten by the
		// base value.
		params.putAll(getBasisParams());
		FlurryAgent.logEvent(eventName, params);
		mEventStack.push(":: logEvent :: " + eventName);
	}

	/**
	 * Log a timed event (with params)
	 * 
	 * @param eventName
	 * @param params
	 */
	public static void logTimedEvent(String eventName, Map<String, String> params) {		
		DebugLogger.d(":: logTimedEvent :: " + eventName + ": params=" + new Gson().toJson(params));
		params.putAll(getBasisParams());
		// The third argument marks the event as timed in Flurry. Its duration runs until
		// endTimedEvent is called with the same name.
		FlurryAgent.logEvent(eventName, params, true);
		// Unlike logEvent, this stack entry includes the merged parameters, base ones included, as
		// JSON.
		mEventStack.push(":: logTimedEvent :: " + eventName + ": params=" + new Gson().toJson(params));
	}

	/**
	 * Log events with the place they were triggered from
	 * 
	 * @param eventName
	 * @param fromWhere
	 */
	public static void logEvent(String eventName, String fromWhere) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(KEY_FROM_WHERE, fromWhere);
		logEvent(eventName, params);
	}

	/**
	 * Concatenates the given values to a String separated with |
	 * 
	 * @param values
	 */
	private static String concatenateValueParams(Object... values) {
		StringBuilder sb = new StringBuilder(1000);
		for (Object value : values) {
			sb.append(value);
			sb.append("|");
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Reports a caught error to flurry
	 * 
	 * @param errorId
	 * @param message
	 * @param exception
	 */
	public static void logCatchError(String errorId, String where, String message, Exception exception) {

		// The error goes straight to FlurryAgent.onError with a fixed prefix on the message. It is
		// not pushed onto the event stack and gets no base parameters.
		FlurryAgent.onError(errorId, "Caught Exception (no app crash) :: " + message, exception);
	}

	/**
	 * The name must match an event started with logTimedEvent, which is what FlurryAgent uses to
	 * close the timing.
	 */
	public static void endTimedEvent(String eventName) {
		String log = ":: endTimedEvent :: " + eventName;
		DebugLogger.d(log);
		FlurryAgent.endTimedEvent(eventName);
		mEventStack.push(log);
	}

	public static void logReaderEvent(String eventName, Edition edition) {
		logEvent(eventName, getReaderParams(edition));
	}

	/**
	 * A null edition yields an empty map, so the event is still logged but carries only the base
	 * parameters.
	 */
	private static Map<String, String> getReaderParams(Edition edition) {
		Map<String, String> params = new HashMap<String, String>();
		if (edition != null) {
			params.put(KEY_EDITION_ID, getEditionIdStringValue(edition));
			params.put(KEY_PAGE_NUMBER, getPageNumberStringValue(edition));
			params.put(KEY_IS_PREVIEW, String.valueOf(edition.isPreview()));
		}
		return params;
	}

	/**
	 * Returns the edition id as string for flurry logging. Format:
	 * "appname|editionName|editionid"
	 * 
	 * @param edition
	 */
	private static String getEditionIdStringValue(Edition edition) {
		// Example: app name "Mag", edition "Spring" and id 42 give "Mag|Spring|42".
		return getEditionIdStringValue(edition.mName, edition.mId);
	}

	/**
	 * Returns the edition id as string for flurry logging. Format:
	 * "appname|editionName|editionid"
	 * 
	 * @param cover
	 */
	private static String getEditionIdStringValue(Cover cover) {
		return getEditionIdStringValue(cover.mTitle, cover.mEditionId);
	}

	/**
	 * Returns the edition id as string for flurry logging. Format:
	 * "appname|editionName|editionid"
	 * 
	 * @param editionName
	 * @param editionId
	 */
	private static String getEditionIdStringValue(String editionName, long editionId) {
		return concatenateValueParams(getAppName(), editionName, editionId);
	}

	private static String getAppName() {
		return PMXApplication.getInstance().getString(R.string.app_name);
	}

	/**
	 * Returns the current page number as string for flurry logging. Format:
	 * "appname|editionName|editionid|Seite 3"
	 * 
	 * @param edition
	 */
	private static String getPageNumberStringValue(Edition edition) {
		// getCurrentPageIndex is called with -2 as its argument, and the index it returns is
		// passed on as currentPage.
		return getPageNumberStringValue(edition.mName, edition.mId, edition.getCurrentPageIndex(-2));
	}

	/**
	 * Returns the current page number as string for flurry logging. Format:
	 * "appname|editionName|editionid|Seite 3"
	 * 
	 * @param editionName
	 * @param editionId
	 * @param currentPage
	 */
	private static String getPageNumberStringValue(String editionName, long editionId, int currentPage) {
		// One is added to the page index before labelling. Example: an index of 2 with app "Mag",
		// edition "Spring" and id 42 gives "Mag|Spring|42|Seite 3".
		return concatenateValueParams(getAppName(), editionName, editionId, "Seite " + (currentPage + 1));
	}

	/**
	 * The event name becomes "reader_open_image", and openMode is stored under fromWhere.
	 */
	public static void logOpenImageEvent(String openMode, Edition edition, long widgetId) {
		Map<String, String> params = getWidgetParams(edition, widgetId);
		params.put(KEY_FROM_WHERE, openMode);
		logEvent(EVENT_READER_OPEN_PREFIX + "image", params);
	}

	public static void logOpenTextEvent(Edition edition, long widgetId) {
		Map<String, String> params = getWidgetParams(edition, widgetId);
		logEvent(EVENT_READER_OPEN_PREFIX + "text", params);
	}

	public static void logWidgetEvent(String eventName, Edition edition, long widgetId) {
		logEvent(eventName, getWidgetParams(edition, widgetId));
	}

	/**
	 * Extends the reader parameters with the widget id. When the edition is null, the widget id is
	 * the only event-specific parameter.
	 */
	private static Map<String, String> getWidgetParams(Edition edition, long widgetId) {
		Map<String, String> params = getReaderParams(edition);
		params.put(KEY_WIDGET_ID, String.valueOf(widgetId));
		return params;
	}

	/**
	 * The widget type picks the event. PAGE logs "reader_open_pagelink". The URL types log either
	 * a maps event or "reader_open_weblink". AUDIO and VIDEO log "reader_open_" plus the type
	 * string. Every other type logs "reader_open_widget" with the type under widgetType.
	 */
	public static void logWidgetEvent(Edition edition, Widget widget) {

		switch (widget.getType()) {
			case PAGE:
				logWidgetEvent(EVENT_READER_OPEN_PREFIX + "pagelink", edition, widget.mId);
				break;
			case URL_EXTERN:
			case URL_INTERN:
				logUrlWidgetEvent(edition, widget);
				break;
			case AUDIO:
			case VIDEO:
				logWidgetEvent(EVENT_READER_OPEN_PREFIX + widget.getTypeAsString(), edition, widget.mId);
				break;
			default:
				logTypedWidgetEvent(FlurryHelper.EVENT_READER_OPEN_WIDGET, edition, widget);
				break;
		}
	}

	private static void logUrlWidgetEvent(Edition edition, Widget widget) {
		// A URL widget that shows the maps icon is reported as a generic widget open with
		// widgetType "maps" instead of a weblink.
		if (widget.hasMapsIcon()) {
			logMapsWidgetEvent(edition, widget);
		} else {
			logWidgetEvent(EVENT_READER_OPEN_PREFIX + "weblink", edition, widget.mId);
		}
	}

	private static void logMapsWidgetEvent(Edition edition, Widget widget) {
		Map<String, String> params = getWidgetParams(edition, widget.mId);
		params.put(KEY_WIDGET_TYPE, "maps");
		logEvent(FlurryHelper.EVENT_READER_OPEN_WIDGET, params);
	}

	private static void logTypedWidgetEvent(String eventName, Edition edition, Widget widget) {
		Map<String, String> params = getWidgetParams(edition, widget.mId);
		params.put(KEY_WIDGET_TYPE, widget.getTypeAsString());
		logEvent(eventName, params);
	}

	/**
	 * Unlike getReaderParams, this method dereferences edition for shouldUsePdf, so a non-null
	 * edition is required here. The page event is timed, so its duration lasts until
	 * endTimedEvent(EVENT_READER_SHOW_PAGE) is called.
	 */
	public static void logReaderShowPageEvent(Edition edition) {
		Map<String, String> params = getReaderParams(edition);

		// TODO: How to check if its really a pdf???
		params.put(KEY_IS_PDF, String.valueOf(edition.shouldUsePdf()));

		logTimedEvent(EVENT_READER_SHOW_PAGE, params);
	}

	public static void logReaderEvent(String eventName, Cover cover) {
		logEvent(eventName, getReaderParams(cover));
	}

	/**
	 * A cover contributes only the edition id string, built from its title and edition id. Page
	 * number and preview flag are not included. A null cover yields an empty map.
	 */
	private static Map<String, String> getReaderParams(Cover cover) {
		Map<String, String> params = new HashMap<String, String>();
		if (cover != null) {
			params.put(KEY_EDITION_ID, getEditionIdStringValue(cover));
		}
		return params;
	}

	public static void logPurchaseSubscriptionEvent(SubscriptionType subscriptionType, String fromWhere) {
		Map<String, String> params = new HashMap<String, String>();

		// sale Type -->
		//TODO hier die richtigen Werte eintragen
		params.put(
						KEY_SALE_TYPE,
						concatenateValueParams(subscriptionType.mId, subscriptionType.mTitle, "googleId:"
										+ subscriptionType.mGoogleProductId + "|amazonSku:"
										+ subscriptionType.mGoogleProductId));

		params.put(KEY_FROM_WHERE, fromWhere);
		logEvent(EVENT_PAYMENT_PURCHASE_SUBSCRIPTION, params);
	}

	/**
	 * For debug purposes you can get a string of all registered flurry events
	 */
	public static String getEventLogAsString() {
		StringBuilder sb = new StringBuilder();
		String separator = System.getProperty("line.separator");
		for (String eventLog : mEventStack) {
			sb.append(eventLog);
			sb.append(separator);
		}

		return sb.toString();
	}

	public static void logReaderEvent(String eventName, Cover cover, String fromWhere) {
		Map<String, String> params = getReaderParams(cover);
		params.put(KEY_FROM_WHERE, fromWhere);
		logEvent(eventName, params);
	}

	public static void logPromotionTappedEvent(long elementId) {
		Map<String, String> params = new HashMap<String, String>();

		// Each of the two keys pairs the element id with an hour-resolution timestamp. Example:
		// element 5 at 16:xx local time gives something like "5|2024-05-01 16".
		params.put(KEY_PROMOTION_ELEMENT_ID_LOCAL_TIME, concatenateValueParams(elementId, getLocalTimeString()));
		params.put(KEY_PROMOTION_ELEMENT_ID_UTC_TIME, concatenateValueParams(elementId, getUTCTimeString()));

		logEvent(EVENT_KIOSK_TAP_PROMOTION, params);
	}

	public static void logPromotionShownEvent(long elementId) {
		Map<String, String> params = new HashMap<String, String>();

		// The shown event carries only the bare id and no timestamp, unlike the tapped event.
		params.put(KEY_PROMOTION_ELEMENT_ID, String.valueOf(elementId));

		logEvent(FlurryHelper.EVENT_KIOSK_SHOW_PROMOTION, params);
	}

	/**
	 * Returns the current local time
	 */
	private static String getLocalTimeString() {
		return getTimeStringFromCalendar(Calendar.getInstance(Locale.getDefault()));
	}

	/**
	 * Copies only the year, month, date and hour fields of now into a calendar in the default time
	 * zone, and formats it with a formatter in that same zone. The printed hour is therefore the
	 * hour of now's own zone. Example: at 14:37 UTC on a device at UTC+2, the local string ends in
	 * "16" and the UTC string ends in "14". Minutes and seconds are dropped by the "yyyy-MM-dd HH"
	 * pattern.
	 */
	private static String getTimeStringFromCalendar(Calendar now) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH");
		Calendar c = new GregorianCalendar();
		c.set(Calendar.YEAR, now.get(Calendar.YEAR));
		c.set(Calendar.MONTH, now.get(Calendar.MONTH));
		c.set(Calendar.DATE, now.get(Calendar.DATE));
		c.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));

		return df.format(c.getTimeInMillis());
	}

	/**
	 * Returns the current time in UTC+0
	 */
	private static String getUTCTimeString() {
		// Passing a UTC calendar makes getTimeStringFromCalendar print the UTC hour even though
		// its formatter uses the default zone.
		return getTimeStringFromCalendar(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
	}

	public static void logTopicTappedEvent(long topicId) {
		Map<String, String> params = new HashMap<String, String>();
		// Builds the same id-plus-hour pair as the promotion tap, once with the local timestamp
		// and once with the UTC timestamp.
		params.put(KEY_TOPIC_ID_LOCAL_TIME, concatenateValueParams(topicId, getLocalTimeString()));
		params.put(KEY_TOPIC_ID_UTC_TIME, concatenateValueParams(topicId, getUTCTimeString()));

		logEvent(EVENT_KIOSK_TAP_TOPIC, params);
	}

	public static void logShopButtonTappedEvent(long shopId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(KEY_SHOP_ID_LOCAL_TIME, concatenateValueParams(shopId, getLocalTimeString()));
		params.put(KEY_SHOP_ID_UTC_TIME, concatenateValueParams(shopId, getUTCTimeString()));

		logEvent(EVENT_READER_TAP_SHOP_BUTTON, params);
	}

	public static void logKioskTapSearchResultEvent(SearchResult searchResult) {
		Map<String, String> params = new HashMap<String, String>();
		// Search results have no Edition object, so title and id are passed directly to produce
		// the same "app|title|id" format.
		params.put(KEY_EDITION_ID, getEditionIdStringValue(searchResult.mEditionTitle, searchResult.mEditionId));
		logEvent(EVENT_KIOSK_TAP_SEARCH_RESULT, params);
	}

	/**
	 * The cover is dereferenced for mEditionId, so it must be non-null even though getReaderParams
	 * tolerates null.
	 */
	public static void logOpenReaderEvent(Cover cover) {

		Map<String, String> params = getReaderParams(cover);
		// uniqueReader is "true" when no file exists yet at the edition's path, and "false" once
		// it exists.
		params.put(KEY_UNIQUE_READER, String.valueOf(!FileHelper.isExisting(FileHelper.getPathToEdition(cover.mEditionId))));
		params.put(KEY_LOCAL_TIME, getLocalTimeString());
		// The event is timed, so it stays open until endTimedEvent(EVENT_OPEN_READER) is called.
		logTimedEvent(EVENT_OPEN_READER, params);
	}

	public static void logKioskSearchEvent(String searchPhrase) {
		Map<String, String> params = new HashMap<String, String>();
		// The search term is prefixed with the auth token, or with "unknown" when logged out.
		// Example: "unknown|cats".
		params.put(KEY_SEARCH_TERM, concatenateValueParams(getAuthToken(), searchPhrase));
		logEvent(EVENT_KIOSK_SEARCH, params);
	}

	public static void logReaderSearchEvent(Edition edition, String searchPhrase) {
		Map<String, String> params = new HashMap<String, String>();
		// The term also carries the edition id. Example: "unknown|42|cats".
		params.put(KEY_SEARCH_TERM, concatenateValueParams(getAuthToken(), edition.mId, searchPhrase));
		logEvent(FlurryHelper.EVENT_READER_SEARCH, params);
	}

	public static void logKioskSharePdfsEvent(List<Cover> pdfs) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(KEY_EDITION_IDS, getEditionIdsAsString(pdfs));
		logEvent(EVENT_KIOSK_SHARE_PDF, params);
	}

	/**
	 * Format: semicolon separated list of ids that were sent or shared
	 * 
	 * @param pdfs
	 */
	private static String getEditionIdsAsString(List<Cover> pdfs) {
		String editionIds = "";
		boolean isFirstEntry = true;
		for (Cover pdf : pdfs) {
			if (!isFirstEntry) {
				editionIds += ";";
			}
			editionIds += pdf.mEditionId;
			isFirstEntry = false;
		}
		return editionIds;
	}
	
	/**
	 * Sends the widget parameters, with the reader parameters and widget id, under the TTS play
	 * event name.
	 */
	public static void logTTSTextWidgetPlayEvent(Edition edition, long widgetId){
		Map<String, String> params = getWidgetParams(edition, widgetId);
		logEvent(FlurryHelper.EVENT_TTS_TEXT_WIDGET_PLAY, params);
	}

	public static void logTTSTextWidgetFinishedEvent(Edition edition, long widgetId){
		Map<String, String> params = getWidgetParams(edition, widgetId);
		logEvent(FlurryHelper.EVENT_TTS_TEXT_WIDGET_FINISHED, params);
	}
	
}
