package com.zaltafen.pmx_client.models.profile;

import com.google.gson.annotations.SerializedName;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.hal.embedded.CoversContainerEmbedded;
import com.zaltafen.pmx_client.models.hal.links.CoversContainerLinks;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class, that encapsulates and unwraps the collection of {@linkplain Cover}s
 * loaded from the JSON feed.
 * For JSON deserialization GSON is used, {@linkplain com.google.gson.annotations.SerializedName}
 * is used to override the default naming behaviour of GSON.
 */
public class CoversContainer {

    @SerializedName("_embedded") private CoversContainerEmbedded mEmbedded;
    @SerializedName("_links") private CoversContainerLinks mLinks;
    @SerializedName("total_pages") public int mTotalPages;
    @SerializedName("current_page") public int mCurrentPageNumber;

    /**
     * Provides access to covers collection.
     * Initializes the urls from HAL links of every single cover.
     * @see com.zaltafen.pmx_client.models.hal.embedded.CoversContainerEmbedded#mCovers
     * @return Collection of covers, an empty one if nothing is embedded.
     */
    public List<Cover> getCovers() {
        List<Cover> covers;
        if (mEmbedded == null) {
            covers =  new ArrayList<>();
        } else {
            initUrlsFromJsonHalLinksOfCovers();
            covers = mEmbedded.mCovers;
        }

        return covers;
    }

    /**
     * Initializes the urls of covers from their JSON hal links.
     */
    private void initUrlsFromJsonHalLinksOfCovers() {
        for (Cover cover : mEmbedded.mCovers) {
            cover.initUrlsFromJsonHalLinks();
        }
    }

    /**
     * Provides access to own pagination url, for the current container.
     * @return Url String
     * @throws LinkNotInJsonException The current json is missing some urls.
     */
    public String getSelfUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("self");
        }
        return mLinks.getSelfUrl();
    }

    /**
     * Provides access to next pagination url, for the next portion of covers.
     * @return Url String
     * @throws LinkNotInJsonException The current json is missing some urls.
     */
    public String getNextUrl() throws LinkNotInJsonException {
        if (mLinks == null) {
            throw new LinkNotInJsonException("next");
        }
        return mLinks.getNextUrl();
    }
}
