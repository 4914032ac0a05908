/*
 * Feeds a toolbar search dropdown, turning a list of search results into rows that each show a
 * page headline and a text excerpt. Each getView call stores the parent's context, reuses or
 * inflates a row while pointing the shared mHolder field at that row's views, then fills those
 * views. That order matters because the fill steps read mContext and mHolder instead of taking
 * them as arguments. setItems swaps in a new list and addItems appends to the current one, and
 * both refresh the list view.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class ToolbarSearchAdapter extends BaseToolbarAdapter<SearchResult> {

    private static final String LOG_TAG = ToolbarSearchAdapter.class.getSimpleName();

    /**
     * Character limit passed to UiUtils when the excerpt for a result is prepared.
     */
    public static final int RESULT_CHAR_COUNT = 50;

    private Context mContext;

    private List<SearchResult> mSearchResults = new ArrayList<>();
    /**
     * Refers to the holder of whichever row getView is filling at the moment, and is reassigned on
     * every call.
     */
    private ViewHolder mHolder;

    private class ViewHolder {
        public TextView mText;
        public TextView mHeadline;
        public RelativeLayout mSearchResultContainer;
    }

    @Override
    public long getItemId(int position) {
        // Uses the search result's own mId as the row id.
        return mSearchResults.get(position).mId;
    }

    @Override
    public Object getItem(int position) {
        return mSearchResults.get(position);
    }

    @Override
    public int getCount() {
        return mSearchResults.size();
    }

    @Override
    public boolean isEmpty() {
        // Also reports empty when the list reference is null.
        return mSearchResults == null || mSearchResults.isEmpty();
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void setItems(List<SearchResult> items) {
        // Keeps the caller's list itself, so a later addItems appends to that same list.
        mSearchResults = items;
        notifyDataSetChanged();
    }

    @Override
    public void addItems(List<SearchResult> items) {
        mSearchResults.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public Class<SearchResult> getItemClass() {
        return SearchResult.class;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        initContext(parent);
        final View view = getViewAndInitHolder(convertView);
        setUpListItemLayout(position);
        return view;
    }

    private void initContext(ViewGroup parent) {
        mContext = parent.getContext();
    }

    private View getViewAndInitHolder(View convertView) {
        View view;
        if (convertView == null) {
            view = inflateViewAndInitHolder();
        } else {
            view = convertView;
            // A recycled row carries the holder that was attached with setTag when it was first
            // inflated.
            mHolder = (ViewHolder) view.getTag();
        }
        return view;
    }

    private View inflateViewAndInitHolder() {
        View view;
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // Inflated with no parent, so the list view attaches the row itself.
        view = layoutInflater.inflate(R.layout.search_results_list_item, null);
        mHolder = new ViewHolder();
        mHolder.mSearchResultContainer = (RelativeLayout) view.findViewById(R.id.search_results_item_container);
        mHolder.mHeadline = (TextView) view.findViewById(R.id.search_results_item_headline);
        mHolder.mText = (TextView) view.findViewById(R.id.search_results_item_article_text);
        view.setTag(mHolder);
        return view;
    }

    private void setUpListItemLayout(int position) {
        SearchResult searchResult = mSearchResults.get(position);
        setUpBackground(position);
        setUpTexts(searchResult);
    }

    private void setUpBackground(int position) {
        // Alternates row backgrounds: position 3 gives 3 % 2 = 1, so that row uses the secondary
        // selector.
        final boolean isPrimaryListItem = position % 2 == 0;
        if (isPrimaryListItem) {
            mHolder.mSearchResultContainer.setBackgroundResource(R.drawable.search_result_primary_selector);
        } else {
            mHolder.mSearchResultContainer.setBackgroundResource(R.drawable.search_result_secondary_selector);
        }
    }

    private void setUpTexts(SearchResult searchResult) {
        // Fills the page string resource with the result's page position to build the headline.
        String resultHeadline = mContext.getString(R.string.page, searchResult.mPagePosition);
        mHolder.mHeadline.setText(resultHeadline);
        UiUtils.prepareTextViewForSearchResult(searchResult, mHolder.mText, RESULT_CHAR_COUNT);
    }
}
