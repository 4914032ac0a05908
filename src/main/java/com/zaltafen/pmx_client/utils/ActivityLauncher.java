/*
 * Builds intents for the app's own screens and for outside apps (mail, sharing, browser, app
 * store, media player, location settings) and starts them from a given Context or Activity. The
 * reader launchers all go through getReaderIntent, which puts the Cover as JSON plus its edition
 * id into the intent; every for-result reader launch then passes through the private
 * launchReaderActivityForResult, which first resets shared InstanceStateHelper values. The
 * dialog-style screens are all built by getDialogIntent, which adds a header title and icon
 * string. The mail paths go through launchMailWithChooser, which checks for a mail client before
 * starting anything.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.URLUtil;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.CoverDescriptionActivity;
import com.zaltafen.pmx_client.activities.ImprintActivity;
import com.zaltafen.pmx_client.activities.LoginActivity;
import com.zaltafen.pmx_client.activities.ReviewActivity;
import com.zaltafen.pmx_client.activities.SettingsActivity;
import com.zaltafen.pmx_client.activities.SharingActivity;
import com.zaltafen.pmx_client.activities.SubscriptionActivity;
import com.zaltafen.pmx_client.activities.VoucherActivity;
import com.zaltafen.pmx_client.activities.reader.ArticleActivity;
import com.zaltafen.pmx_client.activities.reader.ImageClippingActivity;
import com.zaltafen.pmx_client.activities.reader.ImageGalleryActivity;
import com.zaltafen.pmx_client.activities.reader.WebViewWidgetActivity;
import com.zaltafen.pmx_client.activities.reader.WidgetActivity;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.mvpviews.articles.ArticlesSliderActivity;
import com.zaltafen.pmx_client.mvpviews.lockscreen.LockScreenActivity;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.File;
import java.util.List;

/**
 * This class contains static methods to launch other activities.
 */
public class ActivityLauncher {

    /**
     * Prefixes that launchMarketApp picks between via Branding.isAmazonAppStore(); the package
     * name is appended directly with no separator.
     */
    public static final String AMAZON_MARKET_URL = "http://www.amazon.com/gp/mas/dl/android?p=";
    public static final String GOOGLE_MARKET_URL = "market://details?id=";

    /**
     * Public so callers can match it in onActivityResult after launchGpsSettings returns.
     */
    public static final int REQUEST_CODE_GPS_SETTINGS = 1000;

    private static final String LOG_TAG = ActivityLauncher.class.getSimpleName();
    /**
     * Stripped from addresses in launchMailActivity because EXTRA_EMAIL takes bare addresses, not
     * mailto URIs.
     */
    private static final String PREFIX_MAILTO_URL = "mailto:";

    /**
     * The cover is looked up by edition id through AsyncDatabaseHelper, and the reader starts only
     * once the listener receives it; activity and requestCode are captured as finals for use
     * inside the callback.
     */
    public static void launchReaderActivityForResultAsync(final Activity activity, final long editionId, final int requestCode) {
        AsyncDatabaseHelper.getCover(editionId, new AutomaticInvokerTaskListener<Cover>() {
            @Override
            public void onTaskFinished(Cover cover) {
                // Delegates to the Cover overload, so the launch gets the same intent extras and
                // state reset as a direct call.
                launchReaderActivityForResult(activity, cover, requestCode);
            }
        });
    }

    public static void launchReaderActivityForResult(Activity activity, Cover cover, int requestCode) {
        launchReaderActivityForResult(activity, getReaderIntent(activity, cover), requestCode);
    }

    @NonNull
    public static Intent getReaderIntent(Context activity, Cover cover) {
        Intent intent = new Intent(activity, ReaderContainerActivity.class);
        intent.putExtra("intent_key_cover", GsonHelper.parseCoverToJson(cover));
        intent.putExtra("intent_key_edition_id", cover.mEditionId);
        return intent;
    }

    private static void launchReaderActivityForResult(Activity activity, Intent intent, int requestCode) {
        // Writes into shared InstanceStateHelper before starting, so the values are already in
        // place when the reader starts: navigation closed and the PAGE toolbar adapter selected.
        // The order matters; writing after startActivityForResult could race the new screen.
        InstanceStateHelper.getInstance().putBoolean("state_key_is_navigation_open", false);
        InstanceStateHelper.getInstance().putString("state_key_selected_adapter_type", ToolbarAdapterType.PAGE.name());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Launches the reader activity with the given {@link Cover}. The desired page of the {@link Cover} should be
     * given using a page index.
     *
     * @param activity    {@link Activity} used to build the intent.
     * @param cover       the {@link Cover} to be loaded inside the {@link ReaderContainerActivity}.
     * @param pageIndex   the index of the {@link com.zaltafen.pmx_client.models.edition.Page} that should be loaded
     *                    inside the {@link ReaderContainerActivity}.
     * @param requestCode the request code used to start the {@link ReaderContainerActivity}. The value is also
     *                    put into the intent.
     */
    public static void launchReaderActivityOnPageForResult(final Activity activity, final Cover cover, final int pageIndex, final int requestCode) {
        Intent intent = getReaderIntent(activity, cover);
        // The request code is also stored in the intent so the reader can read it;
        // startActivityForResult alone does not expose it to the started screen.
        intent.putExtra("intent_key_request_code", requestCode);
        intent.putExtra("intent_key_page_index", pageIndex);
        launchReaderActivityForResult(activity, intent, requestCode);
    }

    /**
     * Launches the reader activity with the given {@link Cover}. The desired page of the {@link Cover} should be
     * given using a page id.
     *
     * @param activity    {@link Activity} used to build the intent.
     * @param cover       the desired {@link Cover} that should be loaded inside the {@link ReaderContainerActivity}.
     * @param pageId      the id of the {@link com.zaltafen.pmx_client.models.edition.Page} that should be loaded inside
     *                    the {@link ReaderContainerActivity}.
     * @param requestCode the request code used to start the {@link ReaderContainerActivity}. The value is also
     *                    put into the intent.
     */
    public static void launchReaderActivityOnPageForResult(final Activity activity, final Cover cover, final long pageId, final int requestCode) {
        Intent intent = getReaderIntent(activity, cover);
        intent.putExtra("intent_key_request_code", requestCode);
        intent.putExtra("intent_key_page_id", pageId);
        launchReaderActivityForResult(activity, intent, requestCode);
    }

    /**
     * Unlike the other reader launchers, this uses startActivity, so no result comes back, and it
     * takes a Context rather than an Activity. It repeats the same InstanceStateHelper reset by
     * hand because it bypasses the private launcher.
     */
    public static void launchArticleActivityBySearch(Context context, Cover cover, SearchResult searchResult) {
        Intent intent = getReaderIntent(context, cover);
        intent.putExtra("intent_key_search_result", GsonHelper.parseSearchResultToJson(searchResult));
        intent.putExtra("intent_key_language", cover.mLanguage);
        InstanceStateHelper.getInstance().putBoolean("state_key_is_navigation_open", false);
        InstanceStateHelper.getInstance().putString("state_key_selected_adapter_type", ToolbarAdapterType.PAGE.name());
        context.startActivity(intent);
    }

    /**
     * Launches a mail activity to send a mail to the given mail address.
     *
     * @param context           The {@link Context} is used to start the mail chooser.
     * @param mailAddressString The mail address the mail should be send to.
     */
    public static void launchMailActivity(Context context, String mailAddressString) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String mailAddress = mailAddressString;
        // replace removes every occurrence of the prefix, not just the leading one; input without
        // the prefix is used as is.
        if (mailAddressString.startsWith(PREFIX_MAILTO_URL)) {
            mailAddress = mailAddressString.replace(PREFIX_MAILTO_URL, "");
        }
        // set the type to 'email'
        emailIntent.setType("message/*");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailAddress});
        // The chooser lets the user pick a client for the message type set above; the chooser
        // title comes from R.string.email_chooser_text.
        context.startActivity(Intent.createChooser(emailIntent, context.getText(R.string.email_chooser_text)));
    }

    /**
     * The share text is the formatted R.string.share_app_twitter_body with the app name and store
     * URL filled in; launchEditionSharing differs only in adding the edition name as a middle
     * argument.
     */
    public static void launchAppSharing(Context context) {
        String appName = context.getString(R.string.app_name);
        String storeUrl = Utils.getStoreUrl();
        String body = context.getString(R.string.share_app_twitter_body, appName, storeUrl);
        launchSharing(context, body);
    }

    public static void launchEditionSharing(Context context, String editionName) {
        String appName = context.getString(R.string.app_name);
        String storeUrl = Utils.getStoreUrl();
        String body = context.getString(R.string.share_edition_twitter_body, appName, editionName, storeUrl);
        launchSharing(context, body);
    }

    /**
     * Wraps the plain-text send intent from IntentHelper in a chooser, so the user always picks
     * the target app; no mail-client check is made here, unlike the mail paths.
     */
    private static void launchSharing(Context context, String body) {
        Intent intent = IntentHelper.getBaseSendTextIntent(body);
        String title = context.getString(R.string.share_chooser_text);

        Intent shareIntent = Intent.createChooser(intent, title);
        context.startActivity(shareIntent);
    }

    public static void launchMailForAppSharing(Context context) {
        String appName = context.getString(R.string.app_name);
        String storeUrl = Utils.getStoreUrl();
        String body = context.getString(R.string.share_app_email_body, appName, storeUrl);
        launchMailForSharing(context, body);
    }

    /**
     * Sends with an empty recipient, so the user enters the address in the mail app; the subject
     * comes from R.string.share_email_subject.
     */
    private static void launchMailForSharing(Context context, String body) {
        String subject = context.getString(R.string.share_email_subject);
        Intent intent = IntentHelper.getEmailShareIntent("", subject, body);
        launchMailWithChooser(context, intent);
    }

    private static void launchMailWithChooser(Context context, Intent intent) {
        // If the check fails, a long toast is shown and nothing is started, so callers get no
        // exception when there is no mail client.
        if (Utils.isMailClientInstalled(context)) {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_chooser_text)));
        } else {
            Toaster.toastLong(R.string.toast_no_mail_configured);
        }
    }

    public static void launchMailForEditionSharing(Context context, String editionName) {
        String appName = context.getString(R.string.app_name);
        String storeUrl = Utils.getStoreUrl();
        String body = context.getString(R.string.share_edition_email_body, appName, editionName, storeUrl);
        launchMailForSharing(context, body);
    }

    /**
     * Unlike launchMailForSharing, subject and recipient are both empty; only the body is filled
     * with the list text.
     */
    public static void launchMailToSharePdf(Context context, List<Cover> coverList) {
        Intent intent = IntentHelper.getEmailShareIntent("", "", getPdfShareText(coverList));
        launchMailWithChooser(context, intent);
    }

    /**
     * Returns the formatted text for sharing pdf using given {@link List} of {@link Cover}s.
     *
     * @param coverList The list of {@link Cover}s which will be used.
     * @return The formatted pdf sharing text based on the {@link Cover} title and pdfUrl.
     */
    @NonNull
    private static String getPdfShareText(List<Cover> coverList) {
        StringBuilder emailSharingStringBuilder = new StringBuilder();
        // Each cover adds its title, a colon, a newline, its PDF URL and a blank line. For two
        // covers, the text is "T1:\nU1\n\nT2:\nU2\n\n". An empty list yields an empty string.
        for (Cover cover : coverList) {
            emailSharingStringBuilder.append(cover.mTitle)
                    .append(":")
                    .append("\n")
                    .append(cover.mPdfUrl)
                    .append("\n\n");
        }
        return emailSharingStringBuilder.toString();
    }

    /**
     * Tries to load the given URL with an external browser.
     * If the given link is invalid an error toast will be shown.
     */
    public static void launchExternalBrowser(Context context, String url) {
        // URLUtil.isValidUrl only checks for a known scheme prefix, so a malformed URL with a
        // valid scheme still reaches startActivity. Invalid input, including null, shows the
        // corrupt-widget toast instead.
        if (URLUtil.isValidUrl(url)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
        } else {
            Toaster.toastLong(R.string.toast_error_widget_is_corrupt);
        }
    }

    /**
     * The widget-based launchers below all pass only the widget id under "widget_id", leaving the
     * target screen to load the widget itself.
     */
    public static void launchWebViewActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, WebViewWidgetActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    /**
     * Exceptions declared by the helpers propagate to the caller. An IllegalArgumentException from
     * getMediaFormat is thrown before any activity starts.
     */
    public static void launchMediaPlayer(Context context, Widget widget) throws EditionNotFoundException, PageNotFoundException {
        Intent intent = getMediaIntent(context, widget);
        context.startActivity(intent);
    }

    @NonNull
    private static Intent getMediaIntent(Context context, Widget widget) throws EditionNotFoundException, PageNotFoundException {
        // Resolving the MIME type first means an unsupported widget type fails before the intent
        // and file URI are built.
        String mediaFormat = getMediaFormat(widget.getType());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The receiving player needs read permission on the content URI produced by FileProvider;
        // without this flag it could not open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(getUriForFile(context, widget.getFilePath()), mediaFormat);
        return intent;
    }

    private static Uri getUriForFile(Context context, String filePath) throws PageNotFoundException {
        // When Utils.isDeviceVersionAboveMarshmallow() is true, the file is exposed as a content
        // URI through FileProvider under the fixed authority; otherwise the path is resolved by
        // FileHelper.getLocalFilePath and parsed directly.
        return Utils.isDeviceVersionAboveMarshmallow() ?
                FileProvider.getUriForFile(context, "com.pressmatrix.satvision.provider", new File(filePath)) :
                Uri.parse(FileHelper.getLocalFilePath(filePath));
    }

    private static String getMediaFormat(WidgetType widgetType) {
        // Only AUDIO and VIDEO map to a type, fixed as mp3 and mp4; every other WidgetType throws.
        switch (widgetType) {
            case AUDIO:
                return "audio/mp3";
            case VIDEO:
                return "video/mp4";
            default:
                throw new IllegalArgumentException("The type of the clicked widget is neither audio nor video");
        }
    }

    public static void launchImageGalleryActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, ImageGalleryActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    public static void launchImageClippingActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, ImageClippingActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    /**
     * Two overloads open ArticleActivity: this one sends a widget id for the screen to load, the
     * other sends the article text itself. Both add the language.
     */
    public static void launchArticleActivity(Context context, long widgetId, String language) {
        Intent intent = new Intent(context, ArticleActivity.class);
        intent.putExtra("widget_id", widgetId);
        intent.putExtra("intent_key_language", language);
        context.startActivity(intent);
    }

    public static void launchArticleActivity(Context context, String articleText, String language) {
        Intent intent = new Intent(context, ArticleActivity.class);
        intent.putExtra("intent_key_article_text", articleText);
        intent.putExtra("intent_key_language", language);
        context.startActivity(intent);
    }

    public static void launchWidgetActivity(Context context, long widgetId) {
        Intent intent = new Intent(context, WidgetActivity.class);
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    /**
     * Catches ActivityNotFoundException, thrown when no installed app handles the store URL, and
     * only logs it. The public launchMarketApp does not catch, so direct callers must handle it.
     */
    public static void tryLaunchMarketAppForRating(Context context) {
        try {
            launchMarketAppForRating(context);
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, ":: tryLaunchMarketAppForRating ::", e);
        }
    }

    private static void launchMarketAppForRating(Context context) {
        // Rates this app by passing its own package name to the store lookup.
        String packageName = context.getPackageName();
        launchMarketApp(context, packageName);
    }

    public static void launchMarketApp(Context context, String packageName) {
        String urlBase = Branding.isAmazonAppStore() ? AMAZON_MARKET_URL : GOOGLE_MARKET_URL;
        String marketUrl = urlBase + packageName;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        // NEW_TASK lets a non-Activity Context start the store. NO_HISTORY keeps the store screen
        // off the back stack once the user leaves it, and CLEAR_WHEN_TASK_RESET drops it when the
        // task is reset.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void sendRateEmail(Context context) {
        // ACTION_SENDTO with a mailto URI limits handlers to mail apps and presets the recipient
        // from the Branding value. It still goes through launchMailWithChooser, so without a mail
        // client only a toast appears.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", Branding.getString("review_email"), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.rate_email_subject, context.getString(R.string.app_name)));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.rate_email_body));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NO_HISTORY);
        launchMailWithChooser(context, intent);
    }

    public static void launchSettingsDialog(Context context) {
        context.startActivity(
                getDialogIntent(context, SettingsActivity.class, R.string.button_text_settings, R.string.icon_settings));
    }

    /**
     * Resolves both resource ids to strings and delegates. The icon is a string resource, not a
     * drawable id, so the header receives text for the icon.
     */
    public static Intent getDialogIntent(Context context, Class activityClass, int titleResId, int imageResId) {
        return getDialogIntent(
                context, activityClass, context.getString(titleResId), context.getString(imageResId));
    }

    public static Intent getDialogIntent(Context context, Class activityClass, String title, String image) {
        // Every dialog-style launcher in this class relies on these two extras for the target
        // screen's header; launchers needing more data add extras after this call.
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("dialog_header_title", title);
        intent.putExtra("dialog_header_icon", image);
        return intent;
    }

    public static void launchVoucherDialog(Context context) {
        context.startActivity(getDialogIntent(context, VoucherActivity.class, R.string.button_text_voucher, R.string.icon_voucher));
    }

    /**
     * Kiosk and reader launchers open the same subscription screen; only the boolean
     * "is_from_kiosk" extra differs (true here, false in launchReaderSubscriptionsDialog).
     */
    public static void launchKioskSubscriptionsDialog(Context context) {
        launchSubscriptionsDialog(context, true);
    }

    private static void launchSubscriptionsDialog(Context context, boolean isKiosk) {
        Intent intent = getDialogIntent(context, SubscriptionActivity.class, R.string.button_text_subscription, R.string.icon_subscriptions);
        intent.putExtra("is_from_kiosk", isKiosk);
        context.startActivity(intent);
    }

    public static void launchReaderSubscriptionsDialog(Context context) {
        launchSubscriptionsDialog(context, false);
    }

    public static void launchKioskSharingDialog(Context context) {
        context.startActivity(getDialogIntent(context, SharingActivity.class, R.string.button_text_social_media, R.string.icon_share_filled));
    }

    public static void launchImprintDialog(Context context) {
        context.startActivity(getDialogIntent(context, ImprintActivity.class, R.string.button_text_imprint, R.string.icon_imprint));
    }

    public static void launchSigningDialog(Context context) {
        context.startActivity(getDialogIntent(context, LoginActivity.class, R.string.button_text_login_and_register, R.string.icon_user));
    }

    public static void launchReviewDialog(Context context) {
        context.startActivity(getDialogIntent(context, ReviewActivity.class, R.string.rate_view_title, R.string.icon_purchased));
    }

    public static void launchCoverDescriptionDialog(Context context, String description) {
        Intent intent = getDialogIntent(context, CoverDescriptionActivity.class, R.string.cover_description_title, R.string.icon_info_filled);
        intent.putExtra("intent_extra_cover_description", description);
        context.startActivity(intent);
    }

    /**
     * The result returns to the given activity's onActivityResult under requestCode; only the
     * article position is passed.
     */
    public static void launchArticlesSliderActivity(Activity activity, int articlePosition, int requestCode) {
        Intent intent = new Intent(activity, ArticlesSliderActivity.class);
        intent.putExtra("intent_key_article_position", articlePosition);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launchLockScreenActivity(Context context) {
        Intent intent = new Intent(context, LockScreenActivity.class);
        // CLEAR_TOP finishes any activities above an existing lock-screen instance in its task.
        // NEW_TASK allows starting from a non-Activity Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void launchGpsSettings(final Activity activity) {
        // Opens the system location settings for result. That screen normally returns no data, so
        // callers can only use the request code to recheck location state.
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_GPS_SETTINGS);
    }
}
