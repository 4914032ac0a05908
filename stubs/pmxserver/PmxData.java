/*
 * Replacement for the PMX delivery server (part of pmxserver, see PmxServer): the data it answers
 * from, read once from the data folder beside it (stubs/pmxserver/data, or the folder named by the
 * system property pmxserver.data): profile, categories, editions with their page files, promotions,
 * places, vouchers and stories.
 */
package pmxserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** The data folder of the PMX server replacement, loaded into memory. */
final class PmxData {

    static final String DATA_PROPERTY = "pmxserver.data";
    static final String DEFAULT_DATA_PATH = "stubs" + File.separator + "pmxserver" + File.separator + "data";

    final File mDir;
    final JsonObject mProfile;
    final int mCoversPerPage;
    final int mPageWidth;
    final int mPageHeight;
    final List<Category> mCategories = new ArrayList<>();
    final Map<Long, Category> mCategoryById = new LinkedHashMap<>();
    final List<Edition> mEditions = new ArrayList<>();
    final Map<Long, Edition> mEditionById = new LinkedHashMap<>();
    final List<SubscriptionType> mSubscriptionTypes = new ArrayList<>();
    final JsonObject mPromotions;
    final List<Place> mPlaces = new ArrayList<>();
    final List<Voucher> mVouchers = new ArrayList<>();
    final JsonObject mArticlesChannel;
    final List<Section> mSections = new ArrayList<>();
    final List<Article> mArticles = new ArrayList<>();
    final Set<String> mPublicFiles = new HashSet<>();

    /** A category of the kiosk. */
    static final class Category {
        long mId;
        Long mParentId;
        String mName;
        int mWeight;
        JsonObject mTopic;
    }

    /** An edition (a cover in the kiosk) with its pages. */
    static final class Edition {
        long mId;
        String mTitle;
        String mToken;
        String mVersion;
        Date mPublishedAt;
        List<Long> mCategoryIds = new ArrayList<>();
        String mLanguage;
        String mDescription;
        boolean mIsPdf;
        boolean mIsLandscapeSinglePage;
        boolean mIsTextModeEnabled;
        String mPrice;
        String mCurrency;
        String mGoogleProductId;
        String mAmazonSku;
        int mPreviewPages;
        boolean mIsSinglePurchaseRequired;
        JsonObject mShop;
        boolean mIsDraft;
        final List<Page> mPages = new ArrayList<>();
        /** File name in the edition's URLs -> path in the data folder ("zip:" + folder for zipped folders). */
        final Map<String, String> mFiles = new LinkedHashMap<>();
        long mFileSize;

        boolean isPaid() {
            if (mPrice == null || mPrice.trim().isEmpty()) {
                return false;
            }
            try {
                return Double.parseDouble(mPrice.trim()) > 0;
            } catch (NumberFormatException e) {
                return true;
            }
        }

        String coverPath() {
            return "covers/" + mId + ".jpg";
        }

        String editionPdfName() {
            return "edition.pdf";
        }
    }

    /** A page of an edition. */
    static final class Page {
        long mId;
        int mPosition;
        String mTitle;
        String mText;
        String mJpgName;
        String mPdfName;
        long mTextWidgetId;
        final List<WidgetDef> mWidgets = new ArrayList<>();

        String plainText() {
            return mTitle + ". " + mText;
        }
    }

    /** A widget (hotzone) of a page, as the data folder describes it. */
    static final class WidgetDef {
        long mId;
        String mType;
        int mX;
        int mY;
        int mWidth;
        int mHeight;
        String mDescription;
        String mIcon;
        String mFileName;
        int mTargetPosition;
        String mPage;
        long mDeepEditionId;
        int mDeepPosition;
    }

    /** A subscription type that can be bought. */
    static final class SubscriptionType {
        long mId;
        String mTitle;
        String mDurationUnit;
        int mDurationAmount;
        String mPrice;
        String mCurrency;
        String mGoogleProductId;
        String mAmazonSku;
        final List<Long> mCategoryIds = new ArrayList<>();
    }

    /** A place where the app may be used; it has a centre and a radius in metres. */
    static final class Place {
        long mId;
        String mName;
        double mLat;
        double mLng;
        int mRadius;
        String mMessage;
        String mPage;
    }

    /** A voucher code and what it grants. */
    static final class Voucher {
        String mCode;
        final List<Long> mEditionIds = new ArrayList<>();
        long mSubscriptionTypeId;
        int mDays;
    }

    /** A section of the stories. */
    static final class Section {
        String mId;
        String mName;
        int mPosition;
    }

    /** A story (article) of the stories channel. */
    static final class Article {
        String mId;
        String mSectionId;
        String mDepartment;
        String mHeadline;
        String mPublishDate;
        String mImage;
        String mText;
    }

    PmxData(File dir) throws IOException {
        mDir = dir.getCanonicalFile();
        mProfile = readJson("profile.json");
        mCoversPerPage = Math.max(1, intOf(mProfile, "covers_per_page", 4));
        JsonObject editions = readJson("editions.json");
        mPageWidth = intOf(editions, "page_width", 595);
        mPageHeight = intOf(editions, "page_height", 842);
        loadCategories(readJson("categories.json"));
        loadEditions(editions);
        loadSubscriptionTypes();
        mPromotions = readJson("promotions.json");
        loadPlaces(readJson("places.json"));
        loadVouchers(readJson("vouchers.json"));
        mArticlesChannel = readJson("articles.json");
        loadStories(mArticlesChannel);
        collectPublicFiles();
    }

    static File resolveDataDir() {
        String property = System.getProperty(DATA_PROPERTY);
        if (property != null && !property.trim().isEmpty()) {
            return new File(property.trim());
        }
        File workingDir = new File(System.getProperty("user.dir", ".")).getAbsoluteFile();
        File found = findUpwards(workingDir);
        if (found == null) {
            try {
                File codeSource = new File(PmxData.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                found = findUpwards(codeSource);
            } catch (Exception ignored) {
                // no code source to search from
            }
        }
        return found != null ? found : new File(workingDir, DEFAULT_DATA_PATH);
    }

    private static File findUpwards(File start) {
        for (File dir = start; dir != null; dir = dir.getParentFile()) {
            File candidate = new File(dir, DEFAULT_DATA_PATH);
            if (new File(candidate, "editions.json").isFile()) {
                return candidate;
            }
        }
        return null;
    }

    private JsonObject readJson(String name) throws IOException {
        byte[] bytes = Files.readAllBytes(file(name).toPath());
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The file at a path relative to the data folder; null if the path leaves the folder. */
    File file(String relativePath) throws IOException {
        File file = new File(mDir, relativePath).getCanonicalFile();
        if (!file.getPath().startsWith(mDir.getPath() + File.separator)) {
            return null;
        }
        return file;
    }

    byte[] read(String relativePath) throws IOException {
        File file = file(relativePath);
        if (file == null || !file.isFile()) {
            return null;
        }
        return Files.readAllBytes(file.toPath());
    }

    private void loadCategories(JsonObject root) {
        for (JsonElement element : root.getAsJsonArray("categories")) {
            JsonObject json = element.getAsJsonObject();
            Category category = new Category();
            category.mId = json.get("id").getAsLong();
            category.mParentId = json.has("parent_id") ? json.get("parent_id").getAsLong() : null;
            category.mName = json.get("name").getAsString();
            category.mWeight = intOf(json, "weight", 0);
            category.mTopic = json.has("topic") ? json.getAsJsonObject("topic") : null;
            mCategories.add(category);
            mCategoryById.put(category.mId, category);
        }
    }

    private void loadEditions(JsonObject root) throws IOException {
        for (JsonElement element : root.getAsJsonArray("editions")) {
            JsonObject json = element.getAsJsonObject();
            Edition edition = new Edition();
            edition.mId = json.get("id").getAsLong();
            edition.mTitle = json.get("title").getAsString();
            edition.mToken = stringOf(json, "token");
            edition.mVersion = stringOf(json, "version");
            edition.mPublishedAt = parseIsoDate(json.get("published_at").getAsString());
            for (JsonElement id : json.getAsJsonArray("category_ids")) {
                edition.mCategoryIds.add(id.getAsLong());
            }
            edition.mLanguage = stringOf(json, "language");
            edition.mDescription = stringOf(json, "description");
            edition.mIsPdf = "pdf".equals(stringOf(json, "format"));
            edition.mIsLandscapeSinglePage = boolOf(json, "landscape_single_page");
            edition.mIsTextModeEnabled = !json.has("text_mode_enabled") || boolOf(json, "text_mode_enabled");
            edition.mPrice = stringOf(json, "price");
            edition.mCurrency = stringOf(json, "currency");
            edition.mGoogleProductId = stringOf(json, "google_product_id");
            edition.mAmazonSku = stringOf(json, "amazon_sku");
            edition.mPreviewPages = intOf(json, "preview_pages", 0);
            edition.mIsSinglePurchaseRequired = boolOf(json, "single_purchase_required");
            edition.mShop = json.has("shop") && json.get("shop").isJsonObject() ? json.getAsJsonObject("shop") : null;
            edition.mIsDraft = boolOf(json, "draft");
            loadPages(edition, json.getAsJsonArray("pages"));
            if (edition.mIsPdf) {
                requireFile(editionPath(edition, edition.editionPdfName()));
                edition.mFiles.put(edition.editionPdfName(), editionPath(edition, edition.editionPdfName()));
            }
            requireFile(edition.coverPath());
            mEditions.add(edition);
            mEditionById.put(edition.mId, edition);
        }
        Collections.sort(mEditions, new Comparator<Edition>() {
            @Override
            public int compare(Edition a, Edition b) {
                int byDate = b.mPublishedAt.compareTo(a.mPublishedAt);
                return byDate != 0 ? byDate : Long.compare(b.mId, a.mId);
            }
        });
    }

    private void loadPages(Edition edition, JsonArray pages) throws IOException {
        for (int index = 0; index < pages.size(); index++) {
            JsonObject json = pages.get(index).getAsJsonObject();
            Page page = new Page();
            page.mPosition = index + 1;
            page.mId = edition.mId * 100 + page.mPosition;
            page.mTitle = json.get("title").getAsString();
            page.mText = json.get("text").getAsString();
            page.mJpgName = "pages/" + page.mPosition + ".jpg";
            edition.mFiles.put(page.mJpgName, requireFile(editionPath(edition, page.mPosition + ".jpg")));
            if (edition.mIsPdf) {
                page.mPdfName = "pages/" + page.mPosition + ".pdf";
                edition.mFiles.put(page.mPdfName, requireFile(editionPath(edition, page.mPosition + ".pdf")));
            }
            page.mTextWidgetId = page.mId * 100 + 1;
            JsonArray widgets = json.getAsJsonArray("widgets");
            for (int w = 0; w < widgets.size(); w++) {
                page.mWidgets.add(loadWidget(edition, page, w, widgets.get(w).getAsJsonObject()));
            }
            edition.mPages.add(page);
        }
    }

    private WidgetDef loadWidget(Edition edition, Page page, int index, JsonObject json) throws IOException {
        WidgetDef widget = new WidgetDef();
        widget.mId = page.mId * 100 + index + 2;
        widget.mType = json.get("type").getAsString();
        widget.mX = intOf(json, "x", 0);
        widget.mY = intOf(json, "y", 0);
        widget.mWidth = intOf(json, "width", 0);
        widget.mHeight = intOf(json, "height", 0);
        widget.mDescription = stringOf(json, "description");
        widget.mIcon = stringOf(json, "icon");
        if (json.has("file")) {
            String path = json.get("file").getAsString();
            widget.mFileName = path;
            edition.mFiles.put(path, requireFile(path));
        }
        if (json.has("folder")) {
            String folder = json.get("folder").getAsString();
            File dir = file(folder);
            if (dir == null || !new File(dir, "index.html").isFile()) {
                throw new IOException("widget folder without index.html: " + folder);
            }
            widget.mFileName = folder + ".zip";
            edition.mFiles.put(widget.mFileName, "zip:" + folder);
        }
        widget.mTargetPosition = intOf(json, "target_position", 0);
        widget.mPage = stringOf(json, "url");
        widget.mDeepEditionId = json.has("edition_id") ? json.get("edition_id").getAsLong() : 0;
        widget.mDeepPosition = intOf(json, "page_position", 1);
        return widget;
    }

    private String requireFile(String path) throws IOException {
        File file = file(path);
        if (file == null || !file.isFile()) {
            throw new IOException("missing data file: " + path);
        }
        return path;
    }

    private static String editionPath(Edition edition, String name) {
        return "editions/" + edition.mId + "/" + name;
    }

    private void loadSubscriptionTypes() {
        if (!mProfile.has("subscription_types")) {
            return;
        }
        for (JsonElement element : mProfile.getAsJsonArray("subscription_types")) {
            JsonObject json = element.getAsJsonObject();
            SubscriptionType type = new SubscriptionType();
            type.mId = json.get("id").getAsLong();
            type.mTitle = stringOf(json, "title");
            type.mDurationUnit = stringOf(json, "duration_unit");
            type.mDurationAmount = intOf(json, "duration_amount", 1);
            type.mPrice = stringOf(json, "price");
            type.mCurrency = stringOf(json, "currency");
            type.mGoogleProductId = stringOf(json, "google_product_id");
            type.mAmazonSku = stringOf(json, "amazon_sku");
            if (json.has("category_ids")) {
                for (JsonElement id : json.getAsJsonArray("category_ids")) {
                    type.mCategoryIds.add(id.getAsLong());
                }
            }
            mSubscriptionTypes.add(type);
        }
    }

    private void loadPlaces(JsonObject root) {
        for (JsonElement element : root.getAsJsonArray("places")) {
            JsonObject json = element.getAsJsonObject();
            Place place = new Place();
            place.mId = json.get("id").getAsLong();
            place.mName = stringOf(json, "name");
            place.mLat = json.get("lat").getAsDouble();
            place.mLng = json.get("lng").getAsDouble();
            place.mRadius = intOf(json, "radius", 250);
            place.mMessage = stringOf(json, "message");
            place.mPage = stringOf(json, "page");
            mPlaces.add(place);
        }
    }

    private void loadVouchers(JsonObject root) {
        for (JsonElement element : root.getAsJsonArray("vouchers")) {
            JsonObject json = element.getAsJsonObject();
            Voucher voucher = new Voucher();
            voucher.mCode = json.get("code").getAsString();
            if (json.has("edition_ids")) {
                for (JsonElement id : json.getAsJsonArray("edition_ids")) {
                    voucher.mEditionIds.add(id.getAsLong());
                }
            }
            voucher.mSubscriptionTypeId = json.has("subscription_type_id") ? json.get("subscription_type_id").getAsLong() : 0;
            voucher.mDays = intOf(json, "days", 0);
            mVouchers.add(voucher);
        }
    }

    private void loadStories(JsonObject root) {
        for (JsonElement element : root.getAsJsonArray("sections")) {
            JsonObject json = element.getAsJsonObject();
            Section section = new Section();
            section.mId = json.get("id").getAsString();
            section.mName = stringOf(json, "name");
            section.mPosition = intOf(json, "position", 0);
            mSections.add(section);
        }
        for (JsonElement element : root.getAsJsonArray("articles")) {
            JsonObject json = element.getAsJsonObject();
            Article article = new Article();
            article.mId = json.get("id").getAsString();
            article.mSectionId = stringOf(json, "section_id");
            article.mDepartment = stringOf(json, "department");
            article.mHeadline = stringOf(json, "headline");
            article.mPublishDate = stringOf(json, "publish_date");
            article.mImage = stringOf(json, "image");
            article.mText = stringOf(json, "text");
            mArticles.add(article);
        }
        Collections.sort(mArticles, new Comparator<Article>() {
            @Override
            public int compare(Article a, Article b) {
                return b.mPublishDate.compareTo(a.mPublishDate);
            }
        });
    }

    private void collectPublicFiles() {
        File images = new File(mDir, "images");
        String[] names = images.list();
        if (names != null) {
            for (String name : names) {
                mPublicFiles.add("images/" + name);
            }
        }
        for (Article article : mArticles) {
            if (article.mImage != null) {
                mPublicFiles.add(article.mImage);
            }
        }
        addPublicFiles(mProfile, "special_interests", "icon");
    }

    private void addPublicFiles(JsonObject root, String arrayName, String key) {
        if (!root.has(arrayName)) {
            return;
        }
        for (JsonElement element : root.getAsJsonArray(arrayName)) {
            String path = stringOf(element.getAsJsonObject(), key);
            if (path != null) {
                mPublicFiles.add(path);
            }
        }
    }

    /** The category and all its descendants. */
    Set<Long> withDescendants(Set<Long> categoryIds) {
        Set<Long> result = new HashSet<>(categoryIds);
        boolean added = true;
        while (added) {
            added = false;
            for (Category category : mCategories) {
                if (category.mParentId != null && result.contains(category.mParentId) && result.add(category.mId)) {
                    added = true;
                }
            }
        }
        return result;
    }

    /** The edition's categories and all their ancestors. */
    Set<Long> withAncestors(List<Long> categoryIds) {
        Set<Long> result = new HashSet<>();
        for (Long id : categoryIds) {
            Long current = id;
            while (current != null && result.add(current)) {
                Category category = mCategoryById.get(current);
                current = category == null ? null : category.mParentId;
            }
        }
        return result;
    }

    SubscriptionType subscriptionType(long id) {
        for (SubscriptionType type : mSubscriptionTypes) {
            if (type.mId == id) {
                return type;
            }
        }
        return null;
    }

    static int intOf(JsonObject json, String key, int fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : fallback;
    }

    static boolean boolOf(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() && json.get(key).getAsBoolean();
    }

    static String stringOf(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    static Date parseIsoDate(String text) {
        try {
            return isoFormat().parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date: " + text, e);
        }
    }

    static String formatIsoDate(Date date) {
        return isoFormat().format(date);
    }

    static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
