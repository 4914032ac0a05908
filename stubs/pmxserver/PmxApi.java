/*
 * Replacement for the PMX delivery server (part of pmxserver, see PmxServer): its endpoints. Every
 * answer is computed from the request (Authorization "Token ...", X-PreviewApp, X-Location,
 * If-None-Match, query and body as AbsRequest / PostRequest / GetRequest send them) and from the
 * data folder and the accounts kept in memory. The JSON has the names the app's Gson models read
 * (@SerializedName in models/**, HAL links in models/hal).
 */
package pmxserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The endpoints of the PMX server replacement. */
final class PmxApi {

    static final String PREFIX = "/pmx.com";
    static final String API = PREFIX + "/api/v1";
    static final String PING_PATH = PREFIX + "/f6wn873p6jnt0o1rresgpdwzaxxx1ayzlialj3nwx2a0ca/pings";
    static final String CRASH_PATH = PREFIX + "/a74eb35bd6d1bec0274100022e4226ba409c41f033ad39/crashes";
    static final String FILES = PREFIX + "/files/";
    static final String PAGES = PREFIX + "/pages/";
    static final String CDN = PREFIX + "/cdn/images";

    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final int TEXT_WIDGET_X = 30;
    private static final int TEXT_WIDGET_Y = 90;
    private static final int TEXT_WIDGET_WIDTH = 535;
    private static final int TEXT_WIDGET_HEIGHT = 300;
    private static final int CONTROL_SIZE = 32;
    private static final double EARTH_RADIUS_METRES = 6371000.0;

    private static final Pattern COVER = Pattern.compile("editions/(\\d+)\\.json");
    private static final Pattern DOWNLOAD = Pattern.compile("editions/(\\d+)/download\\.json");
    /**
     * Groups: edition id, variant, version, signature. A version with characters other than
     * letters, digits and dots never matches, so its db link answers 404.
     */
    private static final Pattern EDITION_DB = Pattern.compile("editions/(\\d+)/db/(full|preview)-([A-Za-z0-9.]+)-([0-9a-f]+)\\.json");
    private static final Pattern TRACKING = Pattern.compile("promotions/(\\d+)/tracking");
    private static final Pattern ARTICLE_PAGE = Pattern.compile("articles/([A-Za-z0-9_.-]+)\\.html");
    private static final Pattern SUBSCRIPTION = Pattern.compile("account/subscriptions/(\\d+)(/cancellation)?");
    private static final Pattern SMS_PURCHASE = Pattern.compile("account/vodafone_purchases/(\\d+)");
    private static final long SMS_SHORT_NUMBER = 80888;
    /**
     * Groups: edition id, signature, file name. The name may hold slashes.
     */
    private static final Pattern EDITION_FILE = Pattern.compile("e/(\\d+)/([0-9a-f]+)/(.+)");
    private static final Pattern COVER_FILE = Pattern.compile("covers/(\\d+)(_uncut)?\\.jpg");

    private final PmxData mData;
    private final PmxAccounts mAccounts;
    private final PmxMedia mMedia;
    private final int mPort;
    /**
     * Filled once per instance, so every signed db and file link changes when the server starts
     * again. Links from an earlier run answer 404.
     */
    private final byte[] mSecret = new byte[32];
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * These counters are kept in memory only. Promotion taps, article reads, pings and crash
     * reports change only inside synchronized methods; mSmsPurchaseUsers is locked on itself.
     */
    private final Map<Long, Integer> mPromotionTaps = new HashMap<>();
    private final Map<String, Integer> mArticleReads = new HashMap<>();
    private final Map<Long, Long> mSmsPurchaseUsers = new HashMap<>();
    private int mPings;
    private int mCrashReports;

    /** Thrown for a request the server cannot read. */
    private static final class BadRequestException extends Exception {
        private static final long serialVersionUID = 1L;

        BadRequestException(String message) {
            super(message);
        }
    }

    /** What every handler needs to know about the request. */
    private final class Call {
        final PmxHttp.Request mRequest;
        final String mOrigin;
        final String mApi;
        final PmxAccounts.User mUser;
        final boolean mIsPreviewApp;
        /**
         * Taken once, so every entitlement and "active" check in one request uses the same
         * instant.
         */
        final long mNow = System.currentTimeMillis();

        Call(PmxHttp.Request request) {
            mRequest = request;
            String host = request.header("Host");
            // Links point back at the Host the app used. Without a Host header they fall back to
            // localhost and this server's port.
            mOrigin = "http://" + (host == null || host.isEmpty() ? "localhost:" + mPort : host);
            mApi = mOrigin + API + "/";
            // An unknown or missing token gives a null user. That user sees only free editions,
            // and gets 401 wherever an account is needed.
            mUser = mAccounts.userByToken(authToken(request));
            mIsPreviewApp = "true".equalsIgnoreCase(request.header("X-PreviewApp"));
        }

        boolean isGet() {
            // HEAD is routed like GET, but withETag acts on GET only.
            return "GET".equals(mRequest.mMethod) || "HEAD".equals(mRequest.mMethod);
        }

        boolean isPost() {
            return "POST".equals(mRequest.mMethod);
        }
    }

    PmxApi(PmxData data, PmxAccounts accounts, PmxMedia media, int port) throws IOException {
        mData = data;
        mAccounts = accounts;
        mMedia = media;
        mPort = port;
        new SecureRandom().nextBytes(mSecret);
        // File sizes are computed once here and written into the shared edition objects. An
        // unreadable file makes construction fail with IOException.
        for (PmxData.Edition edition : mData.mEditions) {
            edition.mFileSize = fullEditionSize(edition);
        }
    }

    private long fullEditionSize(PmxData.Edition edition) throws IOException {
        long size = 0;
        for (PmxData.Page page : edition.mPages) {
            // PDF editions count the page PDFs and other editions the page JPEGs, plus every
            // widget file in both cases.
            size += mMedia.editionFileSize(edition, edition.mIsPdf ? page.mPdfName : page.mJpgName);
            for (PmxData.WidgetDef widget : page.mWidgets) {
                if (widget.mFileName != null) {
                    size += mMedia.editionFileSize(edition, widget.mFileName);
                }
            }
        }
        return size;
    }

    PmxHttp.Response handle(PmxHttp.Request request) {
        Call call = new Call(request);
        PmxHttp.Response response;
        // Only these two exceptions become error answers; any other exception leaves handle.
        try {
            response = route(call);
        } catch (BadRequestException e) {
            response = error(400, e.getMessage());
        } catch (IOException e) {
            response = error(500, "Could not read the data: " + e.getMessage());
        }
        // Every answer passes through withETag, which changes only 200 JSON answers to GET.
        return withETag(request, response);
    }

    private PmxHttp.Response route(Call call) throws BadRequestException, IOException {
        String path = call.mRequest.mPath;
        // Testing both equals and startsWith with "/" keeps paths such as "/pmx.com/api/v1x" out
        // of the API.
        if (path.equals(API) || path.startsWith(API + "/")) {
            // Leading and trailing slashes are dropped, so "account/" and "account" route alike.
            return routeApi(call, trimSlashes(path.substring(API.length())));
        }
        if (path.equals(PING_PATH)) {
            return call.isPost() ? ping(call) : notAllowed();
        }
        if (path.equals(CRASH_PATH)) {
            return call.isPost() ? crashReport(call) : notAllowed();
        }
        if (path.startsWith(FILES)) {
            return call.isGet() ? file(path.substring(FILES.length())) : notAllowed();
        }
        if (path.startsWith(PAGES)) {
            return call.isGet() ? staticPage(path.substring(PAGES.length())) : notAllowed();
        }
        if (path.equals(CDN)) {
            return call.isGet() ? cdn(call) : notAllowed();
        }
        return notFound();
    }

    private PmxHttp.Response routeApi(Call call, String path) throws BadRequestException, IOException {
        if (path.isEmpty()) {
            // The API root answers with the profile.
            return call.isGet() ? json(200, profile(call)) : notAllowed();
        }
        if (path.equals("account")) {
            return call.isPost() ? createAccount(call) : call.isGet() ? currentAccount(call) : notAllowed();
        }
        // Subscriptions and SMS purchases must be matched ahead of the account/ prefix, whose
        // handler would answer them with 405 or 404.
        Matcher subscription = SUBSCRIPTION.matcher(path);
        if (subscription.matches()) {
            // The method check happens inside subscription(): GET for the plain path, POST for
            // /cancellation.
            return subscription(call, Long.parseLong(subscription.group(1)), subscription.group(2) != null);
        }
        Matcher smsPurchase = SMS_PURCHASE.matcher(path);
        if (smsPurchase.matches()) {
            return call.isGet() ? smsPurchaseStatus(call, Long.parseLong(smsPurchase.group(1))) : notAllowed();
        }
        if (path.startsWith("account/")) {
            return account(call, path.substring("account/".length()));
        }
        if (path.equals("vouchers")) {
            return call.isPost() ? voucher(call) : notAllowed();
        }
        if (path.equals("editions.json")) {
            return call.isGet() ? coverList(call) : notAllowed();
        }
        Matcher matcher = COVER.matcher(path);
        if (matcher.matches()) {
            return call.isGet() ? cover(call, Long.parseLong(matcher.group(1))) : notAllowed();
        }
        matcher = DOWNLOAD.matcher(path);
        if (matcher.matches()) {
            return call.isGet() ? editionDownload(call, Long.parseLong(matcher.group(1))) : notAllowed();
        }
        matcher = EDITION_DB.matcher(path);
        if (matcher.matches()) {
            return call.isGet() ? editionJson(call, Long.parseLong(matcher.group(1)), matcher.group(2), matcher.group(3),
                    matcher.group(4)) : notAllowed();
        }
        if (path.equals("search")) {
            return call.isPost() ? search(call) : notAllowed();
        }
        if (path.equals("promotions")) {
            return call.isGet() ? json(200, promotions(call)) : notAllowed();
        }
        matcher = TRACKING.matcher(path);
        if (matcher.matches()) {
            return call.isGet() ? promotionTap(Long.parseLong(matcher.group(1))) : notAllowed();
        }
        if (path.equals("articles")) {
            return call.isGet() ? json(200, articles(call)) : notAllowed();
        }
        matcher = ARTICLE_PAGE.matcher(path);
        if (matcher.matches()) {
            return call.isGet() ? articlePage(matcher.group(1)) : notAllowed();
        }
        if (path.equals("article_sections")) {
            return call.isGet() ? json(200, sections()) : notAllowed();
        }
        if (path.equals("places")) {
            return call.isGet() ? json(200, places(call)) : notAllowed();
        }
        if (path.equals("places/check")) {
            return call.isGet() ? placeCheck(call) : notAllowed();
        }
        return notFound();
    }

    // ---------------------------------------------------------------- profile

    private JsonObject profile(Call call) {
        // mData.mProfile must hold a numeric "id"; a missing one throws.
        JsonObject source = mData.mProfile;
        JsonObject profile = new JsonObject();
        profile.addProperty("id", source.get("id").getAsLong());
        profile.addProperty("title", PmxData.stringOf(source, "title"));
        Date earliest = null;
        // Drafts count only for the preview app, so its earliest date can be older. With no
        // visible edition the field is left out.
        for (PmxData.Edition edition : visibleEditions(call)) {
            if (earliest == null || edition.mPublishedAt.before(earliest)) {
                earliest = edition.mPublishedAt;
            }
        }
        if (earliest != null) {
            profile.addProperty("earliest_published_at", PmxData.formatIsoDate(earliest));
        }
        profile.addProperty("cdn", call.mOrigin + CDN);
        for (String key : new String[]{"pdf_enabled", "pdf_share_via_email_enabled", "tts_text_widget_enabled",
                "use_uncut_covers", "use_category_subscriptions", "online_search_enabled"}) {
            profile.addProperty(key, PmxData.boolOf(source, key));
        }
        profile.addProperty("hotzones_icon", PmxData.stringOf(source, "hotzones_icon"));
        if (source.has("topics_setting")) {
            // A copy, so the answer tree holds no element of the shared profile.
            profile.add("topics_setting", source.get("topics_setting").deepCopy());
        }
        profile.add("_embedded", profileEmbedded(call));
        profile.add("_links", profileLinks(call));
        return profile;
    }

    private JsonObject profileEmbedded(Call call) {
        JsonObject embedded = new JsonObject();
        JsonObject promotions = new JsonObject();
        JsonArray promoted = new JsonArray();
        // Visible editions named by promotions, each once, in promotion order.
        for (PmxData.Edition edition : promotedEditions(call)) {
            promoted.add(coverJson(call, edition));
        }
        promotions.add("editions", promoted);
        embedded.add("promotions", promotions);
        JsonArray externalLinks = new JsonArray();
        for (JsonElement element : arrayOf(mData.mProfile, "external_links")) {
            // Each external link, and each special interest below, must be an object with a
            // numeric id.
            JsonObject source = element.getAsJsonObject();
            JsonObject link = new JsonObject();
            link.addProperty("id", source.get("id").getAsLong());
            link.addProperty("title", PmxData.stringOf(source, "title"));
            link.addProperty("link", pageUrl(call, PmxData.stringOf(source, "page")));
            externalLinks.add(link);
        }
        embedded.add("external_links", externalLinks);
        JsonArray categories = new JsonArray();
        for (PmxData.Category category : mData.mCategories) {
            categories.add(categoryJson(call, category));
        }
        embedded.add("categories", categories);
        JsonArray types = new JsonArray();
        for (PmxData.SubscriptionType type : mData.mSubscriptionTypes) {
            types.add(subscriptionTypeJson(type));
        }
        embedded.add("subscription_types", types);
        JsonArray interests = new JsonArray();
        for (JsonElement element : arrayOf(mData.mProfile, "special_interests")) {
            JsonObject source = element.getAsJsonObject();
            JsonObject interest = new JsonObject();
            interest.addProperty("id", source.get("id").getAsLong());
            interest.addProperty("name", PmxData.stringOf(source, "name"));
            interest.addProperty("position", PmxData.intOf(source, "position", 0));
            interest.addProperty("icon_uri", publicFileUrl(call, PmxData.stringOf(source, "icon")));
            interest.addProperty("uri", pageUrl(call, PmxData.stringOf(source, "page")));
            interest.addProperty("action_type", PmxData.intOf(source, "action_type", 0));
            interests.add(interest);
        }
        embedded.add("special_interests", interests);
        return embedded;
    }

    private JsonObject profileLinks(Call call) {
        JsonObject links = new JsonObject();
        links.add("self", link(call.mApi));
        links.add("icon", link(publicFileUrl(call, "images/icon.jpg")));
        links.add("editions", link(call.mApi + "editions.json"));
        links.add("vouchers", link(call.mApi + "vouchers"));
        links.add("push_tokens", link(call.mApi + "account/push_tokens"));
        links.add("search", link(call.mApi + "search"));
        links.add("promotions", link(call.mApi + "promotions"));
        links.add("articles", link(call.mApi + "articles"));
        links.add("article_sections", link(call.mApi + "article_sections"));
        links.add("places", link(call.mApi + "places"));
        links.add("places_check", link(call.mApi + "places/check"));
        links.add("account", link(call.mApi + "account"));
        links.add("login", link(call.mApi + "account/login"));
        links.add("register", link(call.mApi + "account/registration"));
        links.add("logout", link(call.mApi + "account/logout"));
        return links;
    }

    private JsonObject categoryJson(Call call, PmxData.Category category) {
        JsonObject json = new JsonObject();
        json.addProperty("id", category.mId);
        if (category.mParentId != null) {
            json.addProperty("parent_id", category.mParentId);
        }
        json.addProperty("name", category.mName);
        json.addProperty("weight", category.mWeight);
        Set<Long> ids = Collections.singleton(category.mId);
        // The category's editions and those of its descendants, in data order. The first of them
        // gives the topic image and the cover link.
        List<PmxData.Edition> editions = filter(visibleEditions(call), ids, null, null);
        PmxData.Edition latest = editions.isEmpty() ? null : editions.get(0);
        // A topic is sent only when the category has one and at least one visible edition.
        if (category.mTopic != null && latest != null) {
            JsonObject topic = new JsonObject();
            topic.addProperty("id", category.mTopic.get("id").getAsLong());
            topic.addProperty("image", coverUrl(call, latest, true));
            topic.addProperty("position", PmxData.intOf(category.mTopic, "position", 0));
            topic.addProperty("background_color", PmxData.stringOf(category.mTopic, "background_color"));
            topic.addProperty("display_mode", PmxData.stringOf(category.mTopic, "display_mode"));
            topic.addProperty("gravity", PmxData.stringOf(category.mTopic, "gravity"));
            json.add("topic", topic);
        }
        JsonObject links = new JsonObject();
        links.add("editions", link(coverListUrl(call, 1, ids, null, null)));
        // A next link is added only when the category fills more than one page of covers.
        if (totalPages(editions.size()) > 1) {
            links.add("next", link(coverListUrl(call, 2, ids, null, null)));
        }
        if (latest != null) {
            links.add("cover", link(coverUrl(call, latest, false)));
        }
        json.add("_links", links);
        return json;
    }

    private JsonObject subscriptionTypeJson(PmxData.SubscriptionType type) {
        JsonObject json = new JsonObject();
        json.addProperty("id", type.mId);
        json.addProperty("title", type.mTitle);
        json.addProperty("duration_unit", type.mDurationUnit);
        json.addProperty("duration_amount", type.mDurationAmount);
        json.addProperty("price", type.mPrice);
        json.addProperty("currency", type.mCurrency);
        json.addProperty("google_product_id", type.mGoogleProductId);
        json.addProperty("amazon_sku", type.mAmazonSku);
        json.add("category_ids", mGson.toJsonTree(type.mCategoryIds));
        return json;
    }

    // ---------------------------------------------------------------- covers

    private List<PmxData.Edition> visibleEditions(Call call) {
        List<PmxData.Edition> editions = new ArrayList<>();
        for (PmxData.Edition edition : mData.mEditions) {
            // Drafts are listed only for requests with X-PreviewApp: true.
            if (!edition.mIsDraft || call.mIsPreviewApp) {
                editions.add(edition);
            }
        }
        return editions;
    }

    private PmxData.Edition visibleEdition(Call call, long id) {
        PmxData.Edition edition = mData.mEditionById.get(id);
        // Unknown ids, and drafts outside the preview app, both give null, which callers answer
        // with 404.
        return edition == null || (edition.mIsDraft && !call.mIsPreviewApp) ? null : edition;
    }

    private List<PmxData.Edition> filter(List<PmxData.Edition> editions, Set<Long> categoryIds, Date from, Date to) {
        // Null or empty category ids mean no category filter. Otherwise subcategories count too.
        Set<Long> wanted = categoryIds == null || categoryIds.isEmpty() ? null : mData.withDescendants(categoryIds);
        List<PmxData.Edition> result = new ArrayList<>();
        for (PmxData.Edition edition : editions) {
            // One shared category id is enough to keep an edition.
            if (wanted != null && Collections.disjoint(wanted, edition.mCategoryIds)) {
                continue;
            }
            // from is inclusive and to is exclusive. With endOfDay, date_from=D and date_to=D keep
            // what was published on day D in UTC.
            if (from != null && edition.mPublishedAt.before(from)) {
                continue;
            }
            if (to != null && !edition.mPublishedAt.before(to)) {
                continue;
            }
            result.add(edition);
        }
        return result;
    }

    private int totalPages(int count) {
        // Pages round up and never drop below 1. For example, 25 editions at 10 per page give (25
        // + 9) / 10 = 3, and 0 editions give 1.
        return Math.max(1, (count + mData.mCoversPerPage - 1) / mData.mCoversPerPage);
    }

    private PmxHttp.Response coverList(Call call) throws BadRequestException {
        PmxHttp.Request request = call.mRequest;
        // A missing, zero, negative or unreadable page means page 1.
        int page = parsePositive(request.param("page"), 1);
        Set<Long> categoryIds = parseIds(request.param("categories"));
        String dateFrom = request.param("date_from");
        String dateTo = request.param("date_to");
        List<PmxData.Edition> editions = filter(visibleEditions(call), categoryIds, startOfDay(dateFrom), endOfDay(dateTo));
        int total = totalPages(editions.size());
        // A page past the end gives an empty list, not an error. With 25 editions and 10 per page,
        // page 3 covers indexes 20 to 25 and page 5 is empty, while current_page still echoes the
        // request.
        int first = Math.min(editions.size(), (page - 1) * mData.mCoversPerPage);
        int last = Math.min(editions.size(), first + mData.mCoversPerPage);
        JsonArray covers = new JsonArray();
        for (PmxData.Edition edition : editions.subList(first, last)) {
            covers.add(coverJson(call, edition));
        }
        JsonObject container = new JsonObject();
        container.addProperty("total_pages", total);
        container.addProperty("current_page", page);
        container.addProperty("total_entries", editions.size());
        JsonObject links = new JsonObject();
        // The self link is rebuilt from the parsed values, not copied from the request.
        links.add("self", link(coverListUrl(call, page, categoryIds, dateFrom, dateTo)));
        if (page < total) {
            links.add("next", link(coverListUrl(call, page + 1, categoryIds, dateFrom, dateTo)));
        }
        container.add("_links", links);
        JsonObject embedded = new JsonObject();
        embedded.add("editions", covers);
        container.add("_embedded", embedded);
        return json(200, container);
    }

    private String coverListUrl(Call call, int page, Set<Long> categoryIds, String dateFrom, String dateTo) {
        StringBuilder url = new StringBuilder(call.mApi).append("editions.json");
        List<String> params = new ArrayList<>();
        // Page 1 is left out of the link.
        if (page > 1) {
            params.add("page=" + page);
        }
        if (categoryIds != null && !categoryIds.isEmpty()) {
            StringBuilder ids = new StringBuilder();
            for (Long id : categoryIds) {
                // Ids are joined by commas in the order parseIds kept.
                ids.append(ids.length() == 0 ? "" : ",").append(id);
            }
            params.add("categories=" + ids);
        }
        if (dateFrom != null && dateTo != null) {
            params.add("date_from=" + dateFrom);
            params.add("date_to=" + dateTo);
        }
        for (int i = 0; i < params.size(); i++) {
            url.append(i == 0 ? '?' : '&').append(params.get(i));
        }
        return url.toString();
    }

    private PmxHttp.Response cover(Call call, long id) {
        PmxData.Edition edition = visibleEdition(call, id);
        if (edition == null) {
            return error(404, "Edition " + id + " not found");
        }
        return json(200, coverJson(call, edition));
    }

    private JsonObject coverJson(Call call, PmxData.Edition edition) {
        boolean isEntitled = mAccounts.isEntitled(call.mUser, edition, call.mNow);
        JsonObject cover = new JsonObject();
        cover.addProperty("id", edition.mId);
        cover.addProperty("token", edition.mToken);
        cover.addProperty("title", edition.mTitle);
        cover.addProperty("version", edition.mVersion);
        cover.addProperty("published_at", PmxData.formatIsoDate(edition.mPublishedAt));
        if (edition.isPaid()) {
            // Price and currency are sent for paid editions only.
            cover.addProperty("price", edition.mPrice);
            cover.addProperty("currency", edition.mCurrency);
        }
        cover.addProperty("filesize", edition.mFileSize);
        cover.addProperty("preview", edition.mDescription);
        if (edition.mAmazonSku != null) {
            cover.addProperty("amazon_sku", edition.mAmazonSku);
        }
        if (edition.mGoogleProductId != null) {
            cover.addProperty("google_product_id", edition.mGoogleProductId);
        }
        // Every edition needs at least one category id; get(0) throws on an empty list.
        cover.addProperty("category_id", edition.mCategoryIds.get(0));
        cover.add("category_ids", mGson.toJsonTree(edition.mCategoryIds));
        // True for a paid edition the user may read by purchase, voucher or subscription. Always
        // false for free editions.
        cover.addProperty("is_purchased", edition.isPaid() && isEntitled);
        cover.addProperty("single_purchase_required", edition.mIsSinglePurchaseRequired);
        cover.addProperty("landscape_single_page", edition.mIsLandscapeSinglePage);
        cover.addProperty("language", edition.mLanguage);
        if (edition.mShop != null) {
            JsonObject shop = new JsonObject();
            shop.addProperty("id", edition.mShop.get("id").getAsLong());
            shop.addProperty("button_text", PmxData.stringOf(edition.mShop, "button_text"));
            shop.addProperty("url", pageUrl(call, PmxData.stringOf(edition.mShop, "url")));
            cover.add("shop", shop);
        }
        JsonObject links = new JsonObject();
        links.add("self", link(call.mApi + "editions/" + edition.mId + ".json"));
        links.add("cover", link(coverUrl(call, edition, false)));
        links.add("cover_uncut", link(coverUrl(call, edition, true)));
        links.add("database_url", link(call.mApi + "editions/" + edition.mId + "/download.json"));
        if (edition.mIsPdf && isEntitled) {
            // The PDF link is sent only to users entitled to the edition.
            links.add("pdf_url", link(editionFileUrl(call, edition, edition.editionPdfName())));
        }
        cover.add("_links", links);
        return cover;
    }

    private String coverUrl(Call call, PmxData.Edition edition, boolean uncut) {
        // Cover links carry no signature. The plain name is served cut and the _uncut name as
        // stored.
        return call.mOrigin + FILES + "covers/" + edition.mId + (uncut ? "_uncut" : "") + ".jpg";
    }

    // ---------------------------------------------------------------- edition download

    private PmxHttp.Response editionDownload(Call call, long id) {
        PmxData.Edition edition = visibleEdition(call, id);
        if (edition == null) {
            return error(404, "Edition " + id + " not found");
        }
        boolean isEntitled = mAccounts.isEntitled(call.mUser, edition, call.mNow);
        // 401 only when the user has no entitlement and the edition offers no preview pages;
        // otherwise the preview db is offered.
        if (!isEntitled && edition.mPreviewPages <= 0) {
            return error(401, "Edition " + id + " has not been purchased");
        }
        JsonObject response = new JsonObject();
        JsonObject metadata = new JsonObject();
        metadata.addProperty("text_mode_enabled", edition.mIsTextModeEnabled);
        response.add("metadata", metadata);
        JsonObject links = new JsonObject();
        links.add("self", link(call.mApi + "editions/" + id + "/download.json"));
        // The variant is part of the signed name. Changing "preview" to "full" in the link fails
        // the signature and gets 404.
        links.add("db", link(editionJsonUrl(call, edition, isEntitled ? "full" : "preview")));
        response.add("_links", links);
        return json(200, response);
    }

    private String editionJsonUrl(Call call, PmxData.Edition edition, String variant) {
        // Example: edition 7 at version "3", full, gives editions/7/db/full-3-<24 hex>.json,
        // signed over "7/db/full-3".
        String name = variant + "-" + edition.mVersion;
        return call.mApi + "editions/" + edition.mId + "/db/" + name + "-" + sign(edition.mId + "/db/" + name) + ".json";
    }

    private PmxHttp.Response editionJson(Call call, long id, String variant, String version, String signature) {
        // The signature and the current version are the only checks here. There is no
        // visibleEdition or entitlement test, so drafts are served too.
        PmxData.Edition edition = mData.mEditionById.get(id);
        String name = variant + "-" + version;
        // A link made for an older version stops matching and answers 404.
        if (edition == null || !version.equals(edition.mVersion) || !sign(id + "/db/" + name).equals(signature)) {
            return error(404, "Edition data not found");
        }
        boolean isPreview = variant.equals("preview");
        // Preview pages are capped by the page count: 3 preview pages of a 2-page edition give 2.
        List<PmxData.Page> pages = isPreview
                ? edition.mPages.subList(0, Math.min(edition.mPreviewPages, edition.mPages.size()))
                : edition.mPages;
        JsonObject json = new JsonObject();
        json.addProperty("edition_id", edition.mId);
        json.addProperty("name", edition.mTitle);
        json.addProperty("preview", isPreview);
        // Always the full page count, also in a preview.
        json.addProperty("number_of_pages", edition.mPages.size());
        json.addProperty("text_mode_enabled", edition.mIsTextModeEnabled);
        json.addProperty("pdf_enabled", edition.mIsPdf);
        JsonArray pagesJson = new JsonArray();
        for (PmxData.Page page : pages) {
            pagesJson.add(pageJson(call, edition, page));
        }
        json.add("pages", pagesJson);
        return json(200, json);
    }

    private JsonObject pageJson(Call call, PmxData.Edition edition, PmxData.Page page) {
        JsonObject json = new JsonObject();
        json.addProperty("id", page.mId);
        json.addProperty("position", page.mPosition);
        json.addProperty("image", editionFileUrl(call, edition, page.mJpgName));
        if (page.mPdfName != null) {
            json.addProperty("pdf", editionFileUrl(call, edition, page.mPdfName));
        }
        json.addProperty("width", mData.mPageWidth);
        json.addProperty("height", mData.mPageHeight);
        JsonArray widgets = new JsonArray();
        // Every page starts with a generated text widget of fixed size holding its escaped title
        // and text. Its icon "text" gives it one control.
        widgets.add(widgetJson(page.mTextWidgetId, "text", TEXT_WIDGET_X, TEXT_WIDGET_Y, TEXT_WIDGET_WIDTH,
                TEXT_WIDGET_HEIGHT, page.mTitle, "<h1>" + html(page.mTitle) + "</h1><p>" + html(page.mText) + "</p>", "text"));
        for (PmxData.WidgetDef widget : page.mWidgets) {
            JsonObject widgetJson = widgetJson(widget.mId, widget.mType, widget.mX, widget.mY, widget.mWidth,
                    widget.mHeight, widget.mDescription, widgetContent(call, edition, widget), widget.mIcon);
            if ("deeplink".equals(widget.mType)) {
                widgetJson.add("data", deepLinkData(widget));
            }
            widgets.add(widgetJson);
        }
        json.add("widgets", widgets);
        return json;
    }

    private static JsonObject widgetJson(long id, String type, int x, int y, int width, int height,
                                         String description, String content, String icon) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("type", type);
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("width", width);
        json.addProperty("height", height);
        json.addProperty("description", description);
        json.addProperty("content", content);
        JsonArray controls = new JsonArray();
        // Without an icon the controls array is sent empty, not left out.
        if (icon != null) {
            JsonObject control = new JsonObject();
            // Control ids are widget id × 10 + 1, so widget 42 has control 421.
            control.addProperty("id", id * 10 + 1);
            // The control sits 8 pixels inside the top right corner. For the text widget, x = 30 +
            // 535 − 32 − 8 = 525 and y = 90 + 8 = 98.
            control.addProperty("x", x + width - CONTROL_SIZE - 8);
            control.addProperty("y", y + 8);
            control.addProperty("width", CONTROL_SIZE);
            control.addProperty("height", CONTROL_SIZE);
            control.addProperty("icon", icon);
            controls.add(control);
        }
        json.add("controls", controls);
        return json;
    }

    private String widgetContent(Call call, PmxData.Edition edition, PmxData.WidgetDef widget) {
        // Order matters: a widget file wins over page, deeplink and page-link contents, and the
        // description is the last resort.
        if (widget.mFileName != null) {
            return editionFileUrl(call, edition, widget.mFileName);
        }
        if ("page".equals(widget.mType)) {
            // Page ids are edition id × 100 + position, so position 3 in edition 7 gives "703".
            // They stay distinct only while positions are below 100.
            return String.valueOf(edition.mId * 100 + widget.mTargetPosition);
        }
        if ("deeplink".equals(widget.mType)) {
            return call.mApi + "editions/" + widget.mDeepEditionId + ".json";
        }
        if (widget.mPage != null) {
            return pageUrl(call, widget.mPage);
        }
        return widget.mDescription;
    }

    private JsonObject deepLinkData(PmxData.WidgetDef widget) {
        JsonObject shared = new JsonObject();
        shared.addProperty("edition_id", widget.mDeepEditionId);
        // Same scheme as page widgets: edition 7, position 3 gives page_id 703.
        shared.addProperty("page_id", widget.mDeepEditionId * 100 + widget.mDeepPosition);
        shared.addProperty("page_number", widget.mDeepPosition);
        JsonObject data = new JsonObject();
        data.add("shared", shared);
        return data;
    }

    private String editionFileUrl(Call call, PmxData.Edition edition, String name) {
        // The signature covers "id/name", the same text fileBytes checks.
        return call.mOrigin + FILES + "e/" + edition.mId + "/" + sign(edition.mId + "/" + name) + "/" + name;
    }

    // ---------------------------------------------------------------- accounts

    private PmxHttp.Response createAccount(Call call) throws BadRequestException {
        // Each call makes a new anonymous user, whatever token came with it. The body is optional;
        // a device.uuid in it is recorded.
        return json(201, userJson(call, mAccounts.createAnonymousUser(deviceId(bodyJson(call)))));
    }

    private PmxHttp.Response currentAccount(Call call) {
        if (call.mUser == null) {
            return error(401, "Invalid auth token");
        }
        return json(200, userJson(call, call.mUser));
    }

    private PmxHttp.Response account(Call call, String action) throws BadRequestException {
        // The method is checked before the action, so an unknown action sent with GET gets 405
        // rather than 404.
        if (!call.isPost() && !(action.equals("push_tokens") && call.isGet())) {
            return notAllowed();
        }
        switch (action) {
            case "registration":
                return register(call);
            case "login":
                return login(call);
            case "logout":
                return logout(call);
            case "push_tokens":
                return pushToken(call);
            case "google_purchases":
                // Purchases grant editions and subscription calls grant subscriptions.
                // Restorations grant both and answer 200 instead of 201.
                return receipts(call, PmxAccounts.STORE_GOOGLE, true, false, 201);
            case "google_subscriptions":
                return receipts(call, PmxAccounts.STORE_GOOGLE, false, true, 201);
            case "amazon_purchases":
                return receipts(call, PmxAccounts.STORE_AMAZON, true, false, 201);
            case "amazon_subscriptions":
                return receipts(call, PmxAccounts.STORE_AMAZON, false, true, 201);
            case "google_restorations":
                return receipts(call, PmxAccounts.STORE_GOOGLE, true, true, 200);
            case "amazon_restorations":
                return receipts(call, PmxAccounts.STORE_AMAZON, true, true, 200);
            case "vodafone_purchases":
                return smsPurchase(call);
            default:
                return notFound();
        }
    }

    private PmxHttp.Response register(Call call) throws BadRequestException {
        // Credentials come nested as {"user": {"email", "password"}}; a missing object reads as
        // empty.
        JsonObject credentials = objectOf(bodyJson(call), "user");
        // An anonymous caller is upgraded in place and keeps what it bought. Any other caller gets
        // a new account.
        PmxAccounts.Registration registration = mAccounts.register(call.mUser, PmxData.stringOf(credentials, "email"),
                PmxData.stringOf(credentials, "password"));
        if (registration.mError != null) {
            return error(422, registration.mError);
        }
        return json(201, userJson(call, registration.mUser));
    }

    private PmxHttp.Response login(Call call) throws BadRequestException {
        JsonObject credentials = objectOf(bodyJson(call), "user");
        PmxAccounts.User user = mAccounts.login(PmxData.stringOf(credentials, "email"),
                PmxData.stringOf(credentials, "password"));
        if (user == null) {
            return error(401, "Invalid email or password");
        }
        return json(200, userJson(call, user));
    }

    private PmxHttp.Response logout(Call call) throws BadRequestException {
        if (call.mUser == null) {
            return error(401, "Invalid auth token");
        }
        // Anonymous users cannot log out.
        if (call.mUser.mIsAnonymous) {
            return error(422, "You are not logged in");
        }
        // The device moves to a new anonymous account. The old token still finds the registered
        // user.
        PmxAccounts.User anonymous = mAccounts.logout(call.mUser, deviceId(bodyJson(call)));
        return json(200, userJson(call, anonymous));
    }

    private PmxHttp.Response pushToken(Call call) throws BadRequestException {
        if (call.mUser == null) {
            return error(401, "Invalid auth token");
        }
        if (call.isGet()) {
            JsonObject tokens = new JsonObject();
            tokens.add("push_tokens", mGson.toJsonTree(mAccounts.pushTokensOf(call.mUser)));
            return json(200, tokens);
        }
        JsonObject body = bodyJson(call);
        // Read from {"push_token": {"token": ...}}; the token is trimmed and kept once per user.
        String token = PmxData.stringOf(objectOf(body, "push_token"), "token");
        if (token == null || token.trim().isEmpty()) {
            return error(422, "Push token is missing");
        }
        mAccounts.addPushToken(call.mUser, token.trim());
        JsonObject pushToken = new JsonObject();
        pushToken.addProperty("token", token.trim());
        JsonObject response = new JsonObject();
        response.add("push_token", pushToken);
        return json(201, response);
    }

    private PmxHttp.Response receipts(Call call, int store, boolean editions, boolean subscriptions, int status) {
        if (call.mUser == null) {
            return error(401, "Invalid auth token");
        }
        // The raw body is searched for receipts at any depth, whatever its JSON shape.
        List<PmxAccounts.Receipt> receipts = PmxAccounts.findReceipts(call.mRequest.bodyString());
        if (receipts.isEmpty()) {
            return error(422, "No receipt in the request");
        }
        // A subscription receipt used before still counts as granted, so a repeated restore
        // succeeds without creating a second subscription.
        int granted = mAccounts.applyReceipts(call.mUser, receipts, store, editions, subscriptions, call.mNow);
        // Receipts outside the accepted set, or naming no product of this store, grant nothing.
        if (granted == 0) {
            return error(422, "The receipt could not be verified");
        }
        return json(status, userJson(call, call.mUser));
    }

    /**
     * An SMS purchase (vodafone_purchase.edition_id): answers the TAN the app sends by SMS to the short
     * number. It stays pending: no carrier here reports a paid SMS, so nothing is granted.
     */
    private PmxHttp.Response smsPurchase(Call call) throws BadRequestException {
        if (call.mUser == null) {
            return error(401, "Invalid auth token");
        }
        // A missing vodafone_purchase object reads as empty, so edition_id is null and the answer
        // is 422.
        JsonElement editionId = objectOf(bodyJson(call), "vodafone_purchase").get("edition_id");
        PmxData.Edition edition = editionId == null || !editionId.isJsonPrimitive() ? null
                : visibleEdition(call, editionId.getAsLong());
        if (edition == null || !edition.isPaid()) {
            return error(422, "No paid edition in the request");
        }
        long id;
        synchronized (mSmsPurchaseUsers) {
            // Ids start at 1 and are never reused, since entries are never removed. The size is
            // read and the entry written under one lock.
            id = mSmsPurchaseUsers.size() + 1;
            mSmsPurchaseUsers.put(id, call.mUser.mId);
        }
        JsonObject json = smsPurchaseJson(call, id);
        // Six digits, 100000 to 999999, made anew for each request and not stored.
        json.addProperty("tan", 100000 + new SecureRandom().nextInt(900000));
        json.addProperty("shortnumber", SMS_SHORT_NUMBER);
        return json(201, json);
    }

    private PmxHttp.Response smsPurchaseStatus(Call call, long id) {
        Long userId;
        synchronized (mSmsPurchaseUsers) {
            userId = mSmsPurchaseUsers.get(id);
        }
        // Another user's purchase answers 404, like an unknown id.
        if (call.mUser == null || userId == null || userId != call.mUser.mId) {
            return error(404, "SMS purchase " + id + " not found");
        }
        return json(200, smsPurchaseJson(call, id));
    }

    private JsonObject smsPurchaseJson(Call call, long id) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("status", "pending");
        JsonObject links = new JsonObject();
        links.add("self", link(call.mApi + "account/vodafone_purchases/" + id));
        json.add("_links", links);
        return json;
    }

    private PmxHttp.Response subscription(Call call, long id, boolean isCancellation) {
        if (isCancellation ? !call.isPost() : !call.isGet()) {
            return notAllowed();
        }
        if (call.mUser == null) {
            return error(401, "Invalid auth token");
        }
        PmxAccounts.Subscription subscription = mAccounts.subscription(id);
        // Another user's subscription answers 404, like an unknown id.
        if (subscription == null || subscription.mUserId != call.mUser.mId) {
            return error(404, "Subscription " + id + " not found");
        }
        // Cancelling keeps mTo, so the subscription stays active until its end.
        if (isCancellation && !mAccounts.cancel(subscription)) {
            return error(422, "The subscription is already cancelled");
        }
        return json(200, subscriptionJson(call, subscription));
    }

    private JsonObject userJson(Call call, PmxAccounts.User user) {
        JsonObject json = new JsonObject();
        json.addProperty("public_id", user.mPublicId);
        json.addProperty("auth_token", user.mToken);
        json.addProperty("anonymous", user.mIsAnonymous);
        if (!user.mIsAnonymous) {
            json.addProperty("email", user.mEmail);
        }
        JsonObject links = new JsonObject();
        links.add("self", link(call.mApi + "account"));
        for (String name : new String[]{"push_tokens", "google_subscriptions", "google_purchases", "amazon_subscriptions",
                "amazon_purchases", "google_restorations", "amazon_restorations", "login", "logout", "registration"}) {
            links.add(name, link(call.mApi + "account/" + name));
        }
        json.add("_links", links);
        JsonArray google = new JsonArray();
        JsonArray amazon = new JsonArray();
        JsonArray other = new JsonArray();
        for (PmxAccounts.Subscription subscription : mAccounts.subscriptionsOf(user)) {
            // Voucher subscriptions (STORE_OTHER) land in other_subscriptions.
            JsonArray target = subscription.mStore == PmxAccounts.STORE_GOOGLE ? google
                    : subscription.mStore == PmxAccounts.STORE_AMAZON ? amazon : other;
            target.add(subscriptionJson(call, subscription));
        }
        JsonArray devices = new JsonArray();
        for (String deviceId : mAccounts.devicesOf(user)) {
            JsonObject device = new JsonObject();
            device.addProperty("uuid", deviceId);
            devices.add(device);
        }
        JsonObject embedded = new JsonObject();
        embedded.add("google_subscriptions", google);
        embedded.add("amazon_subscriptions", amazon);
        embedded.add("other_subscriptions", other);
        embedded.add("devices", devices);
        json.add("_embedded", embedded);
        json.add("purchased_edition_ids", mGson.toJsonTree(mAccounts.editionIdsOf(user)));
        return json;
    }

    private JsonObject subscriptionJson(Call call, PmxAccounts.Subscription subscription) {
        JsonObject json = new JsonObject();
        json.addProperty("id", subscription.mId);
        json.addProperty("subscription_type_id", subscription.mTypeId);
        json.addProperty("cancelled", subscription.mIsCancelled);
        json.addProperty("from", PmxData.formatIsoDate(new Date(subscription.mFrom)));
        json.addProperty("to", PmxData.formatIsoDate(new Date(subscription.mTo)));
        json.addProperty("active", subscription.isActive(call.mNow));
        JsonObject links = new JsonObject();
        String self = call.mApi + "account/subscriptions/" + subscription.mId;
        links.add("self", link(self));
        if (!subscription.mIsCancelled) {
            links.add("cancellation", link(self + "/cancellation"));
        }
        json.add("_links", links);
        return json;
    }

    private static String deviceId(JsonObject body) {
        // Read from {"device": {"uuid": ...}}; null when absent.
        return PmxData.stringOf(objectOf(body, "device"), "uuid");
    }

    // ---------------------------------------------------------------- vouchers and search

    private PmxHttp.Response voucher(Call call) throws BadRequestException {
        if (call.mUser == null) {
            return error(401, "Invalid auth token");
        }
        String failure = mAccounts.redeemVoucher(call.mUser, PmxData.stringOf(bodyJson(call), "code"), call.mNow);
        if (failure != null) {
            return error(422, failure);
        }
        return json(201, userJson(call, call.mUser));
    }

    private PmxHttp.Response search(Call call) throws BadRequestException {
        JsonObject body = bodyJson(call);
        String phrase = PmxData.stringOf(body, "query");
        // The trimmed phrase needs at least 2 characters. Matching ignores case in the root
        // locale.
        if (phrase == null || phrase.trim().length() < 2) {
            return error(422, "The search phrase needs at least 2 characters");
        }
        String needle = phrase.trim().toLowerCase(Locale.ROOT);
        Set<Long> categoryIds = new HashSet<>();
        for (JsonElement id : arrayOf(body, "category_ids")) {
            categoryIds.add(id.getAsLong());
        }
        String dateFrom = PmxData.stringOf(body, "date_from");
        String dateTo = PmxData.stringOf(body, "date_to");
        // Category and date filters work as in the cover list, but read body fields instead of
        // query parameters.
        List<PmxData.Edition> editions = filter(visibleEditions(call), categoryIds, startOfDay(dateFrom), endOfDay(dateTo));
        JsonArray covers = new JsonArray();
        for (PmxData.Edition edition : editions) {
            boolean isEntitled = mAccounts.isEntitled(call.mUser, edition, call.mNow);
            // Without entitlement only the preview pages are searched: an edition with 2 preview
            // pages out of 10 has only its first 2 searched.
            int searchable = isEntitled ? edition.mPages.size() : Math.min(edition.mPreviewPages, edition.mPages.size());
            JsonArray results = new JsonArray();
            for (PmxData.Page page : edition.mPages.subList(0, searchable)) {
                if (page.plainText().toLowerCase(Locale.ROOT).contains(needle)) {
                    results.add(searchResultJson(page));
                }
            }
            // Editions without a hit are left out, and all hits come on one page.
            if (results.size() > 0) {
                JsonObject cover = coverJson(call, edition);
                cover.add("search_results", results);
                covers.add(cover);
            }
        }
        JsonObject container = new JsonObject();
        container.addProperty("total_pages", 1);
        container.addProperty("current_page", 1);
        container.addProperty("query", phrase.trim());
        JsonObject links = new JsonObject();
        links.add("self", link(call.mApi + "search"));
        container.add("_links", links);
        JsonObject embedded = new JsonObject();
        embedded.add("editions", covers);
        container.add("_embedded", embedded);
        return json(200, container);
    }

    /** A hit as models/search/SearchResult reads it; the app fills in the edition fields itself. */
    private static JsonObject searchResultJson(PmxData.Page page) {
        JsonObject result = new JsonObject();
        result.addProperty("page_id", page.mId);
        result.addProperty("page_position", page.mPosition);
        // The index is position − 1, so position 1 is index 0.
        result.addProperty("page_index", page.mPosition - 1);
        result.addProperty("widget_id", page.mTextWidgetId);
        result.addProperty("text", page.plainText());
        return result;
    }

    // ---------------------------------------------------------------- promotions

    private List<PmxData.Edition> promotedEditions(Call call) {
        List<PmxData.Edition> editions = new ArrayList<>();
        for (JsonElement element : arrayOf(mData.mPromotions, "promotions")) {
            JsonObject source = element.getAsJsonObject();
            // Entries without edition_id are skipped.
            if (source.has("edition_id")) {
                PmxData.Edition edition = visibleEdition(call, source.get("edition_id").getAsLong());
                if (edition != null && !editions.contains(edition)) {
                    editions.add(edition);
                }
            }
        }
        return editions;
    }

    private JsonObject promotions(Call call) {
        List<JsonObject> sources = new ArrayList<>();
        for (JsonElement element : arrayOf(mData.mPromotions, "promotions")) {
            sources.add(element.getAsJsonObject());
        }
        // Missing positions sort as 0. Collections.sort is stable, so equal positions keep data
        // order.
        Collections.sort(sources, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Integer.compare(PmxData.intOf(a, "position", 0), PmxData.intOf(b, "position", 0));
            }
        });
        JsonArray elements = new JsonArray();
        for (JsonObject source : sources) {
            JsonObject element = promotionJson(call, source);
            // Promotions whose target is hidden or unknown are dropped.
            if (element != null) {
                elements.add(element);
            }
        }
        JsonObject container = new JsonObject();
        // 5 when the data gives no interval.
        container.addProperty("scrolling_interval", PmxData.intOf(mData.mPromotions, "scrolling_interval", 5));
        JsonObject links = new JsonObject();
        links.add("self", link(call.mApi + "promotions"));
        container.add("_links", links);
        JsonObject embedded = new JsonObject();
        embedded.add("promotions", elements);
        container.add("_embedded", embedded);
        return container;
    }

    private JsonObject promotionJson(Call call, JsonObject source) {
        // Every promotion needs a numeric id; edition and category promotions also need their
        // edition_id or category_id. A missing one throws.
        long id = source.get("id").getAsLong();
        String type = PmxData.stringOf(source, "promotion_type");
        JsonObject element = new JsonObject();
        element.addProperty("id", id);
        element.addProperty("promotion_type", type);
        element.addProperty("action", PmxData.stringOf(source, "action"));
        element.addProperty("external", PmxData.boolOf(source, "external"));
        element.addProperty("position", PmxData.intOf(source, "position", 0));
        element.addProperty("display_mode", PmxData.stringOf(source, "display_mode"));
        element.addProperty("background_color", PmxData.stringOf(source, "background_color"));
        element.addProperty("tracking_url", call.mApi + "promotions/" + id + "/tracking");
        if ("edition".equals(type)) {
            PmxData.Edition edition = visibleEdition(call, source.get("edition_id").getAsLong());
            if (edition == null) {
                return null;
            }
            element.addProperty("target", String.valueOf(edition.mId));
            element.add("source", coverJson(call, edition));
            element.add("open", coverJson(call, edition));
        } else if ("category".equals(type)) {
            long categoryId = source.get("category_id").getAsLong();
            List<PmxData.Edition> editions = filter(visibleEditions(call), Collections.singleton(categoryId), null, null);
            // A category promotion needs a known category with at least one visible edition.
            if (!mData.mCategoryById.containsKey(categoryId) || editions.isEmpty()) {
                return null;
            }
            element.addProperty("target", String.valueOf(categoryId));
            element.add("source", coverJson(call, editions.get(0)));
        } else {
            // A page becomes a link below /pmx.com; otherwise the target is sent as stored.
            String target = source.has("page") ? pageUrl(call, PmxData.stringOf(source, "page"))
                    : PmxData.stringOf(source, "target");
            element.addProperty("target", target);
            String banner = publicFileUrl(call, PmxData.stringOf(source, "banner"));
            // One banner serves all three layouts.
            element.addProperty("banner_phone", banner);
            element.addProperty("banner_portrait", banner);
            element.addProperty("banner_landscape", banner);
        }
        return element;
    }

    private synchronized PmxHttp.Response promotionTap(long id) {
        boolean known = false;
        for (JsonElement element : arrayOf(mData.mPromotions, "promotions")) {
            // Every entry is scanned, and each needs a numeric id.
            known |= element.getAsJsonObject().get("id").getAsLong() == id;
        }
        if (!known) {
            return error(404, "Promotion " + id + " not found");
        }
        Integer taps = mPromotionTaps.get(id);
        // Counting starts at 1, and HEAD requests count too.
        mPromotionTaps.put(id, taps == null ? 1 : taps + 1);
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("taps", mPromotionTaps.get(id));
        return json(200, json);
    }

    // ---------------------------------------------------------------- stories

    private synchronized JsonObject articles(Call call) {
        JsonObject source = mData.mArticlesChannel.getAsJsonObject("channel");
        JsonObject channel = new JsonObject();
        for (String key : new String[]{"id", "language", "title", "description"}) {
            channel.addProperty(key, PmxData.stringOf(source, key));
        }
        channel.addProperty("link", call.mApi + "articles");
        JsonArray articles = new JsonArray();
        for (PmxData.Article article : mData.mArticles) {
            JsonObject json = new JsonObject();
            json.addProperty("id", article.mId);
            json.addProperty("headline", article.mHeadline);
            json.addProperty("department", article.mDepartment);
            json.addProperty("section_id", article.mSectionId);
            json.addProperty("publish_date", article.mPublishDate);
            json.addProperty("article_url", call.mApi + "articles/" + article.mId + ".html");
            json.addProperty("image_url", publicFileUrl(call, article.mImage));
            Integer reads = mArticleReads.get(article.mId);
            // read_count is sent as a string.
            json.addProperty("read_count", String.valueOf(reads == null ? 0 : reads));
            articles.add(json);
        }
        channel.add("articles", articles);
        JsonObject root = new JsonObject();
        root.add("channel", channel);
        return root;
    }

    private synchronized PmxHttp.Response articlePage(String id) {
        for (PmxData.Article article : mData.mArticles) {
            if (article.mId.equals(id)) {
                Integer reads = mArticleReads.get(id);
                // Every GET or HEAD of an existing article counts as a read.
                mArticleReads.put(id, reads == null ? 1 : reads + 1);
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                        + "content=\"width=device-width\"><title>" + html(article.mHeadline) + "</title></head><body><h1>"
                        + html(article.mHeadline) + "</h1><p><em>" + html(article.mDepartment) + "</em></p><p>"
                        + html(article.mText) + "</p></body></html>";
                return new PmxHttp.Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        }
        return error(404, "Article " + id + " not found");
    }

    private JsonObject sections() {
        JsonArray sections = new JsonArray();
        for (PmxData.Section section : mData.mSections) {
            int stories = 0;
            for (PmxData.Article article : mData.mArticles) {
                if (section.mId.equals(article.mSectionId)) {
                    stories++;
                }
            }
            JsonObject json = new JsonObject();
            json.addProperty("id", section.mId);
            json.addProperty("name", section.mName);
            json.addProperty("position", section.mPosition);
            json.addProperty("stories_count", stories);
            sections.add(json);
        }
        JsonObject root = new JsonObject();
        root.add("sections", sections);
        return root;
    }

    // ---------------------------------------------------------------- places

    private JsonObject places(Call call) {
        JsonArray places = new JsonArray();
        for (PmxData.Place place : mData.mPlaces) {
            places.add(placeJson(call, place));
        }
        JsonObject root = new JsonObject();
        root.add("places", places);
        return root;
    }

    private JsonObject placeJson(Call call, PmxData.Place place) {
        JsonObject json = new JsonObject();
        json.addProperty("id", place.mId);
        json.addProperty("name", place.mName);
        json.addProperty("lat", place.mLat);
        json.addProperty("lng", place.mLng);
        json.addProperty("radius", place.mRadius);
        json.addProperty("message", place.mMessage);
        json.addProperty("action_url", pageUrl(call, place.mPage));
        return json;
    }

    /** The places whose circle holds the location of the request (X-Location "lat,lng"), nearest first. */
    private PmxHttp.Response placeCheck(Call call) throws BadRequestException {
        String location = call.mRequest.header("X-Location");
        if (location == null) {
            return error(400, "The location (X-Location) is missing");
        }
        // Only the first two comma-separated parts are read; a missing part or a non-number ends
        // in 400.
        String[] parts = location.split(",");
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (RuntimeException e) {
            throw new BadRequestException("Cannot read the location: " + location);
        }
        final Map<PmxData.Place, Double> distances = new HashMap<>();
        for (PmxData.Place place : mData.mPlaces) {
            double distance = distanceMetres(lat, lng, place.mLat, place.mLng);
            // Radius is in metres, and the boundary is inclusive.
            if (distance <= place.mRadius) {
                distances.put(place, distance);
            }
        }
        if (distances.isEmpty()) {
            return error(404, "There is no place at this location");
        }
        List<PmxData.Place> inside = new ArrayList<>(distances.keySet());
        Collections.sort(inside, new Comparator<PmxData.Place>() {
            @Override
            public int compare(PmxData.Place a, PmxData.Place b) {
                return Double.compare(distances.get(a), distances.get(b));
            }
        });
        JsonArray places = new JsonArray();
        for (PmxData.Place place : inside) {
            JsonObject json = placeJson(call, place);
            // The distance is rounded to whole metres.
            json.addProperty("distance", Math.round(distances.get(place)));
            places.add(json);
        }
        JsonObject root = new JsonObject();
        root.add("places", places);
        return json(200, root);
    }

    /**
     * Haversine distance on a sphere of mean Earth radius. One degree of latitude gives 2π ×
     * 6371000 / 360 ≈ 111195 m.
     */
    static double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_METRES * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- ping and crash reports

    private synchronized PmxHttp.Response ping(Call call) throws BadRequestException {
        // The body is read first, so a body that is not JSON gets 400 and is not counted.
        JsonObject body = bodyJson(call);
        mPings++;
        JsonObject json = new JsonObject();
        json.addProperty("status", "ok");
        json.addProperty("pings", mPings);
        json.addProperty("from_background", PmxData.boolOf(body, "from_background"));
        return json(201, json);
    }

    private synchronized PmxHttp.Response crashReport(Call call) {
        String body = call.mRequest.bodyString();
        // Any non-blank body counts; blank bodies answer 422 and are not counted.
        if (body.trim().isEmpty()) {
            return error(422, "The crash report is empty");
        }
        mCrashReports++;
        JsonObject json = new JsonObject();
        json.addProperty("status", "ok");
        json.addProperty("crash_reports", mCrashReports);
        return json(201, json);
    }

    // ---------------------------------------------------------------- files

    private PmxHttp.Response file(String path) throws IOException {
        byte[] bytes = fileBytes(path);
        return bytes == null ? notFound() : new PmxHttp.Response(200, contentType(path), bytes);
    }

    /** The bytes of a path below /pmx.com/files/, or null if there is none (or its signature is wrong). */
    private byte[] fileBytes(String path) throws IOException {
        Matcher cover = COVER_FILE.matcher(path);
        // Covers need no signature and are served for drafts too.
        if (cover.matches()) {
            PmxData.Edition edition = mData.mEditionById.get(Long.parseLong(cover.group(1)));
            // The _uncut name serves the stored file; the plain name serves mMedia.cutCover of it.
            return edition == null ? null : cover.group(2) != null ? mData.read(edition.coverPath())
                    : mMedia.cutCover(edition.coverPath());
        }
        if (path.startsWith("public/")) {
            String name = path.substring("public/".length());
            // Only names listed in mPublicFiles are read; any other name under public/ gives 404.
            return mData.mPublicFiles.contains(name) ? mData.read(name) : null;
        }
        Matcher matcher = EDITION_FILE.matcher(path);
        if (matcher.matches()) {
            long editionId = Long.parseLong(matcher.group(1));
            String name = matcher.group(3);
            PmxData.Edition edition = mData.mEditionById.get(editionId);
            // A wrong signature gives 404, like a missing file.
            if (edition == null || !sign(editionId + "/" + name).equals(matcher.group(2))) {
                return null;
            }
            return mMedia.editionFile(edition, name);
        }
        return null;
    }

    private PmxHttp.Response staticPage(String name) throws IOException {
        // Only plain names ending in .html are served, none in subfolders.
        if (!name.matches("[A-Za-z0-9_-]+\\.html")) {
            return notFound();
        }
        byte[] bytes = mData.read("pages/" + name);
        return bytes == null ? notFound() : new PmxHttp.Response(200, "text/html; charset=utf-8", bytes);
    }

    /** The image CDN: the image at "url" (a file of this server) scaled as the parameters say. */
    private PmxHttp.Response cdn(Call call) throws IOException {
        PmxHttp.Request request = call.mRequest;
        String url = request.param("url");
        if (url == null || url.isEmpty()) {
            return error(400, "The url parameter is missing");
        }
        String path = url;
        int scheme = path.indexOf("://");
        if (scheme > 0) {
            int slash = path.indexOf('/', scheme + 3);
            // A url with no path after the host becomes "/" and answers 404.
            path = slash < 0 ? "/" : path.substring(slash);
        }
        int question = path.indexOf('?');
        if (question >= 0) {
            path = path.substring(0, question);
        }
        if (!path.startsWith(FILES)) {
            return error(404, "Unknown image: " + url);
        }
        String filePath = path.substring(FILES.length());
        byte[] source = fileBytes(filePath);
        // Only files whose names end in .jpg or .jpeg are scaled.
        if (source == null || !contentType(filePath).equals("image/jpeg")) {
            return error(404, "Unknown image: " + url);
        }
        // Missing or non-positive width and height become -1, and quality defaults to 90. When
        // scale gives null, the source is sent unchanged.
        byte[] scaled = mMedia.scale(filePath, source, parsePositive(request.param("width"), -1),
                parsePositive(request.param("height"), -1), request.param("aspect"),
                parsePositive(request.param("quality"), 90), request.param("gravity"));
        return new PmxHttp.Response(200, "image/jpeg", scaled == null ? source : scaled);
    }

    private static String contentType(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".pdf")) {
            return "application/pdf";
        }
        if (lower.endsWith(".zip")) {
            return "application/zip";
        }
        if (lower.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- helpers

    private String pageUrl(Call call, String page) {
        if (page == null) {
            return null;
        }
        // Absolute links pass through unchanged. "pages/about.html" becomes origin +
        // "/pmx.com/pages/about.html".
        return page.startsWith("http://") || page.startsWith("https://") ? page : call.mOrigin + PREFIX + "/" + page;
    }

    private String publicFileUrl(Call call, String path) {
        return path == null ? null : call.mOrigin + FILES + "public/" + path;
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mSecret, "HmacSHA256"));
            // Only the first 24 hex characters (96 bits) of the HMAC-SHA256 are kept.
            return PmxMedia.hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))).substring(0, 24);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String authToken(PmxHttp.Request request) {
        String authorization = request.header("Authorization");
        if (authorization == null) {
            return null;
        }
        String value = authorization.trim();
        // "Token " is matched ignoring case and may be absent, so "token  abc " gives "abc".
        if (value.regionMatches(true, 0, "Token ", 0, 6)) {
            value = value.substring(6).trim();
        }
        // A blank value or the text "null" means no token.
        return value.isEmpty() || value.equals("null") ? null : value;
    }

    private static JsonObject bodyJson(Call call) throws BadRequestException {
        String body = call.mRequest.bodyString().trim();
        if (body.isEmpty()) {
            // An empty body reads as an empty object, so optional bodies may be left out.
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(body);
            if (!element.isJsonObject()) {
                // BadRequestException is a checked exception, so the RuntimeException catch below
                // leaves it and its message alone.
                throw new BadRequestException("The body is not a JSON object");
            }
            return element.getAsJsonObject();
        } catch (RuntimeException e) {
            throw new BadRequestException("The body is not JSON: " + e.getMessage());
        }
    }

    private static JsonObject objectOf(JsonObject json, String key) {
        // Never null: a missing key or a value of another type gives a fresh empty object, and
        // arrayOf does the same.
        return json.has(key) && json.get(key).isJsonObject() ? json.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonArray arrayOf(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonArray() ? json.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonObject link(String href) {
        JsonObject link = new JsonObject();
        link.addProperty("href", href);
        return link;
    }

    private static String trimSlashes(String path) {
        int start = 0;
        int end = path.length();
        // "//account/" becomes "account".
        while (start < end && path.charAt(start) == '/') {
            start++;
        }
        while (end > start && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(start, end);
    }

    private static int parsePositive(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            int number = Integer.parseInt(value.trim());
            // Zero, negatives and unreadable text all give the fallback.
            return number > 0 ? number : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Set<Long> parseIds(String value) throws BadRequestException {
        Set<Long> ids = new LinkedHashSet<>();
        if (value == null) {
            return ids;
        }
        for (String part : value.split(",")) {
            // Blank parts are skipped, so "1,,2" gives 1 and 2. Order is kept and duplicates drop
            // out; any other non-number gives 400.
            if (!part.trim().isEmpty()) {
                try {
                    ids.add(Long.parseLong(part.trim()));
                } catch (NumberFormatException e) {
                    throw new BadRequestException("Bad category id: " + part);
                }
            }
        }
        return ids;
    }

    private static Date startOfDay(String day) throws BadRequestException {
        return day == null || day.isEmpty() ? null : parseDay(day);
    }

    private static Date endOfDay(String day) throws BadRequestException {
        // The next midnight in UTC, used as the exclusive end of the day.
        return day == null || day.isEmpty() ? null : new Date(parseDay(day).getTime() + 24L * 60 * 60 * 1000);
    }

    private static Date parseDay(String day) throws BadRequestException {
        // A new format for each call, since SimpleDateFormat is not thread-safe. Strict parsing
        // rejects days such as month 13.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return format.parse(day.trim());
        } catch (ParseException e) {
            throw new BadRequestException("Bad date (yyyy-MM-dd): " + day);
        }
    }

    private static String html(String text) {
        // & must be replaced first, or the entities made after it would be escaped again.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private PmxHttp.Response json(int status, JsonElement json) {
        return new PmxHttp.Response(status, JSON_TYPE, mGson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private PmxHttp.Response error(int status, String message) {
        JsonObject json = new JsonObject();
        JsonArray errors = new JsonArray();
        // Errors go out as {"errors": [message]}.
        errors.add(message);
        json.add("errors", errors);
        return json(status, json);
    }

    private PmxHttp.Response notFound() {
        return error(404, "Not found");
    }

    private PmxHttp.Response notAllowed() {
        return error(405, "Method not allowed");
    }

    /** GET answers with JSON carry an ETag made from the body; a matching If-None-Match gets 304. */
    private static PmxHttp.Response withETag(PmxHttp.Request request, PmxHttp.Response response) {
        // HEAD, non-200 and non-JSON answers get no ETag.
        if (!"GET".equals(request.mMethod) || response.mStatus != 200 || !response.isJson()) {
            return response;
        }
        // The ETag is the quoted SHA-1 hex of the body. Bodies holding counters or new tokens
        // change it on every call.
        String etag = "\"" + PmxMedia.sha1Hex(response.mBody) + "\"";
        response.mHeaders.put("ETag", etag);
        String ifNoneMatch = request.header("If-None-Match");
        if (ifNoneMatch != null && matchesETag(ifNoneMatch, etag)) {
            // The 304 carries the ETag and no body.
            PmxHttp.Response notModified = new PmxHttp.Response(304, null, null);
            notModified.mHeaders.put("ETag", etag);
            return notModified;
        }
        return response;
    }

    private static boolean matchesETag(String ifNoneMatch, String etag) {
        String bare = etag.substring(1, etag.length() - 1);
        for (String candidate : ifNoneMatch.split(",")) {
            String value = candidate.trim();
            // Weak tags match like strong ones, unquoted values are accepted, and * matches any
            // body.
            if (value.startsWith("W/")) {
                value = value.substring(2);
            }
            if (value.equals("*") || value.equals(etag) || value.equals(bare)) {
                return true;
            }
        }
        return false;
    }
}
