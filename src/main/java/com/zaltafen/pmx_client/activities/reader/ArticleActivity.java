/*
 * Shows an article's HTML in a WebView, with adjustable font size and optional text-to-speech.
 * initViews first builds mHtmlContent by putting the article text, taken from mWidget or else the
 * intent extra, into a branded CSS template. loadWidgetContent and the font buttons then fill in
 * the font size and reload the page. When speech is enabled in preferences, a voice-data check
 * returns through onActivityResult, creates the engine and reveals the speak button. onPause
 * releases the engine and onResume rebuilds it. Play and finish events for widget articles are
 * logged to Flurry at most once each after an asynchronous edition lookup.
 */
package com.zaltafen.pmx_client.activities.reader;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.annotation.StringRes;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.views.IconView;

import java.util.HashMap;
import java.util.Locale;

public class ArticleActivity extends BaseWebViewWidgetActivity {

    public static final String LOG_TAG = ArticleActivity.class.getSimpleName();
    public static final String INTENT_KEY_ARTICLE_TEXT = "intent_key_article_text";
    public static final String INTENT_KEY_LANGUAGE = "intent_key_language";

    /**
     * Matched in onActivityResult to recognise the voice-data check result.
     */
    private static final int REQUEST_CODE_CHECK_TEXT_TO_SPEECH = 1000;

    /**
     * Tokens inside the html_css_template string; content is replaced once, font size on every
     * render.
     */
    private static final String CONTENT_PLACEHOLDER = "%CONTENT%";
    private static final String FONT_SIZE_PLACEHOLDER = "%FONTSIZE%";

    private IconView mTextToSpeechButton;
    private TextToSpeech mTextToSpeech;
    /**
     * Set only after the async edition lookup succeeds; this stops later taps from logging the
     * play event again.
     */
    private boolean mIsTTSPlayTracked;
    private boolean mIsTTSFinishedTracked;
    /**
     * True when the user stopped playback, so the completion listener skips the finished event.
     */
    private boolean mIsStopTTSTapped;

    /**
     * Pixel font size; the buttons step it by one and keep it between 11 and 35.
     */
    private int mFontSize;

    /**
     * Template with the article inserted but the font placeholder still unresolved, so it can be
     * re-rendered at any size.
     */
    private String mHtmlContent;
    /**
     * Rendered copy actually loaded into the WebView.
     */
    private String mTmpHtmlContent;

    @Override
    protected void initViews() throws Exception {
        // Order matters: the template must be built before any render, and getArticleText throws
        // when no text exists, which ends initViews early.
        super.initViews();
        enableSelectableWebView();
        initTextToSpeechButton();
        initCssHtml();
        initFontSize();
        checkTextToSpeechIfNeeded();
    }

    private void enableSelectableWebView() {
        // With selection disabled, the long-click listener returns true to consume the event, so
        // the WebView never starts text selection.
        if (!Branding.getBoolean("reader_selectable_text_mode_enabled")) {
            mWebView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }
    }

    private void initTextToSpeechButton() {
        mTextToSpeechButton = (IconView) findViewById(R.id.activity_article_text_to_speech_button);
    }

    private void initCssHtml() throws Exception {
        String cssHtml = Branding.getString("html_css_template");
        // For a template "<p style='font-size:%FONTSIZE%'>%CONTENT%</p>", only %CONTENT% is
        // replaced here; %FONTSIZE% is filled later in changeAndSaveFontSize.
        mHtmlContent = cssHtml.replace(CONTENT_PLACEHOLDER, getArticleText());
    }

    private String getArticleText() throws Exception {
        // Widget content wins; the intent extra is used only when no widget is loaded.
        return mWidget == null ? getArticleTextFromIntent() : mWidget.mContent;
    }

    private String getArticleTextFromIntent() throws Exception {
        String articleText = getIntent().getStringExtra(INTENT_KEY_ARTICLE_TEXT);
        // Null and empty extras both count as missing and raise an exception.
        if (TextUtils.isEmpty(articleText)) {
            throw new Exception("The article text was empty");
        }
        return articleText;
    }

    private void initFontSize() {
        mFontSize = PreferencesHelper.getTextModeFontSize();
        // A stored 0 means no size was saved yet, so the branded default is used and persisted.
        if (mFontSize == 0) {
            mFontSize = Branding.getInteger("text_mode_font_size");
            PreferencesHelper.setTextModeFontSize(mFontSize);
        }
    }

    private void checkTextToSpeechIfNeeded() {
        if (PreferencesHelper.isTextToSpeechEnabled()) {
            checkTextToSpeech();
        }
    }

    private void checkTextToSpeech() {
        Intent checkIntent = new Intent();
        // The result arrives in onActivityResult under REQUEST_CODE_CHECK_TEXT_TO_SPEECH.
        checkIntent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
        startActivityForResult(checkIntent, REQUEST_CODE_CHECK_TEXT_TO_SPEECH);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_article;
    }

    @Override
    public int getWebViewResId() {
        return R.id.activity_article_webview;
    }

    @Override
    protected void loadWidgetContent() {
        changeAndSaveFontSize();
        // Null base URL: the HTML is rendered without a base, from the in-memory string.
        mWebView.loadDataWithBaseURL(null, mTmpHtmlContent, "text/html", "utf-8", null);
    }

    public void onClickIncreaseText(View view) {
        // At 34 a tap gives 35 and re-renders; later taps at 35 do nothing.
        if (mFontSize < 35) {
            mFontSize++;
            changeAndSaveFontSize();
            mWebView.loadDataWithBaseURL(null, mTmpHtmlContent, "text/html", "utf-8", null);
        }
    }

    public void onClickDecreaseText(View view) {
        if (mFontSize > 11) {
            mFontSize--;
            changeAndSaveFontSize();
            mWebView.loadDataWithBaseURL(null, mTmpHtmlContent, "text/html", "utf-8", null);
        }
    }

    private void changeAndSaveFontSize() {
        // If the template was never built, nothing is saved and the last rendered copy is reloaded
        // unchanged.
        if (!TextUtils.isEmpty(mHtmlContent)) {
            PreferencesHelper.setTextModeFontSize(mFontSize);
            // A size of 16 turns every %FONTSIZE% into "16px".
            mTmpHtmlContent = mHtmlContent.replace(FONT_SIZE_PLACEHOLDER, mFontSize + "px");
        }
    }

    public void onClickTextToSpeech(View view) {
        // The engine is null before onInit setup and after onPause shutdown, so taps then are
        // ignored.
        if (mTextToSpeech != null) {
            toggleTextToSpeech();
        }
    }

    private void toggleTextToSpeech() {
        // Playback state is read from the button's glyph rather than from a separate flag.
        if (isTextToSpeechActive()) {
            setTextToSpeechButtonIcon(R.string.icon_text_to_speech);
            mTextToSpeech.stop();
            mIsStopTTSTapped = true;
        } else {
            setTextToSpeechButtonIcon(R.string.icon_close_circle);
            speakWidgetContent();
            logFlurryTTSTextWidgetPlayEventAsyncIfNeeded();
            mIsStopTTSTapped = false;
        }
    }

    private boolean isTextToSpeechActive() {
        // Active means the button currently shows the close-circle icon that toggleTextToSpeech
        // sets when speech starts.
        return TextUtils.equals(mTextToSpeechButton.getText().toString(), getString(R.string.icon_close_circle));
    }

    private void setTextToSpeechButtonIcon(@StringRes final int iconResId) {
        // Posted to the UI thread because the speech completion listener, which also calls this,
        // need not run on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextToSpeechButton.setIcon(iconResId);
            }
        });
    }

    private void speakWidgetContent() {
        HashMap<String, String> map = new HashMap<>();
        // The utterance id is "tts_article" for intent text or "tts_" plus the widget id; the
        // completion listener does not read it.
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "tts_" + (mWidget == null ? "article" : mWidget.mId));
        String content = mWidget == null ? getIntent().getStringExtra(INTENT_KEY_ARTICLE_TEXT) : mWidget.mContent;
        // Html.fromHtml strips markup so tags are not spoken, and QUEUE_FLUSH drops any speech
        // still queued.
        mTextToSpeech.speak(Html.fromHtml(content).toString(),
                TextToSpeech.QUEUE_FLUSH, map);
    }

    private void logFlurryTTSTextWidgetPlayEventAsyncIfNeeded() {
        // Only widget-backed articles are logged, and only until the first successful log.
        if (mWidget != null && !mIsTTSPlayTracked) {
            logFlurryTTSTextWidgetPlayEventAsync();
        }
    }

    private void logFlurryTTSTextWidgetPlayEventAsync() {
        // The edition is loaded asynchronously, and the event is logged with it and the widget id
        // in the callback.
        AsyncDatabaseHelper.getEdition(mWidget.getEditionId(), new AutomaticInvokerTaskListener<Edition>() {
            @Override
            public void onTaskFinished(Edition edition) {
                FlurryHelper.logTTSTextWidgetPlayEvent(edition, mWidget.mId);
                mIsTTSPlayTracked = true;
            }
        });
    }

    @Override
    protected void handleError(Exception ex) {
        // Any load error from the base class is replaced by a fallback to the intent text, and
        // only that fallback's own failure reaches the base handler.
        tryDisplayArticleTextIfAvailable();
    }

    private void tryDisplayArticleTextIfAvailable() {
        try {
            displayArticleTextIfAvailable();
        } catch (Exception e) {
            super.handleError(e);
        }
    }

    private void displayArticleTextIfAvailable() throws Exception {
        // Re-running initViews rebuilds the template from the extra before rendering; without the
        // extra the screen simply closes.
        if (getIntent().hasExtra(INTENT_KEY_ARTICLE_TEXT)) {
            initViews();
            loadWidgetContent();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The engine is released on every pause, and the icon is reset so the button does not show
        // a stale stop state.
        shutDownTextToSpeechIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The button becomes visible only after an engine's onInit has run, so resume recreates
        // the engine only where speech was set up before.
        if (mTextToSpeech == null && mTextToSpeechButton != null
                && mTextToSpeechButton.getVisibility() == View.VISIBLE) {
            initTextToSpeech();
        }
    }

    private void shutDownTextToSpeechIfNeeded() {
        if (mTextToSpeech != null) {
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
            setTextToSpeechButtonIcon(R.string.icon_text_to_speech);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHECK_TEXT_TO_SPEECH) {
            // A passing check creates the engine; any other result opens the system installer for
            // voice data.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                initTextToSpeech();
            } else {
                sendTextToSpeechInstallIntent();
            }
        }
    }

    private void initTextToSpeech() {
        mTextToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Setup happens in the engine's init callback, because language and listener calls
                // need an initialised engine.
                setLanguageToTextToSpeech();
                showTextToSpeechButton();
                setTextToSpeechCompletionListener();
            }

        });
    }

    private void setLanguageToTextToSpeech() {
        String language = getIntent().getStringExtra(INTENT_KEY_LANGUAGE);
        Locale locale;
        if (TextUtils.isEmpty(language)) {
            // No language extra defaults to English; a code like "de" becomes a language-only
            // Locale.
            locale = Locale.ENGLISH;
        } else {
            locale = new Locale(language);
        }

        // Any answer other than exactly LANG_AVAILABLE falls back to English.
        if (mTextToSpeech.isLanguageAvailable(locale) != TextToSpeech.LANG_AVAILABLE) {
            locale = Locale.ENGLISH;
        }

        mTextToSpeech.setLanguage(locale);
    }

    private void setTextToSpeechCompletionListener() {
        // On completion the icon returns to the speak glyph and the finished event may be logged.
        mTextToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
            @Override
            public void onUtteranceCompleted(String utteranceId) {
                setTextToSpeechButtonIcon(R.string.icon_text_to_speech);
                logFlurryTTSTextWidgetFinishedEventAsyncIfNeeded();
            }
        });
    }

    private void logFlurryTTSTextWidgetFinishedEventAsyncIfNeeded() {
        // The finished event is logged once, only for widget articles, and not when the user
        // stopped playback.
        if (mWidget != null && !mIsTTSFinishedTracked && !mIsStopTTSTapped) {
            logFlurryTTSTextWidgetFinishedEventAsync();
        }
    }

    private void logFlurryTTSTextWidgetFinishedEventAsync() {
        // As with the play event, the flag is set only after the edition lookup returns.
        AsyncDatabaseHelper.getEdition(mWidget.getEditionId(), new AutomaticInvokerTaskListener<Edition>() {
            @Override
            public void onTaskFinished(Edition edition) {
                FlurryHelper.logTTSTextWidgetFinishedEvent(edition, mWidget.mId);
                mIsTTSFinishedTracked = true;
            }
        });
    }

    private void showTextToSpeechButton() {
        mTextToSpeechButton.setVisibility(View.VISIBLE);
    }

    private void sendTextToSpeechInstallIntent() {
        Intent installIntent = new Intent();
        // No result is awaited here, so speech stays unavailable until the check runs again on a
        // later initViews.
        installIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
        startActivity(installIntent);
    }

}
