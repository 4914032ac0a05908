/*
 * Wraps a push registration token so that Gson emits it nested under two keys.
 */
package com.zaltafen.pmx_client.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class GCMRegistrationId {

	public static class Token {
		@SerializedName("token")
		public String mRegistrationId;
	}

	@SerializedName("push_token")
	public Token mPushToken;

	public GCMRegistrationId(String theRegistrationId) {
		mPushToken = new Token();
		mPushToken.mRegistrationId = theRegistrationId;
	}

	/**
	 * For the token abc the result is {"push_token":{"token":"abc"}}.
	 */
	public String toJSONString() {
		Gson aGson = new Gson();
		String aJSONString = aGson.toJson(this);

		return aJSONString;
	}

}
