/*
 * Converts between JSON and the app's model objects with Gson. Most methods deserialize a Reader
 * or String into one model type, and a few serialize a model or an in-app purchase response back
 * to JSON text. Each call builds its own Gson instance, so calls share no state. User parsing adds
 * a step on the parsed object, the articles parser uses a fixed date pattern, and the place parser
 * unwraps the first entry of a places list. Malformed JSON surfaces as an exception thrown by
 * Gson.
 */
package com.zaltafen.pmx_client.utils;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zaltafen.pmx_client.models.ArticlesChannel;
import com.zaltafen.pmx_client.models.SectionsContainer;
import com.zaltafen.pmx_client.models.ServerError;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionDownloadResponse;
import com.zaltafen.pmx_client.models.inappbilling.GoogleReceipt;
import com.zaltafen.pmx_client.models.inappbilling.RestoreReceipt;
import com.zaltafen.pmx_client.models.inappbilling.sms.SMSPurchaseResponse;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.models.profile.Place;
import com.zaltafen.pmx_client.models.profile.PlacesContainer;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.promotion.PromotionsContainer;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.models.user.User;

import java.io.Reader;
import java.util.ArrayList;

public class GsonHelper {

    private static final String LOG_TAG = GsonHelper.class.getSimpleName();

    public static final String USER = "user";

    public static Profile parseProfileFromReader(Reader reader) throws Exception {
        return new Gson().fromJson(reader, Profile.class);
    }

    public static User parseUserFromReader(Reader reader) throws Exception {
        // The parsed user goes through initSubscriptionUrlsFromJsonHalLinks before it is returned;
        // if the input is the JSON literal null, Gson returns null and this call throws.
        User user = new Gson().fromJson(reader, User.class);
        user.initSubscriptionUrlsFromJsonHalLinks();
        return user;
    }

    public static User parseUserFromReader(String jsonString) throws Exception {
        // Same as the Reader overload but reads in-memory JSON text, with the same post-parse
        // step.
        User user = new Gson().fromJson(jsonString, User.class);
        user.initSubscriptionUrlsFromJsonHalLinks();
        return user;
    }

    public static Edition parseEditionFromReader(Reader reader) throws Exception {
        return new Gson().fromJson(reader, Edition.class);
    }

    public static Edition parseEditionFromReader(String jsonString) throws Exception {
        return new Gson().fromJson(jsonString, Edition.class);
    }

    /**
     * Produces JSON text that parseCoverFromJson can read back into a Cover.
     */
    public static String parseCoverToJson(Cover cover) {
        return new Gson().toJson(cover);
    }

    public static Cover parseCoverFromJson(String jsonString) throws Exception {
        return new Gson().fromJson(jsonString, Cover.class);
    }

    public static Cover parseCoverFromReader(Reader reader) throws Exception {
        return new Gson().fromJson(reader, Cover.class);
    }

    /**
     * Pairs with parseSearchResultFromJson for a text round trip.
     */
    public static String parseSearchResultToJson(SearchResult searchResult) {
        return new Gson().toJson(searchResult);
    }

    public static SearchResult parseSearchResultFromJson(String jsonString) throws Exception {
        return new Gson().fromJson(jsonString, SearchResult.class);
    }

    public static CoversContainer parseCoversContainerFromReader(Reader reader) throws Exception {
        return new Gson().fromJson(reader, CoversContainer.class);
    }

    public static EditionDownloadResponse parseEditionDownloadResponseFromReader(Reader reader)
            throws Exception {
        return new Gson().fromJson(reader, EditionDownloadResponse.class);
    }

    /**
     * Gson serializes the billing response object from its fields by reflection.
     */
    public static String parseAmazonPurchaseResponseToJson(PurchaseResponse response) {
        return new Gson().toJson(response);
    }

    public static String parsePurchaseReceiptsToJson(ArrayList<GoogleReceipt> receipts) {
        // The list is wrapped in a RestoreReceipt before serializing, so the output is an object
        // shaped by that wrapper's fields rather than a bare JSON array.
        RestoreReceipt restoreWrapper = new RestoreReceipt(receipts);
        return new Gson().toJson(restoreWrapper);
    }

    public static GoogleReceipt parseGoogleReceiptFromJson(String receiptJson) throws Exception {
        return new Gson().fromJson(receiptJson, GoogleReceipt.class);
    }

    public static ServerError parseServerErrorFromJson(String errorJson) throws Exception {
        return new Gson().fromJson(errorJson, ServerError.class);
    }

    public static String parseAmazonPurchaseUpdatesResponseToJson(PurchaseUpdatesResponse response) {
        return new Gson().toJson(response);
    }

    public static PromotionsContainer parsePromotionsContainerFromReader(Reader reader)
            throws Exception {
        return new Gson().fromJson(reader, PromotionsContainer.class);
    }

    public static SMSPurchaseResponse parseSMSPurchaseResponeFromReader(Reader reader)
            throws Exception {
        return new Gson().fromJson(reader, SMSPurchaseResponse.class);
    }

    public static ArticlesChannel parseArticlesChannelFromJson(Reader reader) {
        ArticlesChannel channel;

        // Date fields in the channel JSON must match year-month-day, a literal T, then hours,
        // minutes, seconds and milliseconds; the pattern has no time-zone field.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                .create();

        channel = gson.fromJson(reader, ArticlesChannel.class);

        return channel;
    }

    public static SectionsContainer parseSectionsContainerFromJson(Reader reader) {
        Gson gson = new Gson();

        return gson.fromJson(reader, SectionsContainer.class);
    }

    public static PlacesContainer parsePlacesContainerFromJson(Reader reader) throws Exception {
        return new Gson().fromJson(reader, PlacesContainer.class);
    }

    public static Place parsePlaceFromJson(Reader reader) throws Exception {
        PlacesContainer placesContainer = new Gson().fromJson(reader, PlacesContainer.class);
        // If the container holds no places, an exception with a message is thrown instead of
        // returning a value.
        if (Utils.isCollectionEmpty(placesContainer.mPlaces)) {
            throw new Exception("There is no place contained in the response");
        }

        // Only the first place is returned; any further entries are ignored.
        return placesContainer.mPlaces.get(0);
    }

}
