/*
 * Unwraps a JSON response shaped as {"channel":{..., "articles":[...]}} into a private nested
 * Channel through Gson, and getArticles hands out the article list.
 */
package com.zaltafen.pmx_client.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ArticlesChannel {

	private class Channel {
		@SerializedName("id")
		public String mId;
		@SerializedName("language")
		public String mLanguage;
		@SerializedName("title")
		public String mTitle;
		@SerializedName("description")
		public String mDescription;
		@SerializedName("link")
		public String mLink;
		@SerializedName("articles")
		private List<Article> mArticles;
	}

	@SerializedName("channel")
	public Channel mChannel;

	/**
	 * Returns the parsed list itself when present, otherwise a fresh empty list, so a missing
	 * channel or articles key never yields null.
	 */
	public List<Article> getArticles() {
		List<Article> articles = new ArrayList<>();

		if ((mChannel != null) && (mChannel.mArticles != null)) {
			articles = mChannel.mArticles;
		}

		return articles;
	}

}
