/*
 * Replacement for the PMX delivery server (part of pmxserver, see PmxServer): the accounts it keeps
 * in memory for its lifetime. Users (anonymous or registered, AccountHelper / LoginFragment /
 * RegisterFragment), their auth tokens, devices, push tokens, bought editions, subscriptions
 * (UserEmbedded: google / amazon / other), redeemed vouchers, and the set of receipts known to be
 * valid: a receipt is accepted only when a test has added it with PmxServer.acceptReceipt.
 */
package pmxserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/** Users, tokens, purchases, subscriptions and vouchers of the PMX server replacement. */
final class PmxAccounts {

    static final int STORE_GOOGLE = 0;
    static final int STORE_AMAZON = 1;
    static final int STORE_OTHER = 2;

    private static final String[] PRODUCT_KEYS = {"productId", "sku"};
    private static final String[] ORDER_KEYS = {"orderId", "receiptId", "purchaseToken"};
    private static final String[] TIME_KEYS = {"purchaseTime", "purchaseDate"};

    /** A user of the app, anonymous until registered. */
    static final class User {
        long mId;
        String mPublicId;
        String mToken;
        boolean mIsAnonymous = true;
        String mEmail;
        String mPasswordSalt;
        String mPasswordHash;
        final Set<Long> mEditionIds = new LinkedHashSet<>();
        final List<Subscription> mSubscriptions = new ArrayList<>();
        final Set<String> mDevices = new LinkedHashSet<>();
        final Set<String> mPushTokens = new LinkedHashSet<>();
        final Set<String> mRedeemedVouchers = new HashSet<>();
        final Set<String> mUsedReceipts = new HashSet<>();
    }

    /** A subscription of a user, bought in a store or given by a voucher. */
    static final class Subscription {
        long mId;
        long mUserId;
        long mTypeId;
        int mStore;
        long mFrom;
        long mTo;
        boolean mIsCancelled;

        boolean isActive(long now) {
            return mFrom <= now && now <= mTo;
        }
    }

    /** A receipt found in a purchase or restore request. */
    static final class Receipt {
        String mProductId;
        final Set<String> mOrderIds = new LinkedHashSet<>();
        long mTime;

        String key() {
            return mProductId + "|" + (mOrderIds.isEmpty() ? "" : mOrderIds.iterator().next());
        }
    }

    private final PmxData mData;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, User> mUsersByToken = new HashMap<>();
    private final Map<String, User> mUsersByEmail = new HashMap<>();
    private final Map<Long, Subscription> mSubscriptions = new LinkedHashMap<>();
    private final Set<String> mValidReceipts = new HashSet<>();
    private long mNextUserId = 1;
    private long mNextSubscriptionId = 1;

    PmxAccounts(PmxData data) {
        mData = data;
    }

    synchronized void acceptReceipt(String productId, String orderId) {
        mValidReceipts.add(productId + "\u0000" + orderId);
    }

    synchronized User userByToken(String token) {
        return token == null ? null : mUsersByToken.get(token);
    }

    synchronized User createAnonymousUser(String deviceId) {
        User user = new User();
        user.mId = mNextUserId++;
        user.mPublicId = UUID.randomUUID().toString();
        user.mToken = newToken();
        if (deviceId != null && !deviceId.isEmpty()) {
            user.mDevices.add(deviceId);
        }
        mUsersByToken.put(user.mToken, user);
        return user;
    }

    /** The outcome of a registration: the registered user, or the error text. */
    static final class Registration {
        User mUser;
        String mError;
    }

    /**
     * Registers the anonymous user with the credentials (keeping what it bought); a caller that is
     * not an anonymous user gets a new account.
     */
    synchronized Registration register(User caller, String email, String password) {
        Registration registration = new Registration();
        registration.mError = validateCredentials(email, password);
        if (registration.mError == null && mUsersByEmail.containsKey(normalizeEmail(email))) {
            registration.mError = "Email has already been taken";
        }
        if (registration.mError != null) {
            return registration;
        }
        User user = caller != null && caller.mIsAnonymous ? caller : createAnonymousUser(null);
        user.mIsAnonymous = false;
        user.mEmail = email.trim();
        user.mPasswordSalt = newToken().substring(0, 16);
        user.mPasswordHash = hash(user.mPasswordSalt, password);
        mUsersByEmail.put(normalizeEmail(email), user);
        registration.mUser = user;
        return registration;
    }

    private static String validateCredentials(String email, String password) {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "Email is invalid";
        }
        if (password == null || password.length() < 6) {
            return "Password is too short (minimum is 6 characters)";
        }
        return null;
    }

    /** The registered user with these credentials, or null. */
    synchronized User login(String email, String password) {
        if (email == null || password == null) {
            return null;
        }
        User user = mUsersByEmail.get(normalizeEmail(email));
        if (user == null || !hash(user.mPasswordSalt, password).equals(user.mPasswordHash)) {
            return null;
        }
        return user;
    }

    /** Logs the device out of the user's account: the device gets a new anonymous account. */
    synchronized User logout(User user, String deviceId) {
        if (deviceId != null) {
            user.mDevices.remove(deviceId);
        }
        return createAnonymousUser(deviceId);
    }

    synchronized void addPushToken(User user, String token) {
        user.mPushTokens.add(token);
    }

    synchronized Set<String> pushTokensOf(User user) {
        return new LinkedHashSet<>(user.mPushTokens);
    }

    synchronized Set<String> devicesOf(User user) {
        return new LinkedHashSet<>(user.mDevices);
    }

    synchronized Subscription subscription(long id) {
        return mSubscriptions.get(id);
    }

    synchronized List<Subscription> subscriptionsOf(User user) {
        return new ArrayList<>(user.mSubscriptions);
    }

    synchronized Set<Long> editionIdsOf(User user) {
        return new LinkedHashSet<>(user.mEditionIds);
    }

    synchronized boolean cancel(Subscription subscription) {
        if (subscription.mIsCancelled) {
            return false;
        }
        subscription.mIsCancelled = true;
        return true;
    }

    /**
     * Redeems a voucher for the user; returns an error text, or null when done.
     */
    synchronized String redeemVoucher(User user, String code, long now) {
        PmxData.Voucher voucher = null;
        for (PmxData.Voucher candidate : mData.mVouchers) {
            if (code != null && candidate.mCode.equalsIgnoreCase(code.trim())) {
                voucher = candidate;
            }
        }
        if (voucher == null) {
            return "Voucher code is invalid";
        }
        if (user.mRedeemedVouchers.contains(voucher.mCode)) {
            return "Voucher code has already been redeemed";
        }
        user.mRedeemedVouchers.add(voucher.mCode);
        user.mEditionIds.addAll(voucher.mEditionIds);
        if (voucher.mSubscriptionTypeId != 0) {
            Subscription subscription = newSubscription(user, voucher.mSubscriptionTypeId, STORE_OTHER, now);
            Calendar to = calendar(now);
            to.add(Calendar.DAY_OF_MONTH, voucher.mDays > 0 ? voucher.mDays : 30);
            subscription.mTo = to.getTimeInMillis();
        }
        return null;
    }

    /**
     * Applies the receipts of a purchase or restore request of one store. Only receipts in the set
     * of valid receipts count. editions / subscriptions say which products may be granted.
     * Returns the number of receipts granted.
     */
    synchronized int applyReceipts(User user, List<Receipt> receipts, int store, boolean editions,
                                   boolean subscriptions, long now) {
        int granted = 0;
        for (Receipt receipt : receipts) {
            if (!isValid(receipt)) {
                continue;
            }
            PmxData.Edition edition = editions ? editionOfProduct(receipt.mProductId, store) : null;
            PmxData.SubscriptionType type = subscriptions ? typeOfProduct(receipt.mProductId, store) : null;
            if (edition == null && type == null) {
                continue;
            }
            granted++;
            if (edition != null) {
                user.mEditionIds.add(edition.mId);
            }
            String key = store + "|" + receipt.key();
            if (type != null && user.mUsedReceipts.add(key)) {
                long from = receipt.mTime > 0 && receipt.mTime <= now ? receipt.mTime : now;
                Subscription subscription = newSubscription(user, type.mId, store, from);
                subscription.mTo = end(type, from);
            }
        }
        return granted;
    }

    private boolean isValid(Receipt receipt) {
        for (String orderId : receipt.mOrderIds) {
            if (mValidReceipts.contains(receipt.mProductId + "\u0000" + orderId)) {
                return true;
            }
        }
        return false;
    }

    private PmxData.Edition editionOfProduct(String productId, int store) {
        for (PmxData.Edition edition : mData.mEditions) {
            String id = store == STORE_GOOGLE ? edition.mGoogleProductId : edition.mAmazonSku;
            if (productId.equals(id) && edition.isPaid()) {
                return edition;
            }
        }
        return null;
    }

    private PmxData.SubscriptionType typeOfProduct(String productId, int store) {
        for (PmxData.SubscriptionType type : mData.mSubscriptionTypes) {
            String id = store == STORE_GOOGLE ? type.mGoogleProductId : type.mAmazonSku;
            if (productId.equals(id)) {
                return type;
            }
        }
        return null;
    }

    private Subscription newSubscription(User user, long typeId, int store, long from) {
        Subscription subscription = new Subscription();
        subscription.mId = mNextSubscriptionId++;
        subscription.mUserId = user.mId;
        subscription.mTypeId = typeId;
        subscription.mStore = store;
        subscription.mFrom = from;
        subscription.mTo = from;
        user.mSubscriptions.add(subscription);
        mSubscriptions.put(subscription.mId, subscription);
        return subscription;
    }

    private static long end(PmxData.SubscriptionType type, long from) {
        Calendar calendar = calendar(from);
        String unit = type.mDurationUnit == null ? "months" : type.mDurationUnit.toLowerCase(Locale.ROOT);
        int amount = Math.max(1, type.mDurationAmount);
        if (unit.startsWith("year")) {
            calendar.add(Calendar.YEAR, amount);
        } else if (unit.startsWith("week")) {
            calendar.add(Calendar.WEEK_OF_YEAR, amount);
        } else if (unit.startsWith("day")) {
            calendar.add(Calendar.DAY_OF_MONTH, amount);
        } else {
            calendar.add(Calendar.MONTH, amount);
        }
        return calendar.getTimeInMillis();
    }

    private static Calendar calendar(long millis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Whether the user may read the whole edition: free editions, bought ones, and paid ones that
     * an active subscription of a matching category covers (not those that need a single purchase;
     * a subscription covers editions published up to its end).
     */
    synchronized boolean isEntitled(User user, PmxData.Edition edition, long now) {
        if (!edition.isPaid()) {
            return true;
        }
        if (user == null) {
            return false;
        }
        if (user.mEditionIds.contains(edition.mId)) {
            return true;
        }
        if (edition.mIsSinglePurchaseRequired) {
            return false;
        }
        Set<Long> categories = mData.withAncestors(edition.mCategoryIds);
        for (Subscription subscription : user.mSubscriptions) {
            PmxData.SubscriptionType type = mData.subscriptionType(subscription.mTypeId);
            if (type == null || !subscription.isActive(now) || edition.mPublishedAt.getTime() > subscription.mTo) {
                continue;
            }
            if (type.mCategoryIds.isEmpty()) {
                return true;
            }
            for (Long categoryId : type.mCategoryIds) {
                if (categories.contains(categoryId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The receipts in a request body: every JSON object that names a product (productId / sku) and an
     * order (orderId / receiptId / purchaseToken).
     */
    static List<Receipt> findReceipts(String body) {
        List<Receipt> receipts = new ArrayList<>();
        try {
            collectReceipts(JsonParser.parseString(body), receipts);
        } catch (RuntimeException e) {
            // not JSON: no receipt
        }
        return receipts;
    }

    private static void collectReceipts(JsonElement element, List<Receipt> receipts) {
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectReceipts(child, receipts);
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            Receipt receipt = receiptOf(object);
            if (receipt != null) {
                receipts.add(receipt);
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                collectReceipts(entry.getValue(), receipts);
            }
        }
    }

    private static Receipt receiptOf(JsonObject object) {
        String productId = firstString(object, PRODUCT_KEYS);
        if (productId == null) {
            return null;
        }
        Receipt receipt = new Receipt();
        receipt.mProductId = productId;
        for (String key : ORDER_KEYS) {
            String value = stringValue(object.get(key));
            if (value != null) {
                receipt.mOrderIds.add(value);
            }
        }
        if (receipt.mOrderIds.isEmpty()) {
            return null;
        }
        String time = firstString(object, TIME_KEYS);
        if (time != null) {
            try {
                receipt.mTime = Long.parseLong(time);
            } catch (NumberFormatException ignored) {
                receipt.mTime = 0;
            }
        }
        return receipt;
    }

    private static String firstString(JsonObject object, String[] keys) {
        for (String key : keys) {
            String value = stringValue(object.get(key));
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static String stringValue(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        String value = primitive.getAsString();
        return value.isEmpty() ? null : value;
    }

    private String newToken() {
        byte[] bytes = new byte[20];
        mRandom.nextBytes(bytes);
        return PmxMedia.hex(bytes);
    }

    private static String normalizeEmail(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return PmxMedia.hex(digest.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
