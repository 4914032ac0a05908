/*
 * Drives the reader's navigation panel, where one list switches between search, page, bookmark,
 * image and sharing modes by swapping its adapter, alongside a title, search field, progress
 * circle, empty-state text, sharing container and toolbar icons. The presenter is built with the
 * edition id taken from the host activity's intent extras, and it updates the screen through the
 * ReaderNavigationView methods. The fragment sends search phrases to the presenter and posts typed
 * click events on the shared event bus. mListAdapter stays null until setListAdapter runs, so that
 * call has to come before the item, delete-mode, footer and clear methods that use it.
 */
package com.zaltafen.pmx_client.mvpviews.readernavigation;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.ToolbarBookmarkAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarImageAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarPageAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarSearchAdapter;
import com.zaltafen.pmx_client.adapters.ToolbarSpecialInterestsAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.mvpviews.base.MvpPmxBaseFragment;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationBookmarkItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationImageItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationSearchItemClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.ReaderNavigationSpecialInterestItemClickEvent;
import com.zaltafen.pmx_client.views.IconView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the list's click and long-click listeners itself, so initListView can register this
 * fragment directly.
 */
public class ReaderNavigationFragment extends MvpPmxBaseFragment<ReaderNavigationView, ReaderNavigationPresenter> implements ReaderNavigationView, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	// constants
	private static final int DURATION_GO_TO_TOP_BUTTON_TRANSLATION = 300;
	/**
	 * Duration in milliseconds of the smooth scroll that brings the selected page to the top of
	 * the list.
	 */
	private static final int DURATION_SCROLL_TO_POSITION_FROM_TOP = 300;

	// views
	private View mLayout;
	/**
	 * Slides into view once the list is scrolled past its first item; tapping it scrolls back to
	 * the top.
	 */
	private IconView mGoToTopButton;
	private TextView mTitle;
	private ListView mListView;
	private View mSearchInputContainer;
	private EditText mSearchInput;
	/**
	 * Holds the toolbar icon currently marked selected, so setSelectedToolbarIcon can unselect it
	 * before marking the next one.
	 */
	private View mSelectedToolbarIcon;
	/**
	 * Replaced by a new instance on every mode switch; item, delete-mode and page methods check
	 * its concrete class before acting.
	 */
	private BaseToolbarAdapter mListAdapter;
	private View mProgressView;
	private TextView mEmptyText;
	private View mSharingContainer;
	/**
	 * Inflated once and reused, so addPreviewFooter and removePreviewFooter always work on the
	 * same view instance.
	 */
	private View mPreviewFooterView;

	// intent data
	private long mEditionId;

	// mvp

	@Override
	public ReaderNavigationPresenter createPresenter() {
		// mEditionId stays 0 when the activity intent carried no extras.
		return new ReaderNavigationPresenter(mEditionId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initIntentExtras();
	}

	private void initIntentExtras() {
		// Reads the hosting activity's intent rather than fragment arguments; when the key is
		// absent, Bundle.getLong returns 0.
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			mEditionId = extras.getLong("intent_key_edition_id");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout parameters are not resolved against the
		// container.
		mLayout = inflater.inflate(R.layout.reader_navigation_fragment, null);
		initViews();
		return mLayout;
	}

	/**
	 * The scroll listener set in initListView uses mGoToTopButton, so the button is looked up
	 * first.
	 */
	private void initViews() {
		initGoToTopButton();
		initTitle();
		initSearchInput();
		initSearchInputIcon();
		initSharingContainer();
		initProgressView();
		initEmptyText();
		initListView();
		initPreviewFooterView();
	}

	private void initGoToTopButton() {
		mGoToTopButton = (IconView) mLayout.findViewById(R.id.reader_navigation_fragment_go_to_top_button);
		mGoToTopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Once the first row is visible again, the scroll listener slides the button back
				// out of view.
				mListView.smoothScrollToPosition(0);
			}
		});
	}

	private void initTitle() {
		mTitle = (TextView) mLayout.findViewById(R.id.reader_navigation_fragment_title);
	}

	private void initSearchInput() {
		mSearchInputContainer = mLayout.findViewById(R.id.reader_navigation_fragment_search_input_container);
		mSearchInput = (EditText) mLayout.findViewById(R.id.reader_navigation_fragment_search_input);
		mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action starts a search; any other action returns
				// false, so the default editor handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearchWithCurrentPhrase();
					handled = true;
				}
				return handled;
			}
		});
	}

	private void doSearchWithCurrentPhrase() {
		// The raw text, which may be empty, goes to the presenter, and the presenter decides what
		// to do with it.
		presenter.handleSearchPhrase(mSearchInput.getText().toString());
		UiUtils.dismissKeyboard(mContext, mSearchInput);
	}

	private void initSearchInputIcon() {
		// Tapping the icon and pressing the keyboard's search action share the same path through
		// doSearchWithCurrentPhrase.
		View searchIcon = mLayout.findViewById(R.id.reader_navigation_fragment_search_input_search_icon);
		searchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearchWithCurrentPhrase();
			}
		});
	}

	private void initSharingContainer() {
		mSharingContainer = mLayout.findViewById(R.id.reader_navigation_fragment_sharing_container);
	}

	private void initProgressView() {
		mProgressView = mLayout.findViewById(R.id.reader_navigation_fragment_progress_circle);
	}

	private void initEmptyText() {
		mEmptyText = (TextView) mLayout.findViewById(R.id.reader_navigation_fragment_empty_text);
	}

	private void initListView() {
		mListView = (ListView) mLayout.findViewById(R.id.reader_navigation_fragment_list_view);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// show or hide the go to top button depending on list position
				mGoToTopButton.animate().translationY(firstVisibleItem > 0 ? 0 : -mGoToTopButton.getHeight()).setDuration(DURATION_GO_TO_TOP_BUTTON_TRANSLATION);
			}
		});
	}

	private void initPreviewFooterView() {
		// Inflated once with no parent; the footer text is filled in later by addPreviewFooter.
		mPreviewFooterView = LayoutInflater.from(mContext).inflate(R.layout.preview_footer_layout, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The presenter's event bus subscription lasts from onResume until the matching call in
		// onStop.
		presenter.tryRegisterEventBus();
	}

	@Override
	public void onStop() {
		super.onStop();
		presenter.tryUnregisterEventBus();
	}

	/**
	 * Does not call super, so nothing is written to outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void setListAdapter(ToolbarAdapterType adapterType) {
		// A fresh adapter starts empty, so items from the previous mode disappear until the
		// presenter supplies new ones.
		mListAdapter = createListAdapter(adapterType);
		mListView.setAdapter(mListAdapter);
	}

	private BaseToolbarAdapter createListAdapter(ToolbarAdapterType adapterType) {
		BaseToolbarAdapter adapter;
		// PAGE and any type not listed both get a page adapter.
		switch (adapterType) {
		case SEARCH:
			adapter = new ToolbarSearchAdapter();
			break;
		case PAGE:
			adapter = new ToolbarPageAdapter(mContext);
			break;
		case BOOKMARK:
			adapter = new ToolbarBookmarkAdapter();
			break;
		case IMAGE:
			adapter = new ToolbarImageAdapter();
			break;
		case SHARING:
			adapter = new ToolbarSpecialInterestsAdapter(mContext);
			break;
		default:
			adapter = new ToolbarPageAdapter(mContext);
			break;
		}
		return adapter;
	}

	@Override
	public void setTitle(ToolbarAdapterType adapterType) {
		// SEARCH has no case here, so switching to search keeps whatever title was shown before.
		switch (adapterType) {
		case PAGE:
			mTitle.setText(R.string.toolbar_title_pages);
			break;
		case BOOKMARK:
			mTitle.setText(R.string.toolbar_title_bookmarks);
			break;
		case IMAGE:
			mTitle.setText(R.string.toolbar_title_images);
			break;
		case SHARING:
			mTitle.setText(R.string.button_text_social_media);
			break;
		default:
			break;
		}
	}

	@Override
	public void setSelectedToolbarIcon(ToolbarAdapterType adapterType) {
		if (mSelectedToolbarIcon != null) {
			mSelectedToolbarIcon.setSelected(false);
		}
		// The icon is looked up by id on each call; PAGE and any type not listed map to the page
		// button.
		mSelectedToolbarIcon = mLayout.findViewById(getSelectedToolbarIconId(adapterType));
		mSelectedToolbarIcon.setSelected(true);
	}

	private int getSelectedToolbarIconId(ToolbarAdapterType adapterType) {
		int iconId = R.id.toolbar_button_page;
		switch (adapterType) {
		case SEARCH:
			iconId = R.id.toolbar_button_search;
			break;
		case BOOKMARK:
			iconId = R.id.toolbar_button_bookmark;
			break;
		case IMAGE:
			iconId = R.id.toolbar_button_image;
			break;
		case SHARING:
			iconId = R.id.toolbar_button_share;
			break;
		default:
			break;
		}
		return iconId;
	}

	@Override
	public <Item> void showListItems(List<Item> items) {
		// Lists whose element class does not match the current adapter are dropped without notice,
		// for example results that arrive after the mode has changed.
		if (shouldShowListItems(items)) {
			mListAdapter.setItems(items);
		}
	}

	@SuppressWarnings("unchecked")
	private <Item> boolean shouldShowListItems(List<Item> items) {
		// Only the first element's runtime class is compared with the adapter's item class; an
		// empty list always passes, so a mode can be emptied through this path.
		return items.isEmpty() || Utils.equals(items.get(0).getClass(), mListAdapter.getItemClass());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <Item> void addListItems(List<Item> items) {
		if (shouldShowListItems(items)) {
			mListAdapter.addItems(items);
		}
	}

	@Override
	public void clearListItems() {
		// Hands the adapter a new empty list, which skips the item-class check in showListItems.
		mListAdapter.setItems(new ArrayList<Object>());
	}

	@Override
	public void hideEmptyText() {
		mEmptyText.setVisibility(View.GONE);
	}

	@Override
	public void showProgressView() {
		mProgressView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProgressView() {
		mProgressView.setVisibility(View.GONE);
	}

	@Override
	public void showEmptyText(ToolbarAdapterType adapterType) {
		mEmptyText.setVisibility(View.VISIBLE);
		mEmptyText.setText(getEmptyText(adapterType));
	}

	private String getEmptyText(ToolbarAdapterType adapterType) {
		String string;
		switch (adapterType) {
		case SEARCH:
			// The message includes the phrase currently in the input field, formatted into the
			// string resource.
			string = mContext.getString(R.string.no_search_results, mSearchInput.getText().toString());
			break;
		case BOOKMARK:
			string = mContext.getString(R.string.no_bookmarks_set_reader);
			break;
		case IMAGE:
			string = mContext.getString(R.string.no_images_available);
			break;
		// Page and sharing modes get an empty string, so the empty-text view turns visible but
		// shows nothing.
		default:
			string = "";
			break;
		}
		return string;
	}

	@Override
	public void showSearchInput() {
		mSearchInputContainer.setVisibility(View.VISIBLE);
		// The field takes focus before the keyboard is shown, so typed text goes into the search
		// input.
		mSearchInput.requestFocus();
		UiUtils.showKeyBoard(mContext, mSearchInput);
	}

	@Override
	public void hideSearchInput() {
		mSearchInputContainer.setVisibility(View.GONE);
	}

	@Override
	public void showSharingContainer() {
		mSharingContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideSharingContainer() {
		mSharingContainer.setVisibility(View.GONE);
	}

	@Override
	public void toastMessageLong(int messageId) {
		toastLong(messageId);
	}

	@Override
	public boolean isInDeleteMode() {
		// Returns false whenever the list is not showing bookmarks.
		return mListAdapter instanceof ToolbarBookmarkAdapter && ((ToolbarBookmarkAdapter) mListAdapter).isInDeleteMode();
	}

	@Override
	public void setDeleteMode(boolean isInDeleteMode) {
		// Does nothing unless bookmarks are shown and the branding flag enables deletion.
		if (mListAdapter instanceof ToolbarBookmarkAdapter && Branding.getBoolean("deletion_mode_enabled")) {
			ToolbarBookmarkAdapter bookmarkAdapter = (ToolbarBookmarkAdapter) mListAdapter;
			setDeleteMode(bookmarkAdapter, isInDeleteMode);
		}
	}

	private void setDeleteMode(ToolbarBookmarkAdapter bookmarkAdapter, boolean isInDeleteMode) {
		bookmarkAdapter.setDeleteMode(isInDeleteMode);
		// Redraws the rows so they reflect the new delete-mode state.
		bookmarkAdapter.notifyDataSetChanged();
	}

	@Override
	public void addPreviewFooter(String pagesCount) {
		TextView textView = (TextView) mPreviewFooterView.findViewById(R.id.preview_footer_text);
		String previewText = getString(R.string.preview_footer_text, pagesCount);
		textView.setText(previewText);
		// Makes the page-count part of the footer text bold.
		UiUtils.setTextBold(textView, pagesCount);
		mListView.addFooterView(mPreviewFooterView);
		// Setting the adapter again after changing footers lets the list rebuild its wrapper so
		// the footer change is applied.
		mListView.setAdapter(mListAdapter);
	}

	@Override
	public void removePreviewFooter() {
		mListView.removeFooterView(mPreviewFooterView);
		mListView.setAdapter(mListAdapter);
	}

	@Override
	public void showJumpToPaymentIcon() {
		mLayout.findViewById(R.id.toolbar_button_payment).setVisibility(View.VISIBLE);
	}

	@Override
	public void hideJumpToPaymentIcon() {
		mLayout.findViewById(R.id.toolbar_button_payment).setVisibility(View.GONE);
	}

	@Override
	public void handleSelectPageIndex(int pageIndex) {
		// Has no effect outside page mode.
		if (mListAdapter instanceof ToolbarPageAdapter) {
			((ToolbarPageAdapter) mListAdapter).handleSetSelectedPageIndex(pageIndex);
		}
	}

	@Override
	public void scrollToSelectedPage() {
		if (mListAdapter instanceof ToolbarPageAdapter) {
			// The rows are redrawn first so the new selection shows; offset 0 puts the selected
			// page at the top edge.
			mListAdapter.notifyDataSetChanged();
			mListView.smoothScrollToPositionFromTop(((ToolbarPageAdapter) mListAdapter).getSelectedPagePosition(), 0,
					DURATION_SCROLL_TO_POSITION_FROM_TOP);
		}
	}

	@Override
	public void refreshVisiblePages(long pageId) {
		if (mListAdapter instanceof ToolbarPageAdapter) {
			((ToolbarPageAdapter) mListAdapter)
					.refreshVisiblePageThumbnails(pageId, mListView.getFirstVisiblePosition(), mListView.getChildCount());
		}
	}

	@Override
	public int getSelectedPageIndex() {
		// Returns 0 when the list is not in page mode.
		return mListAdapter instanceof ToolbarPageAdapter ? ((ToolbarPageAdapter) mListAdapter).getSelectedPageIndex() : 0;
	}

	@Override
	public void hideSearchIcon() {
		mLayout.findViewById(R.id.toolbar_button_search).setVisibility(View.GONE);
	}

	@Override
	public void hideBookmarkIcon() {
		mLayout.findViewById(R.id.toolbar_button_bookmark).setVisibility(View.GONE);
	}

	@Override
	public void hideImageGalleryIcon() {
		mLayout.findViewById(R.id.toolbar_button_image).setVisibility(View.GONE);
	}

	@Override
	public void hideSharingIcon() {
		mLayout.findViewById(R.id.toolbar_button_share).setVisibility(View.GONE);
	}

	@Override
	public void hideShareFacebookButton() {
		mSharingContainer.findViewById(R.id.sharing_fragment_facebook_button).setVisibility(View.GONE);
	}

	@Override
	public void hideShareEmailButton() {
		mSharingContainer.findViewById(R.id.sharing_fragment_email_button).setVisibility(View.GONE);
	}

	@Override
	public void hideHelpIcon() {
		mLayout.findViewById(R.id.toolbar_button_help).setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Chooses by the presenter's selected type, not by the adapter's class; taps in PAGE mode
		// post no event from here.
		switch (presenter.getSelectedAdapterType()) {
		case SEARCH:
			EventBusProvider.getInstance().post(new ReaderNavigationSearchItemClickEvent((SearchResult) adapter.getItemAtPosition(position)));
			break;
		case BOOKMARK:
			EventBusProvider.getInstance().post(new ReaderNavigationBookmarkItemClickEvent((Bookmark) adapter.getItemAtPosition(position)));
			break;
		case IMAGE:
			EventBusProvider.getInstance().post(new ReaderNavigationImageItemClickEvent((Widget) adapter.getItemAtPosition(position)));
			break;
		case SHARING:
			EventBusProvider.getInstance().post(new ReaderNavigationSpecialInterestItemClickEvent((SpecialInterest) adapter.getItemAtPosition(position)));
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
		// In bookmark mode with deletion enabled, a long press toggles delete mode and is
		// consumed; otherwise it returns false and stays unconsumed.
		boolean handled = true;
		if (mListAdapter instanceof ToolbarBookmarkAdapter && Branding.getBoolean("deletion_mode_enabled")) {
			ToolbarBookmarkAdapter bookmarkAdapter = ((ToolbarBookmarkAdapter) mListAdapter);
			setDeleteMode(bookmarkAdapter, !bookmarkAdapter.isInDeleteMode());
		} else {
			handled = false;
		}
		return handled;
	}
}
