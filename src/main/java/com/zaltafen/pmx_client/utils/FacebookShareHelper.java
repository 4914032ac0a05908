/*
 * Shares a link to the app's store page through the Facebook share dialog. The post uses the app
 * name as title, the store URL as link and the last stored cover URL as image. The cover argument
 * only picks which description text is used.
 */
package com.zaltafen.pmx_client.utils;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;

public class FacebookShareHelper {

	private final static String LOG_TAG = FacebookShareHelper.class.getSimpleName();

	public FacebookShareHelper() {

	}

	public void postOnFacebookWall(Activity activity) throws FacebookException, CoverNotFoundException {
		postOnFacebookWall(activity, "");
	}
	
	/**
	 * The cover text itself is never put into the post. An empty or null cover selects the generic
	 * app description, and any other value selects the edition description. The image is always
	 * the last cover URL from DatabaseHelper, whatever cover is passed.
	 */
	public void postOnFacebookWall(Activity activity, String cover) throws FacebookException, CoverNotFoundException {		
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentTitle(activity.getString(R.string.app_name))
				.setContentDescription(getShareFacebookDescription(activity,cover))
				.setContentUrl(Uri.parse(Utils.getStoreUrl()))
				.setImageUrl(Uri.parse(DatabaseHelper.getLastCoverUrl()))
				.build();
		ShareDialog.show(activity, content);		
	}
	
	
	/**
	 * Generates a Facebook share message
	 * 
	 * @return the share message
	 */
	private String getShareFacebookDescription(Activity activity, String cover) {
		// Both string resources get the same two format arguments, the app name and the store URL,
		// so they differ only in their resource text.
		String shareFacebookDescription = TextUtils.isEmpty(cover) ? activity.getString(R.string.share_app_facebook_body,
				activity.getString(R.string.app_name), Utils.getStoreUrl()) : activity.getString(
				R.string.share_edition_facebook_body, activity.getString(R.string.app_name), Utils.getStoreUrl());
		return shareFacebookDescription;
	}

}
