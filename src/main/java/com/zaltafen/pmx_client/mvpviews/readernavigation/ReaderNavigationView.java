package com.zaltafen.pmx_client.mvpviews.readernavigation;

import com.hannesdorfmann.mosby.mvp.MvpView;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;

import java.util.List;

/**
 * The view of the reader navigation.
 */
interface ReaderNavigationView extends MvpView {

    /**
     * Sets the list adapter depending on the current selected toolbar adapter type.
     */
    void setListAdapter(ToolbarAdapterType type);

    /**
     * Replaces the toolbar title with localized adapter specific string resources.
     */
    void setTitle(ToolbarAdapterType type);

    /**
     * Replaces the currently selected toolbar menu icon with the one that corresponds to
     * {@link ToolbarAdapterType}.
     */
    void setSelectedToolbarIcon(ToolbarAdapterType type);

    /**
     * Goes to the selected page and selects it.
     * @param pageIndex The new selected page index.
     */
    void handleSelectPageIndex(int pageIndex);

    /**
     * Shows the given items in the list.
     * @param items The items to show.
     * @param <Item> The specific type of items. It's restricted to the adapter item type.
     */
    <Item> void showListItems(List<Item> items);

    /**
     * Hides the progress view.
     */
    void hideProgressView();

    /**
     * Hides the search keyboard and the search edittext.
     */
    void hideSearchInput();

    /**
     * Hides the search icon in the menu.
     */
    void hideSearchIcon();

    /**
     * Hides the bookmark icon in the menu.
     */
    void hideBookmarkIcon();

    /**
     * Hides the gallery icon in the menu.
     */
    void hideImageGalleryIcon();

    /**
     * Hides the help icon in the menu.
     */
    void hideHelpIcon();

    /**
     * Hides the sharing icon in the menu.
     */
    void hideSharingIcon();

    /**
     * Shows the empty-text.
     * @param type The current type to display an empty-text based on the current type.
     */
    void showEmptyText(ToolbarAdapterType type);

    /**
     * Shows a toast message with the given resource id.
     * @param messageResourceId The resource id for the message.
     */
    void toastMessageLong(int messageResourceId);

    /**
     * Shows the progress view.
     */
    void showProgressView();

    /**
     * Hides the empty-text view.
     */
    void hideEmptyText();

    /**
     * Sets the delete mode for the list items.
     * @param isInDeleteMode True to activate the delete mode. False else.
     */
    void setDeleteMode(boolean isInDeleteMode);

    /**
     * Hides the sharing container.
     */
    void hideSharingContainer();

    /**
     * Hides the share button for facebook.
     */
    void hideShareFacebookButton();

    /**
     * Hides the share button for email.
     */
    void hideShareEmailButton();

    /**
     * Shows the container if hidden.
     */
    void showSharingContainer();

    /**
     * Shows the search keyboard and the search edittext.
     */
    void showSearchInput();

    /**
     * Shows an icon for the jump to payment action in the toolbar.
     */
    void showJumpToPaymentIcon();

    /**
     * Hides an icon for the jump to payment action in the toolbar.
     */
    void hideJumpToPaymentIcon();

    /**
     * Scrolls the edition list to the selected page.
     */
    void scrollToSelectedPage();

    /**
     * Updates the thumbnail for the page with the given {@code fileId}.
     * @param fileId The fileId of the page which will be updated.
     */
    void refreshVisiblePages(long fileId);

    /**
     * Gets the index of the currently selected page of the underlying edition.
     */
    int getSelectedPageIndex();

    /**
     * Adds the preview footer to the list.
     * @param pageNumber The number of pages the PREVIEW footer should display.
     */
    void addPreviewFooter(String pageNumber);

    /**
     * Removes the PREVIEW footer from list.
     */
    void removePreviewFooter();

    /**
     * Clears the listitems of the list.
     */
    void clearListItems();

    /**
     * Add the further items of the list.
     * @param items The items to add.
     * @param <Item> The specific type of items. It's restricted to the adapter item type.
     */
    <Item> void addListItems(List<Item> items);

    /**
     * True, if the delete mode is active for the bookmarks list item. False else. It is used to
     * restrict/allow some actions.
     * @return True if active else False.
     */
    boolean isInDeleteMode();
}
