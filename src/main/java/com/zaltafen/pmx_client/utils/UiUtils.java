/*
 * Static helpers for views, shared across screens. They show and hide the soft keyboard, bold a
 * search phrase inside a snippet cut from the article around that phrase, set margins and
 * positions in RelativeLayouts, and apply screen orientation from Branding flags. They also
 * configure WebViews, run one-shot layout callbacks, tint drawables, recycle bitmaps, and restyle
 * DatePicker dividers through reflection. Other helpers check the top of the fragment back stack,
 * fetch an edition price in the background, and color the system bars from the toolbar color. None
 * of the methods keep state between calls.
 */
package com.zaltafen.pmx_client.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.FilterOverlayFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.listener.LayoutPreparedListener;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.inappbilling.InAppBillingHelper;
import com.zaltafen.pmx_client.utils.reader.WidgetWebChromeClient;
import com.zaltafen.pmx_client.utils.reader.WidgetWebViewClient;

import java.lang.reflect.Field;

public class UiUtils {

    private static final String BOLD_START_TAG = "<b>";
    private static final String BOLD_END_TAG = "</b>";
    private static final String WEBVIEW_CACHE_DATABASE = "webview_cache_database";
    private static final String LOG_TAG = UiUtils.class.getSimpleName();

    public static void showKeyBoard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void dismissKeyboard(Context context, EditText editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void dismissKeyboard(Activity activity) {
        // Hides the keyboard by setting the window's soft-input mode rather than through a
        // specific EditText, so no window token is needed.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public static void prepareTextViewForSearchResult(SearchResult searchResult, TextView textView, int resultCharCount) {
        String preparedText = getPreparedArticleText(searchResult, resultCharCount);
        // The text is set plain first, because setTextBold reads the snippet back from the view to
        // find the phrase.
        textView.setText(preparedText);

        UiUtils.setTextBold(textView, searchResult.mSearchPhrase);
    }

    public static void setTextBold(TextView textView, String boldText) {
        CharSequence chars = textView.getText();

        if (TextUtils.isEmpty(chars)) {
            return;
        }

        String text = chars.toString();
        // The search ignores case, but the bold part is cut from the original text, so its case is
        // kept. If the phrase is absent, indexOf gives -1 and the text stays plain.
        int startCharAt = text.toLowerCase().indexOf(boldText.toLowerCase());
        int endCharAt = startCharAt + boldText.length();

        if (startCharAt > 0 && endCharAt > 0) {
            String prefixString = text.substring(0, startCharAt);
            String suffixString = text.substring(endCharAt, text.length());
            String boldString = text.substring(startCharAt, endCharAt);

            // The prefix and suffix go into Html.fromHtml unescaped, so any markup characters in
            // them are read as HTML too.
            String htmlText = prefixString + BOLD_START_TAG + boldString + BOLD_END_TAG + suffixString;
            Spanned spanned = Html.fromHtml(htmlText);
            textView.setText(spanned);
        }
    }

    private static String getPreparedArticleText(SearchResult searchResult, int resultCharCount) {
        return getPreparedArticleText(searchResult.mArticleText, searchResult.mSearchPhrase, resultCharCount);
    }

    public static String getPreparedArticleText(String articleText, String searchPhrase, int resultCharCount) {
        // Example: a 100-character article, the phrase at index 40 and resultCharCount 10 give
        // substring(30, 50) wrapped in ellipses. The end is measured from the phrase's start, so a
        // phrase longer than resultCharCount is cut off. If the phrase is missing, pos is -1 and
        // the snippet is taken from the beginning.
        int pos = articleText.toLowerCase().indexOf(searchPhrase.toLowerCase());
        int start = Math.max(0, pos - resultCharCount);
        int end = Math.min(pos + resultCharCount, articleText.length());

        String result = articleText.substring(start, end);

        return "..." + result + "...";
    }

    public static void setTextBold(TextView textView) {
        CharSequence text = textView.getText();

        if (TextUtils.isEmpty(text)) {
            return;
        }

        String htmlText = BOLD_START_TAG + text + BOLD_END_TAG;
        Spanned spanned = Html.fromHtml(htmlText);
        textView.setText(spanned);
    }

    public static void setPosition(View view, int x, int y) {
        // Copies the current params into new RelativeLayout params and sets left and top margins
        // to x and y, with right and bottom set to 0. This places the view at an absolute offset
        // in its RelativeLayout parent.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(view.getLayoutParams());
        layoutParams.setMargins(x, y, 0, 0);

        view.setLayoutParams(layoutParams);
    }

    public static void setTopMargin(View v, int x) {
        // The cast requires the view's params to be RelativeLayout.LayoutParams, otherwise a
        // ClassCastException is thrown. The field is changed on the existing object and
        // setLayoutParams is not called.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        params.topMargin = x;
    }

    public static void setLeftMargin(View v, int x) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        params.leftMargin = x;
    }

    public static void setRightMargin(View v, int x) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        params.rightMargin = x;
    }

    public static void applyReaderScreenOrientation(Activity activity) {
        boolean isReaderLandscapeEnabled = Branding.getBoolean("reader_orientation_landscape_enabled");
        boolean isReaderPortraitEnabled = Branding.getBoolean("reader_orientation_portrait_enabled");

        boolean isAppLandscapeEnabled = Branding.getBoolean("app_orientation_landscape_enabled");
        boolean isAppPortraitEnabled = Branding.getBoolean("app_orientation_portrait_enabled");

        boolean isReaderLandscapeOnly = (isReaderLandscapeEnabled && !isReaderPortraitEnabled);
        boolean isReaderPortraitOnly = (!isReaderLandscapeEnabled && isReaderPortraitEnabled);

        boolean isAppLandscapeOnly = (isAppLandscapeEnabled && !isAppPortraitEnabled);
        boolean isAppPortraitOnly = (!isAppLandscapeEnabled && isAppPortraitEnabled);

        // Landscape is checked first, so if the reader is landscape-only and the app is
        // portrait-only, landscape wins. If a pair of flags is both on or both off, that pair adds
        // no restriction, and when neither pair restricts, the orientation is left as it is.
        if (isReaderLandscapeOnly || isAppLandscapeOnly) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (isReaderPortraitOnly || isAppPortraitOnly) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public static void applyAppScreenOrientation(Activity activity) {
        boolean isAppLandscapeEnabled = Branding.getBoolean("app_orientation_landscape_enabled");
        boolean isAppPortraitEnabled = Branding.getBoolean("app_orientation_portrait_enabled");

        boolean isAppLandscapeOnly = (isAppLandscapeEnabled && !isAppPortraitEnabled);
        boolean isAppPortraitOnly = (!isAppLandscapeEnabled && isAppPortraitEnabled);

        // Same rule as the reader variant but using only the app flags: both enabled or both
        // disabled leaves the orientation untouched.
        if (isAppLandscapeOnly) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (isAppPortraitOnly) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public static void setBackgroundAlpha(View view, int rgbAlpha) {
        if (view != null) {
            Drawable background = view.getBackground();
            if (background != null) {
                // The alpha is in the range 0 to 255 and changes the background drawable itself.
                // Views whose backgrounds share drawable state may be affected too.
                background.setAlpha(rgbAlpha);
            }
        }
    }

    public static void initWebView(WebView webView) {
        Context context = webView.getContext();
        // Without a context nothing is configured, not even the clients.
        if (context != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            // Creates or reuses a private app directory that the WebView uses as its database
            // path.
            String databasePath = context.getDir(WEBVIEW_CACHE_DATABASE, Context.MODE_PRIVATE).getPath();
            webSettings.setDatabasePath(databasePath);

            // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);

            webSettings.setSupportZoom(true);
            // Together with overview mode, a wide page is first shown zoomed out to fit the screen
            // width.
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Mixed-content mode exists only from API 21, and the file-URL access setting
                // below only from API 16, which is why both have version checks.
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webSettings.setAllowUniversalAccessFromFileURLs(false);
            }

            webView.setWebChromeClient(new WidgetWebChromeClient(context));
            webView.setWebViewClient(new WidgetWebViewClient());
        }
    }

    public static void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    public static void waitForLayoutPrepared(final View view, final LayoutPreparedListener listener) {
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver != null) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener runs before it is removed, so the callback fires once on the
                    // first global layout and never again.
                    invokeLayoutListener();
                    removeGlobalOnLayoutListenerIfNeeded();
                }

                private void invokeLayoutListener() {
                    if (listener != null) {
                        listener.onLayoutPrepared(view);
                    }
                }

                @SuppressWarnings("deprecation")
                private void removeGlobalOnLayoutListenerIfNeeded() {
                    // The observer is fetched again because the one captured at registration may
                    // no longer be alive; removing from a dead observer would throw.
                    ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();

                    if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                        viewTreeObserver.removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    public static void setColor(View view, int color) {
        Drawable background = view.getBackground();
        if (background != null) {
            // MULTIPLY multiplies each channel by the color, so white parts take on the color and
            // black parts stay black.
            background.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        }
    }

    public static void setColor(Drawable drawable, int color) {
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }

    public static void setCheckBoxColor(CheckBox checkBox, int buttonDrawableId, int color) {
        // The drawable is tinted before it is set as the checkbox's button.
        Drawable drawable = checkBox.getResources().getDrawable(buttonDrawableId);
        setColor(drawable, color);

        checkBox.setButtonDrawable(drawable);
    }

    public static void recycleBitmap(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof TransitionDrawable) {
            // Only layer 1 of a transition, the target image, is recycled. That layer must be a
            // BitmapDrawable or the cast fails.
            recycleBitmap((BitmapDrawable) ((TransitionDrawable) imageView.getDrawable()).getDrawable(1));
        } else if (drawable instanceof BitmapDrawable) {
            recycleBitmap((BitmapDrawable) drawable);
        }
    }

    public static void recycleBitmap(BitmapDrawable bitmapDrawable) {
        if (bitmapDrawable != null) {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null) {
                // After recycle the bitmap cannot be drawn again, so the ImageView must not
                // display this drawable anymore.
                bitmap.recycle();
            }
        }
    }

    public static void trySetDatePickerDividerColor(DatePicker datePicker, int colorId) {
        try {
            setDatePickerDividerColor(datePicker, colorId);
        } catch (Exception e) {
            // Every reflection failure is caught and logged here, so the picker keeps its default
            // dividers instead of crashing.
            Log.e(LOG_TAG, ":: trySetDatePickerDividerColor ::", e);
        }
    }

    private static void setDatePickerDividerColor(DatePicker datePicker, int colorId) throws IllegalAccessException {
        // The split is at API 19: above it the spinners are read from the picker's mDelegate
        // field, otherwise directly from the picker.
        if (Build.VERSION.SDK_INT > 19) {
            setDatePickerDividerColorForApiAbove21(datePicker, colorId);
        } else {
            setDatePickerDividerColorForApiBelow21(datePicker, colorId);
        }
    }

    private static void setDatePickerDividerColorForApiAbove21(DatePicker datePicker, int colorId) throws IllegalAccessException {
        Field[] datePickerFields = DatePicker.class.getDeclaredFields();
        for (Field datePickerField : datePickerFields) {
            // The delegate object is handed to the same spinner lookup, which reads its own
            // declared fields by name.
            if (datePickerField.getName().equals("mDelegate")) {
                datePickerField.setAccessible(true);
                Object delegate = datePickerField.get(datePicker);
                setDatePickerDividerColorForApiBelow21(delegate, colorId);
            }
        }
    }

    private static void setDatePickerDividerColorForApiBelow21(Object datePicker, int colorId) throws IllegalAccessException {
        Field[] datePickerFields = datePicker.getClass().getDeclaredFields();
        for (Field datePickerField : datePickerFields) {
            // Each of the year, month and day spinner fields is cast to NumberPicker and restyled.
            // Fields that are not found are simply skipped.
            if (datePickerField.getName().equals("mYearSpinner")
                    || datePickerField.getName().equals("mMonthSpinner")
                    || datePickerField.getName().equals("mDaySpinner")) {
                datePickerField.setAccessible(true);
                Object dayPicker = datePickerField.get(datePicker);
                setNumberPickerDividerColor((NumberPicker) dayPicker, colorId);
            }
        }
    }

    /**
     * @param numberPicker NumberPicker whose divider will be styled.
     * @param colorId      Color's id code.
     * @throws IllegalAccessException Exception while setting divider color accordingly.
     */
    private static void setNumberPickerDividerColor(NumberPicker numberPicker, int colorId) throws IllegalAccessException {
        // Divider changing:

        // 1. Get number picker
        NumberPicker picker = numberPicker;
        // 2. Getting number picker class
        Class<?> numberPickerClass = picker.getClass();
        // 3. Getting a field class (NumberPicker)
        Class<?> fieldClass = numberPickerClass;
        // 4. Getting all fields
        Field[] fields = fieldClass.getDeclaredFields();
        // 5. Getting the 'selection divider' (This is a drawable that is used as divider)
        for (Field pf : fields) {
            // 6. Finding right names
            if (pf.getName().equals("mSelectionDivider")) {
                // 7. Making them accessible
                pf.setAccessible(true);
                // 8. Setting your custom drawable
                pf.set(picker, new ColorDrawable(numberPicker.getContext().getResources().getColor(colorId)));
                // 9. Breaking, there is just 'mSelectionDivider' field
                break;
            }
        }
    }

    public static void tryRemoveDayScroller(DatePicker datePicker) {
        try {
            // Finds the framework's "day" view by its resource name. If it is missing, the
            // resulting exception is only logged and the picker is left unchanged.
            datePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryRemoveDayScroller ::", e);
        }
    }

    public static boolean isFilterOverlayFragmentVisible(FragmentManager fragmentManager) {
        if (fragmentManager != null) {
            int backStackEntryCount = fragmentManager.getBackStackEntryCount();

            // Only the topmost back stack entry counts. The method returns true only when that
            // entry was named with FilterOverlayFragment's full class name, and false for a null
            // manager or an empty stack.
            if (backStackEntryCount > 0) {
                FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1);
                return TextUtils.equals(backStackEntry.getName(), FilterOverlayFragment.class.getName());
            }
        }

        return false;
    }

    /**
     * Get the x, y location of a View on the screen, in pixels.
     */
    public static int[] getLocationOnScreen(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return location;
    }

    public static void getPurchaseEditionButtonTextAsync(final String editionProductId, AutomaticInvokerTaskListener<String> listener) {
        AutomaticInvokerTask<String> automaticInvokerTask = new AutomaticInvokerTask<String>(listener) {
            @Override
            protected String doInBackground() throws Exception {
                // Runs inside the task's doInBackground, and the returned price string is passed
                // to the listener given to the task.
                return InAppBillingHelper.getInstance().getEditionPrice(editionProductId);
            }
        };

        Utils.executeBackgroundTask(automaticInvokerTask);
    }

    public static int getDialogScreenWidth(Context context) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Example: a screen 1080 pixels wide gives 972 in portrait (90%), and one 1920 pixels wide
        // gives 1152 in landscape (60%).
        return Utils.isDeviceInPortrait() ? (int) (screenWidth * 0.9) : (int) (screenWidth * 0.6);
    }

    public static void setStatusAndNavigationBarColorIfAboveKitkat(Activity activity) {
        int statusBarColor = ContextCompat.getColor(activity, R.color.kiosk_toolbar_background);
        // The bars get the toolbar color darkened by 0.1 of HSV value, for example value 0.8
        // becomes 0.7.
        setStatusAndNavigationBarColorIfAboveKitkat(activity, changeBrightnessOfColor(statusBarColor, -.1f));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusAndNavigationBarColorIfAboveKitkat(Activity activity, @ColorInt int color) {
        Window window = activity.getWindow();
        // The version check goes through Utils.isDeviceVersionAboveKitkat, and the window must not
        // be null.
        if (window != null && Utils.isDeviceVersionAboveKitkat()) {
            window.setStatusBarColor(color);
            // A light color on the navigation bar is replaced by black, while a dark color is used
            // as it is.
            window.setNavigationBarColor(isColorLight(color) ? Color.BLACK : color);
        }
    }

    public static boolean isColorLight(@ColorInt int color) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        // Index 2 of the HSL array is lightness from 0 to 1. White at 1.0 counts as light, and mid
        // grey at 0.5 does not.
        return hsl[2] > 0.5f;
    }

    public static void setLightStatusBarIfNeeded(Activity activity) {
        int statusBarColor = ContextCompat.getColor(activity, R.color.kiosk_toolbar_background);
        boolean isColorLight = UiUtils.isColorLight(statusBarColor);

        if (isColorLight) {
            // Only light toolbar colors change anything; with a dark toolbar color the status bar
            // flags are left alone.
            setLightStatusBar(activity);
        }
    }

    /**
     * If you have a white (or a very light-colored) status bar, you will recognize a lack of contrast between the status bar icons and the status bar background.
     * To prevent this, simply add the SYSTEM_UI_FLAG_LIGHT_STATUS_BAR flag to mSystemUiVisibility to declare that the status bar background is light,
     * and therefor the icons need to be dark in order to stand out properly.
     * Below API 23 the status bar background is set to black instead.
     */
    public static void setLightStatusBar(@NonNull Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View view = activity.getWindow().getDecorView();
            int flags = view.getSystemUiVisibility();
            // OR-ing keeps any visibility flags already set on the decor view.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            view.setSystemUiVisibility(flags);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(Color.BLACK);
        }
    }

    private static int changeBrightnessOfColor(@ColorInt int color, @FloatRange(from = -1.0, to = 1.0) float percentage) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        float[] hsv = new float[3];
        // Alpha is not carried into HSV, so the result from HSVToColor is fully opaque.
        Color.RGBToHSV(red, green, blue, hsv);
        hsv[2] += percentage;
        return Color.HSVToColor(hsv);
    }

    public static int changeAlphaOfColor(@ColorInt int color, @FloatRange(from = 0.0, to = 1.0) float percentage) {
        // The fraction is truncated, for example 0.5 gives alpha 127, and the RGB channels are
        // kept unchanged.
        return Color.argb((int) (percentage * 255), Color.red(color), Color.green(color), Color.blue(color));
    }
}
