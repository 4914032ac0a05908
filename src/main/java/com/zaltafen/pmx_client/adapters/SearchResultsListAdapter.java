package com.zaltafen.pmx_client.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseImageAdapter;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;

import java.io.InvalidObjectException;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Custom SearchResult adapter for displaying the results inside a ListView.
 */
public class SearchResultsListAdapter extends BaseImageAdapter implements StickyListHeadersAdapter {

    private static final String LOG_TAG = SearchResultsListAdapter.class.getSimpleName();

    /**
     * Character limit passed on when preparing the article text of a search result.
     */
    private static final int RESULT_CHAR_COUNT = 100;

    private List<SearchResult> mSearchResults;

    private LayoutInflater mInflater;

    /**
     * mHolder represents a search result item.
     */
    private ViewHolder mHolder;

    /**
     * mHeaderHolder represents the the search result's edition item header.
     * An header represents all search results published from the same edition.
     */
    private HeaderViewHolder mHeaderHolder;

    private class ViewHolder {
        private RelativeLayout mSearchResultContainer;
        private TextView mHeadline;
        private TextView mArticleText;
    }

    private class HeaderViewHolder {
        private NetworkImageView mImageView;
        private TextView mEditionTitle;
        private TextView mPublishedAt;
    }

    /**
     * Constructor for the adapter.
     * @param listView listView for which needs to be an adapter
     * @param results search results to be the content
     */
    public SearchResultsListAdapter(StickyListHeadersListView listView, List<SearchResult> results) {
        super(listView.getWrappedList());
        mSearchResults = results;
        mInflater = LayoutInflater.from(listView.getContext());
    }

    /**
     * Updates the SearchResults.
     * @param searchResults updated list of search results
     */
    public void setSearchResults(List<SearchResult> searchResults) {
        mSearchResults = searchResults;
    }

    @Override
    public int getCount() {
        return mSearchResults.size();
    }

    @Override
    public Object getItem(int i) {
        return mSearchResults.get(i);
    }

    @Override
    public long getItemId(int i) {
        return mSearchResults.get(i).mId;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        convertView = getViewAndInitHolder(convertView);

        setUpListItemLayout(position);

        return convertView;
    }

    private View getViewAndInitHolder(View convertView) {
        if (convertView == null) {
            convertView = inflateViewAndInitHolder();
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        return convertView;
    }

    private View inflateViewAndInitHolder() {
        View convertView;
        convertView = mInflater.inflate(R.layout.search_results_list_item, null);
        mHolder = new ViewHolder();
        mHolder.mSearchResultContainer = (RelativeLayout) convertView.findViewById(R.id.search_results_item_container);
        mHolder.mHeadline = (TextView) convertView.findViewById(R.id.search_results_item_headline);
        mHolder.mArticleText = (TextView) convertView.findViewById(R.id.search_results_item_article_text);
        convertView.setTag(mHolder);

        return convertView;
    }

    private void setUpListItemLayout(int position) {
        final SearchResult searchResult = mSearchResults.get(position);

        setUpBackground(position);

        setUpTexts(searchResult);
    }

    private void setUpBackground(int position) {
        if (position % 2 == 0) {
            mHolder.mSearchResultContainer.setBackgroundResource(R.drawable.search_result_primary_selector);
        } else {
            mHolder.mSearchResultContainer.setBackgroundResource(R.drawable.search_result_secondary_selector);
        }
    }

    private void setUpTexts(SearchResult searchResult) {
        String resultHeadline = mContext.getString(R.string.search_result_headline_kiosk,
                searchResult.mEditionTitle,
                searchResult.mPagePosition);
        mHolder.mHeadline.setText(resultHeadline);
        UiUtils.setTextBold(mHolder.mHeadline);
        UiUtils.prepareTextViewForSearchResult(searchResult, mHolder.mArticleText, RESULT_CHAR_COUNT);
    }

    /**
     * We have two types of items:
     * - header items
     * - search result bodies
     *
     * @return two as TypeCount
     */
    @Override
    public int getViewTypeCount() {

        return 2;
    }

    @Override
    public boolean isEmpty() {
        return mSearchResults.isEmpty();
    }

    @Override
    public View getHeaderView(int position, View convertHeaderView, ViewGroup parent) {
        convertHeaderView = getHeaderViewAndInitHolder(convertHeaderView);
        setUpListHeaderItemLayout(position);
        return convertHeaderView;
    }

    private View getHeaderViewAndInitHolder(View view) {
        if (view == null) {
            view = inflateHeaderViewAndInitHolder();
        } else {
            mHeaderHolder = (HeaderViewHolder) view.getTag();
        }
        return view;
    }

    private View inflateHeaderViewAndInitHolder() {
        View view;
        view = mInflater.inflate(R.layout.search_results_list_header_item, null);
        mHeaderHolder = new HeaderViewHolder();
        mHeaderHolder.mImageView = (NetworkImageView) view.findViewById(R.id.search_results_header_item_image);
        mHeaderHolder.mEditionTitle = (TextView) view.findViewById(R.id.search_results_header_item_edition_title);
        mHeaderHolder.mPublishedAt = (TextView) view.findViewById(R.id.search_results_header_item_published_at);
        view.setTag(mHeaderHolder);
        return view;
    }

    /**
     * Set up of a search result edition info header,
     * which represent the header for all search results from the same edition.
     * @param position position of the search result whose edition header is set up
     */
    private void setUpListHeaderItemLayout(int position) {
        final SearchResult searchResult = mSearchResults.get(position);
        setUpHeaderImage(searchResult);
        trySetUpHeaderTexts(searchResult);
    }

    private void setUpHeaderImage(SearchResult searchResult) {
        mHeaderHolder.mImageView.setImageUrl(searchResult.mCoverImageUrl, mImageLoader);
    }

    /**
     * Sets up the header texts and logs if the publish date can't be formatted.
     */
    private void trySetUpHeaderTexts(SearchResult searchResult) {
        try {
            setUpHeaderTexts(searchResult);
        } catch (InvalidObjectException e) {
            Log.e(LOG_TAG, ":: trySetUpHeaderTexts ::" + e.getMessage());
        }
    }

    private void setUpHeaderTexts(SearchResult searchResult) throws InvalidObjectException {
        mHeaderHolder.mEditionTitle.setText(searchResult.mEditionTitle);
        UiUtils.setTextBold(mHeaderHolder.mEditionTitle);
        mHeaderHolder.mPublishedAt.setText(Utils.formatDate(searchResult.mEditionPublishedAt));
    }

    @Override
    public long getHeaderId(int position) {
        return mSearchResults.get(position).mEditionId;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

}
