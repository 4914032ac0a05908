/*
 * Drives the kiosk screen through one user session inside Robolectric. startKiosk gets past the
 * splash and the first-start help, then kiosk taps, swipes and types into views and waits on the
 * host until the screen catches up. Most checks read two things: what the grid's adapter holds,
 * through covers and editionIds, and which fragment fills the middle slot, through middle. The
 * step counts the requests the server has served beforehand, so requestsSince can show which calls
 * that step made. The touch helpers send raw MotionEvents to the decor view, and frame fires the
 * scroll callback that a drawn frame would.
 */
package com.zaltafen.pmx_client.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltafen.pmx_client.Host;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.BookmarksFragment;
import com.zaltafen.pmx_client.fragments.CoversFragment;
import com.zaltafen.pmx_client.fragments.SearchResultsFragment;
import com.zaltafen.pmx_client.fragments.TopicsFragment;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.views.IconView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The kiosk (MainActivity) walked as a user walks it, from the launcher with the API replacement running.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskTest {

    /**
     * Upper bound in milliseconds, passed to every runUntil wait in this class.
     */
    private static final long WAIT = 20000;

    /**
     * From the launcher to the kiosk (its icons show): topics first (a too short search phrase is refused, a topic opens its
     * category and the back icon returns), a promotion opens its category, the left menu's categories, the
     * covers grid of all editions (titles, dates, prices, the promotions carousel) paged by its next link,
     * a category narrows it, the filter overlay narrows it by date and resets, cover info, a search with
     * hits, the bookmarks, the downloaded editions, the stories with the left menu's sections.
     */
    @Test
    public void kiosk() throws Exception {
        Host host = new Host();
        MainActivity main = startKiosk(host);
        ListView topics = (ListView) main.findViewById(R.id.topics_fragment_list_view);
        assertEquals(3, topics.getAdapter().getCount());

        // Snapshot of the served request count, so requestsSince(served) lists only calls made
        // after this point: here it shows that the refused search sent no search request.
        int served = Host.server().requests().size();
        ((EditText) main.findViewById(R.id.kiosk_toolbar_search_input)).setText("");
        // An empty phrase is below the three-character minimum, so a toast appears and the middle
        // slot stays on topics.
        onClick(main, R.id.kiosk_toolbar_search_icon);
        host.run(500);
        assertEquals("Please enter at least three characters.", ShadowToast.getTextOfLatestToast());
        assertTrue(middle(main) instanceof TopicsFragment);
        assertFalse(Host.requestsSince(served).toString().contains("/search"));

        // The first row after the list's header views is the first topic. Its adapter position and
        // id go to performItemClick as a real tap would pass them.
        View news = topics.getChildAt(topics.getHeaderViewsCount());
        int position = topics.getPositionForView(news);
        topics.performItemClick(news, position, topics.getItemIdAtPosition(position));
        // awaitCovers compares the whole id list, so the topic's category must list exactly these
        // editions in this order.
        awaitCovers(host, main, 104, 103, 101);
        assertTrue(Host.texts(main).contains("News"));
        // The back icon returns the middle slot to topics.
        onClick(main, R.id.kiosk_go_back_icon);
        host.runUntil(() -> middle(main) instanceof TopicsFragment, WAIT);

        ViewPager promotions = (ViewPager) main.findViewById(R.id.promotion_header_view_pager);
        // Jumps to the third promotion page without animation (false), so the page is laid out
        // after a short run.
        promotions.setCurrentItem(2, false);
        host.run(500);
        View sportPromotion = shown(promotions, "PMX Sport Autumn");
        // The text view sits inside the page. The loop climbs to the pager's direct child, the
        // page view, which is the view that gets clicked.
        while (sportPromotion.getParent() != promotions) {
            sportPromotion = (View) sportPromotion.getParent();
        }
        sportPromotion.performClick();
        awaitCovers(host, main, 105, 102);

        // The left menu is opened before its icons are checked, so that the menu's icons are shown
        // and included.
        onClick(main, R.id.kiosk_toolbar_left_menu_icon);
        host.run(500);
        List<String> menu = Host.texts(main);
        assertIconsHaveGlyphs(main.getWindow().getDecorView());
        assertTrue(menu.toString(), menu.containsAll(Arrays.asList("Topics", "All editions", "Categories", "News", "Sport",
                "Local sport", "Culture", "Downloaded editions", "Bookmarks")));
        onClick(main, R.id.left_menu_all_editions);
        closeMenu(host, main);
        // All editions shows the first page of four covers, highest id first.
        awaitCovers(host, main, 106, 105, 104, 103);
        List<String> onScreen = Host.texts(main);
        assertTrue(onScreen.toString(), onScreen.containsAll(Arrays.asList("PMX Culture Winter", "30.11.2026", "PMX Sport Autumn", "21.09.2026")));
        // price joins mPrice and mCurrency with a space. The second cover is expected to carry no
        // price at all.
        assertEquals("1.99 EUR", price(covers(main).get(0)));
        assertEquals("2.99 EUR", price(covers(main).get(3)));
        assertNull(covers(main).get(1).mPrice);
        promotions = (ViewPager) main.findViewById(R.id.promotion_header_view_pager);
        assertTrue(promotions.isShown());
        assertEquals(4 + 2, promotions.getAdapter().getCount());

        served = Host.server().requests().size();
        // Dragging up the grid loads the next page: the list grows to six covers ending in 102 and
        // 101, and the request log shows page 2 fetched.
        swipeUp(main, main.findViewById(R.id.covers_grid));
        awaitCovers(host, main, 106, 105, 104, 103, 102, 101);
        assertTrue(Host.requestsSince(served).toString().contains("GET /pmx.com/api/v1/editions.json?page=2 200"));

        onClick(main, R.id.kiosk_toolbar_left_menu_icon);
        host.run(500);
        // The category button opens a list inside the menu, and clickListItem taps the Local sport
        // row by its adapter position.
        onClick(main, R.id.left_menu_category_selection_button);
        host.run(500);
        clickListItem(main, "Local sport");
        closeMenu(host, main);
        awaitCovers(host, main, 105);
        assertTrue(Host.texts(main).contains("Local sport"));

        onClick(main, R.id.kiosk_toolbar_left_menu_icon);
        host.run(500);
        onClick(main, R.id.left_menu_all_editions);
        closeMenu(host, main);
        // Back on all editions, the grid again holds all six covers loaded so far.
        awaitCovers(host, main, 106, 105, 104, 103, 102, 101);

        onClick(main, R.id.kiosk_filter_icon);
        host.run(1000);
        onClick(main, R.id.filter_overlay_fragment_date_from_button);
        host.run(500);
        // The date picker opens as a dialog. It is set directly and confirmed with its OK button,
        // after which the from button shows month and year.
        Dialog datePicker = ShadowDialog.getLatestDialog();
        ((DatePicker) datePicker.findViewById(R.id.filter_date_picker_dialog_date_picker)).updateDate(2026, Calendar.SEPTEMBER, 1);
        datePicker.findViewById(R.id.filter_date_picker_dialog_ok_button).performClick();
        assertEquals("September 2026", ((TextView) main.findViewById(R.id.filter_overlay_fragment_date_from_button)).getText().toString());
        onClick(main, R.id.filter_overlay_fragment_apply_button);
        // Applying the from date leaves only editions 106 and 105 and marks the filter icon
        // activated.
        awaitCovers(host, main, 106, 105);
        assertTrue(main.findViewById(R.id.kiosk_filter_icon).isActivated());

        // The info icon lives in the same grid item as the title, so it is looked up from the
        // title view's parent.
        View sportAutumn = shown(main.findViewById(R.id.covers_grid), "PMX Sport Autumn");
        ((View) sportAutumn.getParent()).findViewById(R.id.covers_grid_item_info_icon).performClick();
        CoverDescriptionActivity info = host.runUntil(CoverDescriptionActivity.class, WAIT);
        host.run(500);
        // The description is loaded into the WebView as data, so the shadow's last
        // loadDataWithBaseURL call holds the HTML.
        String html = shadowOf((WebView) info.findViewById(R.id.description_text)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("The autumn sport issue: cup runs and the cycling tour."));
        info.onBackPressed();
        host.runUntil(MainActivity.class, WAIT);

        onClick(main, R.id.kiosk_filter_icon);
        host.run(1000);
        onClick(main, R.id.filter_overlay_fragment_reset_button);
        // Reset clears the date filter: the grid falls back to its first page of four and the icon
        // is no longer activated.
        awaitCovers(host, main, 106, 105, 104, 103);
        assertFalse(main.findViewById(R.id.kiosk_filter_icon).isActivated());

        ((EditText) main.findViewById(R.id.kiosk_toolbar_search_input)).setText("tram");
        onClick(main, R.id.kiosk_toolbar_search_icon);
        // The wait ends once the summary of one hit in one edition shows.
        host.runUntil(() -> Host.texts(main).contains("1 results in 1 editions"), WAIT);
        assertTrue(middle(main) instanceof SearchResultsFragment);
        List<String> hits = Host.texts(main);
        assertTrue(hits.toString(), hits.contains("PMX Weekly 01/2026"));
        // contains on the joined string matches a part of any one text, while List.contains needs
        // an exact entry.
        assertTrue(hits.toString(), joined(hits).contains("Inside the new tram line"));

        onClick(main, R.id.kiosk_toolbar_left_menu_icon);
        host.run(500);
        onClick(main, R.id.left_menu_bookmarks_button);
        closeMenu(host, main);
        host.runUntil(() -> middle(main) instanceof BookmarksFragment, WAIT);
        // Nothing has been bookmarked in this walk, so the empty message shows.
        assertTrue(Host.texts(main).contains("No bookmarks yet"));

        onClick(main, R.id.kiosk_toolbar_left_menu_icon);
        host.run(500);
        // The downloaded-editions entry is found by its tag. performClick returns true only when a
        // click listener ran.
        assertTrue(main.getWindow().getDecorView().findViewWithTag("tag_downloaded").performClick());
        closeMenu(host, main);
        host.runUntil(() -> middle(main) instanceof CoversFragment, WAIT);
        // An extra run lets the empty grid settle before it is read. Nothing has been downloaded,
        // and the promotions header is hidden on this list.
        host.run(1000);
        assertTrue(covers(main).isEmpty());
        assertFalse(main.findViewById(R.id.promotion_header_container).isShown());

        // The toggle switches the kiosk from editions to stories, and the wait ends when a story
        // title shows.
        onClick(main, R.id.kiosk_toolbar_toggle_articles_icon);
        host.runUntil(() -> Host.texts(main).contains("Tram tests on the canal bridge"), WAIT);
        onClick(main, R.id.kiosk_toolbar_left_menu_icon);
        host.run(500);
        List<String> sections = Host.texts(main);
        // With stories shown, the menu lists sections, so the category Local sport is absent.
        assertTrue(sections.toString(), sections.containsAll(Arrays.asList("City", "Sport", "Culture")));
        assertFalse(sections.toString(), sections.contains("Local sport"));
    }

    /** From the launcher through the splash and the first-start help to the kiosk with its topics. */
    private static MainActivity startKiosk(Host host) throws Exception {
        host.launch();
        Activity help = host.runUntil(HelpKioskActivity.class, WAIT);
        // The first-start help is dismissed with its Got it button. The kiosk counts as ready once
        // topics fill the middle slot and the list has entries.
        shown(help.getWindow().getDecorView(), "Got it").performClick();
        MainActivity main = host.runUntil(MainActivity.class, WAIT);
        host.runUntil(() -> middle(main) instanceof TopicsFragment
                && ((ListView) main.findViewById(R.id.topics_fragment_list_view)).getAdapter().getCount() > 0, WAIT);
        return main;
    }

    /**
     * Returns whatever fragment the manager holds in the middle slot, or null when there is none.
     */
    private static Fragment middle(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.middle_menu_fragment);
    }

    /**
     * Integer ids become Longs because List.equals compares with equals, and an Integer never
     * equals a Long of the same value. After the ids match in order, frame and a short run let the
     * grid react before the caller reads its views.
     */
    private static void awaitCovers(Host host, MainActivity main, Integer... editionIds) throws Exception {
        List<Long> expected = new ArrayList<>();
        for (Integer id : editionIds) {
            expected.add(id.longValue());
        }
        host.runUntil(() -> editionIds(main).equals(expected), WAIT);
        frame(main);
        host.run(200);
    }

    /**
     * Edition ids in adapter order. The list is empty whenever the middle slot is not the covers
     * screen, so waiting on it also waits out fragment changes.
     */
    private static List<Long> editionIds(MainActivity main) {
        List<Long> ids = new ArrayList<>();
        for (Cover cover : covers(main)) {
            ids.add(cover.mEditionId);
        }
        return ids;
    }

    /**
     * Reads every item from the grid's adapter, not only the rows drawn, so covers off screen
     * count too.
     */
    private static List<Cover> covers(MainActivity main) {
        List<Cover> covers = new ArrayList<>();
        if (middle(main) instanceof CoversFragment) {
            GridView grid = (GridView) main.findViewById(R.id.covers_grid);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                covers.add((Cover) grid.getAdapter().getItem(i));
            }
        }
        return covers;
    }

    private static String price(Cover cover) {
        // Concatenation turns a null price into the text null, so a missing price is checked on
        // mPrice itself.
        return cover.mPrice + " " + cover.mCurrency;
    }

    /**
     * What a drawn frame does on a device and Robolectric's host leaves out: ViewRootImpl.draw tells the
     * tree's observers that views scrolled (the grid marks this at each layout).
     */
    private static void frame(Activity activity) throws Exception {
        // The method is not public, so it is looked up by name and made accessible before it is
        // invoked on the decor view's observer.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(activity.getWindow().getDecorView().getViewTreeObserver());
    }

    private static void onClick(Activity activity, int id) {
        // performClick returns false when no click listener ran, so this also proves that the view
        // reacts to taps.
        assertTrue(activity.findViewById(id).performClick());
    }

    /** Closes the sliding menu as a user does: a tap on the content beside it. */
    private static void closeMenu(Host host, Activity activity) {
        // The short run lets the menu finish opening before the tap.
        host.run(300);
        View decor = activity.getWindow().getDecorView();
        // The tap point is 10 px in from the right edge at half height, for example 1070, 960 on a
        // 1080 by 1920 decor. A down and then an up 50 ms later make a tap.
        float x = decor.getWidth() - 10;
        float y = decor.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.run(500);
    }

    private static void swipeUp(Activity activity, View view) {
        int[] at = new int[2];
        // Window coordinates are used because the events go to the decor view. With the grid at y
        // 200 and 1000 px high, the finger goes down at 1190 and ends at 210.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float from = at[1] + view.getHeight() - 10;
        float to = at[1] + 10;
        long now = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, from, 0));
        // Ten moves 100 ms apart each cover a tenth of the distance, and the lift comes 2000 ms
        // after the down.
        for (int i = 1; i <= 10; i++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 100, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, x, to, 0));
    }

    private static void clickListItem(Activity activity, String text) {
        View item = shown(activity.getWindow().getDecorView(), text);
        // Climbs from the text view to the row that is a direct child of an AdapterView, the only
        // level whose position the list can resolve.
        while (!(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) item.getParent();
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
    }

    private static View shown(View root, String text) {
        // Fails with the missing text instead of returning null, so callers may use the view at
        // once.
        View view = Host.find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        return view;
    }

    /** An icon is text: each of its characters needs a glyph in the fonts, or it shows as an empty box. */
    private static void assertIconsHaveGlyphs(View view) {
        // Hidden icons are skipped, and each character is checked on its own against the view's
        // paint.
        if (view instanceof IconView && view.isShown()) {
            String icon = ((IconView) view).getText().toString();
            for (int i = 0; i < icon.length(); i++) {
                assertTrue("no glyph for icon " + icon, ((IconView) view).getPaint().hasGlyph(icon.substring(i, i + 1)));
            }
        } else if (view instanceof ViewGroup) {
            // Recurses into every child of a group, so icons nested at any depth are checked.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                assertIconsHaveGlyphs(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String joined(List<String> texts) {
        StringBuilder all = new StringBuilder();
        for (String text : texts) {
            // Each text ends with a newline, so neighbouring texts cannot run together into a
            // false match.
            all.append(text).append('\n');
        }
        return all.toString();
    }
}
