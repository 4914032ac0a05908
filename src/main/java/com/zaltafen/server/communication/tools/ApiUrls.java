/*
 * Plain holder of endpoint address strings with public mutable fields and no logic. Every field
 * starts as null and keeps that value until it is assigned.
 */
package com.zaltafen.server.communication.tools;

public class ApiUrls {
    public String mRegisterUrl;
    public String mLoginUrl;
    public String mLogoutUrl;
    public String mCoversUrl;
    public String mSearchUrl;
    public String mArticlesUrl;
    public String mSectionsUrl;
    public String mVouchersUrl;
    public String mTermsUrl;
    public String mConditionsUrl;
    public String mProfileIconUrl;
    public String mGCMRegisterIdUrl;
    public String mGoogleRestoreUrl;
    public String mAmazonRestoreUrl;
    public String mPromotionUrl;
    public String mPlacesUrl;
    public String mPlacesCheckUrl;
    public String mGoogleSubscriptionsUrl;
    public String mAmazonSubscriptionsUrl;

    /*
        Google iap urls
     */
    public String mGooglePurchasesUrl;

    /*
        Amazon iap urls
     */
    public String mAmazonPurchasesUrl;
}
