/*
 * Carries one search hit between Gson, which fills the fields by their SerializedName keys, and
 * Android components, which pass it on as a Parcelable. writeToParcel and the private Parcel
 * constructor keep the same field order and must change together.
 */
package com.zaltafen.pmx_client.models.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.interfaces.HasId;

import java.util.Date;

/**
 * A text widget of an edition that contains the search phrase. The server sends the page and
 * widget fields within a cover's "search_results"; the edition and phrase fields are filled in
 * by the app.
 */
public class SearchResult implements HasId<Long>, Parcelable {

    /**
     * getId also returns this through the HasId interface, boxed as a Long.
     */
    @SerializedName("id")
    public long mId;
    @SerializedName("edition_id")
    public long mEditionId;
    @SerializedName("page_id")
    public long mPageId;
    @SerializedName("page_position")
    public int mPagePosition;
    @SerializedName("page_index")
    public int mPageIndex;
    @SerializedName("widget_id")
    public long mTextWidgetId;
    @SerializedName("text")
    public String mArticleText;
    @SerializedName("search_phrase")
    public String mSearchPhrase;
    @SerializedName("edition_title")
    public String mEditionTitle;
    @SerializedName("edition_published_at")
    public Date mEditionPublishedAt;
    @SerializedName("cover_url")
    public String mCoverImageUrl;

    public SearchResult() {
        // Gson needs a no-arg constructor
    }

    /**
     * Builds a result known only by its id and edition; every other field keeps its default.
     */
    public SearchResult(long id, long editionId) {
        mId = id;
        mEditionId = editionId;
    }

    @Override
    public Long getId() {
        return mId;
    }

    //PARCELABLE IMPLEMENTATION BEGIN

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mId);
        out.writeLong(mEditionId);
        out.writeLong(mPageId);
        out.writeInt(mPagePosition);
        out.writeInt(mPageIndex);
        out.writeLong(mTextWidgetId);
        out.writeString(mArticleText);
        out.writeString(mSearchPhrase);
        out.writeString(mEditionTitle);
        // A missing date is written as -1 because a Parcel long cannot hold null; the Parcel
        // constructor turns -1 back into null.
        out.writeLong(mEditionPublishedAt == null ? -1 : mEditionPublishedAt.getTime());
        out.writeString(mCoverImageUrl);
    }

    /**
     * Android looks up this static CREATOR field to rebuild results, and arrays of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<SearchResult> CREATOR =
            new Parcelable.Creator<SearchResult>() {
                @Override
                public SearchResult createFromParcel(Parcel in) {
                    return new SearchResult(in);
                }

                @Override
                public SearchResult[] newArray(int size) {
                    return new SearchResult[size];
                }
            };

    /**
     * Reads in exactly the order writeToParcel writes: three longs, two ints, a long, three
     * strings, the date long and the cover string. Reading out of order would shift every later
     * value.
     */
    private SearchResult(Parcel in) {
        mId = in.readLong();
        mEditionId = in.readLong();
        mPageId = in.readLong();
        mPagePosition = in.readInt();
        mPageIndex = in.readInt();
        mTextWidgetId = in.readLong();
        mArticleText = in.readString();
        mSearchPhrase = in.readString();
        mEditionTitle = in.readString();
        long publishedAt = in.readLong();
        // Any other value is taken as milliseconds since the epoch, as Date.getTime produced it.
        mEditionPublishedAt = publishedAt == -1 ? null : new Date(publishedAt);
        mCoverImageUrl = in.readString();
    }
    //PARCELABLE IMPLEMENTATION END
}
