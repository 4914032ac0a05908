/*
 * Parses the profile response and applies it in two phases: server links and feature switches
 * first, then database records. The links are merged into the ApiUrls loaded from preferences,
 * written back to preferences and pushed to ServerUrlHolder. The feature flags also go to
 * preferences, and the CDN URL and PDF flag go to the DownloadManager singleton. Categories,
 * subscription types, special interests, external links and topic settings are then saved before
 * the profile row itself. Most steps catch and log their own failure so the remaining steps still
 * run.
 */
package com.zaltafen.pmx_client.task.persistence;

import com.zaltafen.pmx_client.callables.persistence.PersistCategoriesCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistExternalLinksCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistSpecialInterestsCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistSubscriptionTypesCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.CategorySelection;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.profile.TopicSettings;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.io.Reader;
import java.util.List;

public class PersistProfileResponseTask extends BasePersistJsonResponseTask<Profile> {

    public PersistProfileResponseTask(BaseTask.TaskListener<Profile> listener) {
        super(listener);
    }

    @Override
    protected Profile parseJson(Reader responseReader) throws Exception {
        return GsonHelper.parseProfileFromReader(responseReader);
    }

    @Override
    protected void persistJson(Profile profile) {
        storeLinksInPreferences(profile);
        // Links and preferences are applied before any database write, so they take effect even if
        // persisting later fails.
        tryPersistProfile(profile);
    }

    private void storeLinksInPreferences(Profile profile) {
        // Starting from the stored ApiUrls means a link missing from this profile keeps its
        // earlier value instead of being cleared.
        ApiUrls apiUrls = PreferencesHelper.getApiUrls();
        setProfileUrls(profile, apiUrls);
        setSharedPreferences(profile, apiUrls);
        // ServerUrlHolder is updated after preferences, so the stored links remain even when it
        // throws ApiNotInitializedException, which is only logged.
        setApiUrls(apiUrls);
    }

    /**
     * Each link is set on its own, so a missing link stops only its own assignment and the rest
     * are still tried.
     */
    private void setProfileUrls(Profile profile, ApiUrls apiUrls) {
        trySetProfileIconUrl(profile, apiUrls);
        trySetVouchersUrl(profile, apiUrls);
        trySetGCMRegisterIdUrl(profile, apiUrls);
        trySetSearchUrl(profile, apiUrls);
        trySetPromotionUrl(profile, apiUrls);
        trySetCoversUrl(profile, apiUrls);
        trySetArticlesUrl(profile, apiUrls);
        trySetSectionsUrl(profile, apiUrls);
        trySetPlacesUrl(profile, apiUrls);
        trySetPlacesCheckUrl(profile, apiUrls);
    }

    /**
     * This and the nine similar methods below copy one link each; on LinkNotInJsonException the
     * field keeps the value loaded from preferences and only the message is logged.
     */
    private void trySetProfileIconUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mProfileIconUrl = profile.getIconUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetProfileIconUrl :: " + e.getMessage());
        }
    }

    private void trySetVouchersUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mVouchersUrl = profile.getVouchersUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetVouchersUrl :: " + e.getMessage());
        }
    }

    private void trySetGCMRegisterIdUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mGCMRegisterIdUrl = profile.getGCMRegisterIdUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetGCMRegisterIdUrl :: " + e.getMessage());
        }
    }

    private void trySetSearchUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mSearchUrl = profile.getSearchUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetSearchUrl :: " + e.getMessage());
        }
    }

    private void trySetPromotionUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mPromotionUrl = profile.getPromotionUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetPromotionUrl :: " + e.getMessage());
        }
    }

    private void trySetCoversUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mCoversUrl = profile.getCoversUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetCoversUrl :: " + e.getMessage());
        }
    }

    private void trySetArticlesUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mArticlesUrl = profile.getArticlesUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetArticlesUrl :: " + e.getMessage());
        }
    }

    private void trySetSectionsUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mSectionsUrl = profile.getSectionsUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetSectionsUrl :: " + e.getMessage());
        }
    }

    private void trySetPlacesUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mPlacesUrl = profile.getPlacesUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetPlacesUrl :: " + e.getMessage());
        }
    }

    private void trySetPlacesCheckUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mPlacesCheckUrl = profile.getPlacesCheckUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetPlacesCheckUrl :: " + e.getMessage());
        }
    }

    /**
     * Writes the merged links and each feature flag from the profile; none of these calls is
     * wrapped in a try block, so an exception here ends persistJson before any database step.
     */
    private void setSharedPreferences(Profile profile, ApiUrls apiUrls) {
        PreferencesHelper.setApiUrls(apiUrls);
        PreferencesHelper.setCdnUrl(profile.mCdnUrl);
        PreferencesHelper.setOnlineSearchEnabled(profile.mIsOnlineSearchEnabled);
        PreferencesHelper.setIsPdfEnabled(profile.mIsPdfEnabled);
        PreferencesHelper.setIsTTSTextWidgetEnabled(profile.mIsTTSTextWidgetEnabled);
        PreferencesHelper.setIsPdfShareViaEmailEnabled(profile.mIsPdfShareViaEmailEnabled);
        PreferencesHelper.setUseCategorizedSubscriptions(profile.mUseCategorizedSubscriptions);
        PreferencesHelper.setWidgetIconShowMode(profile.mWidgetIconShowMode);
        PreferencesHelper.setUseUncutCovers(profile.mUseUncutCovers);
        DownloadManager.getInstance().setCdnUrl(profile.mCdnUrl);
        DownloadManager.getInstance().setShouldDownloadPdf(profile.mIsPdfEnabled);
    }

    private void setApiUrls(ApiUrls apiUrls) {
        try {
            ServerUrlHolder.setApiUrls(apiUrls);
        } catch (ApiNotInitializedException e) {
            logException(e.getMessage());
        }
    }

    /**
     * An exception escaping persistProfile is logged, so it stops the remaining database steps,
     * including the profile row, but not the task.
     */
    private void tryPersistProfile(Profile profile) {
        try {
            persistProfile(profile);
        } catch (Exception e) {
            logException(":: tryPersistProfile ::", e);
        }
    }

    private void persistProfile(Profile profile) throws Exception {
        tryPersistCategories(profile);
        tryPersistSubscriptionTypes(profile);
        tryPersistSpecialInterests(profile);
        tryPersistExternalLinks(profile);
        tryPersistTopicSettings(profile);
        // The profile row is saved last, only after every earlier step has returned without
        // throwing.
        DatabaseHelper.createOrUpdateProfile(profile);
    }

    private void tryPersistCategories(Profile profile) {
        // Reading the categories is outside any try block; an exception here reaches
        // tryPersistProfile and all later steps are skipped.
        List<Category> categories = profile.getCategoriesFromJson();
        tryPersistCategories(categories);
        handlePersistCurrentCategorySelection(profile);
    }

    private void tryPersistCategories(List<Category> categories) {
        try {
            new PersistCategoriesCallable(categories).call();
        } catch (Exception e) {
            logException(":: tryPersistCategories ::", e);
        }
    }

    private void handlePersistCurrentCategorySelection(Profile profile) {
        String coversUrl = getCoversUrl(profile);
        // A stored id of 0 means no current selection; only then is a new selection created from
        // the covers link and its id stored, so an existing selection is never replaced.
        if (PreferencesHelper.getCurrentCategorySelectionId() == 0) {
            CategorySelection categorySelection = CategorySelection.create(coversUrl);
            DatabaseHelper.createOrUpdateCategorySelection(categorySelection);
            PreferencesHelper.setCurrentCategorySelectionId(categorySelection.getId());
        }
    }

    private String getCoversUrl(Profile profile) {
        String coversUrl;
        try {
            coversUrl = profile.getCoversUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: getCoversUrl ::", e);
            // With no covers link, a new selection is created from an empty URL.
            coversUrl = "";
        }
        return coversUrl;
    }

    /**
     * These three methods each read a list from the JSON and save it; any exception, including one
     * from reading the JSON, is logged by message and the next step runs.
     */
    private void tryPersistSubscriptionTypes(Profile profile) {
        try {
            new PersistSubscriptionTypesCallable(profile.getSubscriptionTypesFromJson()).call();
        } catch (Exception e) {
            logException(":: tryPersistSubscriptionTypes :: " + e.getMessage());
        }
    }

    private void tryPersistSpecialInterests(Profile profile) {
        try {
            new PersistSpecialInterestsCallable(profile.getSpecialInterestsFromJson()).call();
        } catch (Exception e) {
            logException(":: tryPersistSpecialInterests :: " + e.getMessage());
        }
    }

    private void tryPersistExternalLinks(Profile profile) {
        try {
            new PersistExternalLinksCallable(profile.getExternalLinksFromJson()).call();
        } catch (Exception e) {
            logException(":: tryPersistExternalLinks :: " + e.getMessage());
        }
    }

    private void tryPersistTopicSettings(Profile profile) {
        try {
            persistTopicSettings(profile);
        } catch (DataNotInJsonException e) {
            logException(":: tryPersistTopicSettings :: " + e.getMessage());
        }
    }

    private void persistTopicSettings(Profile profile) throws DataNotInJsonException {
        TopicSettings topicSettings = profile.getTopicSettings();
        // The per-page setting is saved before the topic settings object that supplies it.
        DatabaseHelper.createOrUpdateTopicsPerPageSetting(topicSettings.getTopicsPerPageSetting());
        DatabaseHelper.createOrUpdateTopicSettings(topicSettings);
    }
}
