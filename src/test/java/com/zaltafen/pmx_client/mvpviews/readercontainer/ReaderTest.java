/*
 * Each test builds a Host, reaches the kiosk with openKiosk and opens an edition through
 * openEdition, which picks topic and cover by their adapter items and clears the first-start help
 * and storage permission on the way. Swipes and taps go as raw MotionEvents through the activity's
 * dispatchTouchEvent, and settle moves the main looper 16 ms at a time while drawing the window.
 * Waits poll through Host.runUntil against the WAIT budget, and a page counts as shown only when a
 * PDF view or PhotoView in it holds content. closeActivities destroys finished activities during a
 * test and all of them after it.
 */
package com.zaltafen.pmx_client.mvpviews.readercontainer;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.zaltafen.pmx_client.Host;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.HelpKioskActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.HelpReaderActivity;
import com.zaltafen.pmx_client.activities.reader.ImageGalleryActivity;
import com.zaltafen.pmx_client.activities.reader.WidgetActivity;
import com.zaltafen.pmx_client.models.Article;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.Topic;
import com.zaltafen.pmx_client.mvpviews.articles.ArticlesSliderActivity;
import com.zaltafen.pmx_client.views.AspectRatioVideoView;
import com.zaltafen.pmx_client.views.hotzone.WidgetIconView;
import com.zaltafen.pmx_client.views.pdf.PDFReaderView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pmxserver.PmxServer;
import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader, driven from the kiosk as a user drives it: a free edition's cover tapped, the edition
 * downloaded from the API replacement, then its pages, navigation, hotzones, bookmarks and search; a
 * double-page edition in landscape; a paid edition's preview; a story from the stories list. The screen
 * is a tablet's, where the navigation grip at the right edge leaves the widget icons free to tap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h960dp")
public class ReaderTest {

    /**
     * Bound in milliseconds for each polling wait; the loops compare against
     * System.currentTimeMillis, so this is wall-clock time, not looper time.
     */
    private static final long WAIT = 20000;

    /** Ends the app's activities, as the end of its process does, so none is left on the static event bus. */
    @After
    public void closeActivities() {
        // With false, every activity the lifecycle monitor still tracks is destroyed, not only
        // those finishing.
        closeActivities(false);
    }

    @Test
    public void readsPagesAndOpensWidgets() throws Exception {
        Host host = new Host();
        ReaderContainerActivity reader = openEdition(host, openKiosk(host), "News", 101);
        ViewPager pager = (ViewPager) reader.findViewById(R.id.reader_fragment_view_pager);
        // Page 0 is ready only once its view holds a rendered page, not merely when the pager has
        // a child at that offset.
        host.runUntil(() -> pageView(pager, 0) != null, WAIT);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Page 1", pageNumber(reader));

        swipeTo(host, reader, pager, 1);
        assertEquals("Page 2", pageNumber(reader));
        host.runUntil(() -> pageView(pager, 1) != null, WAIT);

        // The grip opens the navigation panel; the same click further down closes it again so
        // later taps reach the page.
        click(reader.findViewById(R.id.reader_fragment_navigation_grip_icon));
        settle(host, 1000);
        ListView list = (ListView) reader.findViewById(R.id.reader_navigation_fragment_list_view);
        // The navigation list shows one label per page, "1" to "4".
        assertEquals(Arrays.asList("1", "2", "3", "4"), Host.texts(list));
        for (View view : all(list)) {
            // Only thumbnails on screen are checked; an intrinsic width of 0 or less means the
            // image did not load.
            if (view instanceof ImageView && view.isShown()) {
                assertTrue("a thumbnail", ((ImageView) view).getDrawable().getIntrinsicWidth() > 0);
            }
        }
        // click asserts that performClick returned true, so the label's parent row is clicked
        // rather than the bare label.
        click((View) Host.find(list, "1").getParent());
        settle(host, 1000);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Page 1", pageNumber(reader));
        click(reader.findViewById(R.id.reader_fragment_navigation_grip_icon));
        settle(host, 1000);

        // Page 0 links to item 2, the third page, where the HTML widget is then looked for.
        followPageLink(host, reader, pager, 0, 2);
        tap(reader, widgetIcon(host, pager, 2, R.string.icon_widget_html));
        WidgetActivity widget = openedOnce(host, WidgetActivity.class);
        WebView web = (WebView) widget.findViewById(R.id.activity_widget_webview);
        // The WebView's URL is recorded asynchronously, so the test waits until the shadow holds
        // one.
        host.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, WAIT);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.endsWith("index.html") && new File(url.replace("file://", "")).isFile());
        widget.onBackPressed();
        // onBackPressed finishes the widget, and only finished activities are then destroyed,
        // leaving the reader open.
        closeActivities(true);
        host.run(300);

        swipeTo(host, reader, pager, 1);
        assertEquals("Page 2", pageNumber(reader));
        tap(reader, widgetIcon(host, pager, 1, R.string.icon_widget_image));
        ImageGalleryActivity gallery = openedOnce(host, ImageGalleryActivity.class);
        host.runUntil(() -> Host.texts(gallery).contains("The new tram"), WAIT);
        PhotoView photo = (PhotoView) find(gallery.getWindow().getDecorView(), PhotoView.class);
        host.runUntil(() -> photo.getDrawable() != null, WAIT);
    }

    /**
     * A JPG edition whose first page is loaded again once the edition's download has stored it: each widget
     * shows one icon and a tap opens it once, a page link leads to a page whose widget then opens, and a tap
     * on another page opens only that page's widget.
     */
    @Test
    public void opensEachWidgetOfAJpgPageOnce() throws Exception {
        Host host = new Host();
        PmxServer server = Host.server();
        // Requests served before this test are counted and skipped, since the static server is
        // shared across tests.
        int served = server.requests().size();
        ReaderContainerActivity reader = openEdition(host, openKiosk(host), "Sport", 105);
        ViewPager pager = (ViewPager) reader.findViewById(R.id.reader_fragment_view_pager);
        // Waits until the server has logged a 200 answer for edition 105's tram.jpg widget image.
        host.runUntil(() -> server.requests().subList(served, server.requests().size()).stream()
                .anyMatch(request -> request.matches(".*/e/105/.*/widgets/tram.jpg 200")), WAIT);
        View image = widgetIcon(host, pager, 0, R.string.icon_widget_image);
        // The extra waits let the page load again before the icons are counted, so a second set of
        // icons would show in the count.
        host.run(2000);
        settle(host, 600);
        assertEquals(3, widgetIcons(pageView(pager, 0)).size()); // the page's text, image and page link
        tap(reader, image);
        // galleryTitle also asserts the gallery opened only once and closes it before the next
        // tap.
        assertEquals("Penalties in the rain", galleryTitle(host));

        followPageLink(host, reader, pager, 0, 2);
        tap(reader, widgetIcon(host, pager, 2, R.string.icon_widget_image));
        assertEquals("The new goalkeeper", galleryTitle(host));

        // After the page link the pager stands on item 2, so swipeTo swipes backwards, from 10% to
        // 80% of the width.
        swipeTo(host, reader, pager, 1);
        assertEquals("Page 2", pageNumber(reader));
        tap(reader, widgetIcon(host, pager, 1, R.string.icon_widget_image));
        assertEquals("Riders at the sea", galleryTitle(host));
    }

    @Test
    public void bookmarksAndSearchesPages() throws Exception {
        Host host = new Host();
        ReaderContainerActivity reader = openEdition(host, openKiosk(host), "News", 104);
        ViewPager pager = (ViewPager) reader.findViewById(R.id.reader_fragment_view_pager);
        host.runUntil(() -> pageView(pager, 0) != null, WAIT);
        swipeTo(host, reader, pager, 1);
        assertEquals("Page 2", pageNumber(reader));

        click(reader.findViewById(R.id.reader_fragment_pulldown_bookmark_button));
        host.run(500);
        click(reader.findViewById(R.id.reader_fragment_navigation_grip_icon));
        settle(host, 1000);
        // The bookmark toolbar button switches the list to bookmarks, which must hold only the
        // page bookmarked above.
        click(reader.findViewById(R.id.toolbar_button_bookmark));
        host.run(500);
        ListView list = (ListView) reader.findViewById(R.id.reader_navigation_fragment_list_view);
        assertEquals(Arrays.asList("Page 2"), Host.texts(list));

        click(reader.findViewById(R.id.toolbar_button_search));
        TextView input = (TextView) reader.findViewById(R.id.reader_navigation_fragment_search_input);
        // The text is set directly and the search icon clicked; "market hall" must match only page
        // 2, and "zeppelin" nothing, which shows the empty text.
        input.setText("market hall");
        click(reader.findViewById(R.id.reader_navigation_fragment_search_input_search_icon));
        host.run(1000);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(Host.texts(list).toString(), Host.texts(list).contains("Page 2"));
        input.setText("zeppelin");
        click(reader.findViewById(R.id.reader_navigation_fragment_search_input_search_icon));
        host.run(1000);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("No results for \"zeppelin\"",
                ((TextView) reader.findViewById(R.id.reader_navigation_fragment_empty_text)).getText().toString());

        // After the home button the finished activities are destroyed and the kiosk is expected on
        // top, cast to MainActivity below.
        click(reader.findViewById(R.id.toolbar_button_home));
        closeActivities(true);
        host.run(1000);
        MainActivity main = (MainActivity) host.top();
        click(main.findViewById(R.id.left_menu_bookmarks_button));
        host.run(1500);
        // The bookmarks grid shows the edition's title followed by the bookmarked page's label.
        assertEquals(Arrays.asList("PMX Weekly 02/2026", "Page 2"), Host.texts(main.findViewById(R.id.bookmarks_grid)));
    }

    @Test
    public void showsTwoPagesSideBySideInLandscape() throws Exception {
        // The landscape qualifier is added before the Host and kiosk exist, so every activity of
        // this test starts in landscape on the w600dp-h960dp screen.
        RuntimeEnvironment.setQualifiers("+land");
        Host host = new Host();
        ReaderContainerActivity reader = openEdition(host, openKiosk(host), "Sport", 102);
        ViewPager pager = (ViewPager) reader.findViewById(R.id.reader_fragment_view_pager);
        host.runUntil(() -> pageView(pager, 0) != null, WAIT);
        // Three pager items in landscape; item 1 is checked below to be a spread of two pages.
        assertEquals(3, pager.getAdapter().getCount());
        swipeTo(host, reader, pager, 1);
        host.runUntil(() -> pageView(pager, 1) != null, WAIT);
        assertEquals("Page 2", pageNumber(reader));
        ImageView single = (ImageView) find(pageView(pager, 0), PhotoView.class);
        ImageView spread = (ImageView) find(pageView(pager, 1), PhotoView.class);
        // A spread puts two pages side by side: same height as the single first page and twice its
        // width, so 600-pixel pages give a 1200-pixel spread.
        assertEquals(single.getDrawable().getIntrinsicHeight(), spread.getDrawable().getIntrinsicHeight());
        assertEquals(2 * single.getDrawable().getIntrinsicWidth(), spread.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void showsPreviewPagesThenPaymentPage() throws Exception {
        Host host = new Host();
        ReaderContainerActivity reader = openEdition(host, openKiosk(host), "News", 103);
        ViewPager pager = (ViewPager) reader.findViewById(R.id.reader_fragment_view_pager);
        host.runUntil(() -> pageView(pager, 0) != null, WAIT);
        // The preview has three items: two pages, then the payment page last.
        assertEquals(3, pager.getAdapter().getCount());
        View buy = reader.findViewById(R.id.reader_fragment_jump_to_payment_page_button);
        assertTrue(buy.isShown());

        swipeTo(host, reader, pager, 1);
        assertEquals("Page 2", pageNumber(reader));
        host.runUntil(() -> pageView(pager, 1) != null, WAIT);
        swipeTo(host, reader, pager, 2);
        // The payment page holds no page view, so it is found as the child at the pager's scroll
        // offset rather than through pageView.
        View payment = shownPage(pager);
        // Only the fixed start of the buy button's label is matched.
        host.runUntil(() -> Host.texts(payment).toString().contains("Buy edition ("), WAIT);
        assertTrue(Host.texts(payment).toString(), Host.texts(payment).contains("Order the print issue"));
    }

    @Test
    public void opensAStoryFromTheStoriesList() throws Exception {
        Host host = new Host();
        MainActivity main = openKiosk(host);
        // The toggle is clicked only when the stories grid is not there yet.
        if (main.findViewById(R.id.fragment_articles_grid) == null) {
            click(main.findViewById(R.id.kiosk_toolbar_toggle_articles_icon));
        }
        host.runUntil(() -> main.findViewById(R.id.fragment_articles_grid) != null
                && hasItem((AdapterView<?>) main.findViewById(R.id.fragment_articles_grid), "Ferry timetable changes in January"), WAIT);
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.fragment_articles_grid);
        // performItemClick with a null view runs the grid's item listener for the story's position
        // without any touch.
        grid.performItemClick(null, position(grid, "Ferry timetable changes in January"), 0);
        ArticlesSliderActivity slider = host.runUntil(ArticlesSliderActivity.class, 3000);
        ViewPager stories = (ViewPager) slider.findViewById(R.id.activity_articles_slider_view_pager);
        host.runUntil(() -> stories.getAdapter().getCount() > 0, WAIT);
        settle(host, 500);
        WebView story = (WebView) find(shownPage(stories), WebView.class);
        // The shown story's WebView must have loaded the story's own a1.html.
        assertTrue(shadowOf(story).getLastLoadedUrl(), shadowOf(story).getLastLoadedUrl().endsWith("/articles/a1.html"));
    }

    @Test
    public void aVideoTakesItsHotzonesSizeAtItsOwnAspect() {
        AspectRatioVideoView video = new AspectRatioVideoView(RuntimeEnvironment.getApplication());
        video.setVideoSize(640, 360);
        // A 640 by 360 video in a 320 by 320 box keeps its aspect: width 320, height 320 × 360 /
        // 640 = 180.
        video.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        assertEquals(320, video.getMeasuredWidth());
        assertEquals(180, video.getMeasuredHeight());
    }

    /** Starts the app from the launcher until the kiosk shows, with the help of a first start closed. */
    private static MainActivity openKiosk(Host host) {
        host.launch();
        // Either the kiosk or its first-start help may come up; the extra second lets any help
        // screen show before the check.
        host.runUntil(() -> host.top() instanceof MainActivity || host.top() instanceof HelpKioskActivity, WAIT);
        host.run(1000);
        if (host.top() instanceof HelpKioskActivity) {
            // "Got it" finishes the help, and closeActivities then destroys it.
            click(Host.find(host.top().getWindow().getDecorView(), "Got it"));
            closeActivities(true);
            host.run(300);
        }
        // Throws ClassCastException if anything but the kiosk is on top.
        return (MainActivity) host.top();
    }

    /**
     * Taps the edition's cover among the covers of the topic (the topics chosen in the kiosk's menu where
     * the kiosk shows something else), closes the reader's help of a first start and allows the storage
     * the reader asks for, as a user does; returns the reader.
     */
    private static ReaderContainerActivity openEdition(Host host, MainActivity main, String topicName, long editionId) {
        // The topics list exists only while the topics screen shows; otherwise the menu button
        // opens it.
        if (main.findViewById(R.id.topics_fragment_list_view) == null) {
            click(main.findViewById(R.id.left_menu_topics_button));
        }
        host.runUntil(() -> main.findViewById(R.id.topics_fragment_list_view) != null, WAIT);
        AdapterView<?> topics = (AdapterView<?>) main.findViewById(R.id.topics_fragment_list_view);
        host.runUntil(() -> topics.getAdapter().getCount() > 0, WAIT);
        topics.performItemClick(null, position(topics, topicName), 0);
        host.runUntil(() -> main.findViewById(R.id.covers_grid) != null
                && hasItem((AdapterView<?>) main.findViewById(R.id.covers_grid), editionId), WAIT);
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.covers_grid);
        grid.performItemClick(null, position(grid, editionId), 0);
        host.runUntil(() -> host.top() instanceof ReaderContainerActivity || host.top() instanceof HelpReaderActivity, WAIT);
        if (host.top() instanceof HelpReaderActivity) {
            click(Host.find(host.top().getWindow().getDecorView(), "Got it"));
            closeActivities(true);
            host.run(300);
        }
        ReaderContainerActivity reader = (ReaderContainerActivity) host.top();
        // Permission is granted only when the reader has a request pending.
        if (shadowOf(reader).getLastRequestedPermission() != null) {
            host.allowPermissions(reader);
        }
        return reader;
    }

    /**
     * Lets a polling condition ask for an item without failing while it is not there yet.
     */
    private static boolean hasItem(AdapterView<?> list, Object key) {
        try {
            position(list, key);
            return true;
        } catch (AssertionError notYet) {
            return false;
        }
    }

    private static int position(AdapterView<?> list, Object key) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Each item kind matches one key: a String against a Topic's category name or an
            // Article's headline, and the boxed long editionId against a Cover's mEditionId, so
            // key.equals needs the same boxed type as that field.
            if (item instanceof Topic && key.equals(((Topic) item).getCategoryName())
                    || item instanceof Cover && key.equals(((Cover) item).mEditionId)
                    || item instanceof Article && key.equals(((Article) item).mHeadline)) {
                return i;
            }
        }
        throw new AssertionError(key + " not in " + list);
    }

    /**
     * Lets the app's clock run for the given time frame by frame, drawing the screen's activity each frame
     * as a display does (a pager finishes its scroll while drawn).
     */
    private static void settle(Host host, long millis) {
        // A 1 by 1 bitmap is enough, since drawing only has to run, not be seen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 16 ms steps give about 60 frames per second: 1000 ms gives 63 frames, i running 0, 16,
        // up to 992.
        for (long i = 0; i < millis; i += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            host.top().getWindow().getDecorView().draw(canvas);
        }
        // A host run afterwards starts any activity or service the app started during the frames.
        host.run(100);
    }

    /**
     * Swipes the pager to the item next to the one shown and lets it settle, swiping again as a user does where a
     * swipe did not take.
     */
    private static void swipeTo(Host host, Activity reader, ViewPager pager, int item) {
        long end = System.currentTimeMillis() + WAIT;
        // Each round reads the current item again, so the direction follows where the pager really
        // is, until WAIT runs out and the assert reports.
        while (pager.getCurrentItem() != item && System.currentTimeMillis() < end) {
            boolean isForward = item > pager.getCurrentItem();
            // A forward swipe drags from 80% to 10% of the width, moving the finger left; a
            // backward one the other way.
            swipe(reader, pager, isForward ? 0.8f : 0.1f, isForward ? 0.1f : 0.8f);
            settle(host, 1000);
        }
        assertEquals(item, pager.getCurrentItem());
    }

    /** Drags a finger across the view from one fraction of its width to another, at mid height. */
    private static void swipe(Activity activity, View view, float from, float to) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Coordinates are relative to the window, as the activity's dispatchTouchEvent takes them.
        float y = location[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, location[0] + from * view.getWidth(), y);
        // Ten moves 10 ms apart make a 100 ms drag; from 0.8 to 0.1, the first step puts the
        // finger at 0.8 + (0.1 − 0.8) × 1 / 10 = 0.73 of the width.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            touch(activity, down, MotionEvent.ACTION_MOVE, location[0] + (from + (to - from) * i / 10) * view.getWidth(), y);
        }
        touch(activity, down, MotionEvent.ACTION_UP, location[0] + to * view.getWidth(), y);
    }

    /** Taps the centre of the view as a finger does, then waits until the tap counts as a single tap. */
    private static void tap(Activity activity, View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        // 50 ms between down and up keeps the touch a tap, not a long press; the 400 ms after it
        // passes Android's 300 ms double-tap timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(activity, down, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void touch(Activity activity, long down, int action, float x, float y) {
        // Every event of a gesture carries the same down time, so the views take them as one
        // gesture.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String pageNumber(Activity reader) {
        return ((TextView) reader.findViewById(R.id.reader_fragment_pulldown_page_number)).getText().toString();
    }

    /** The pager's child on screen. */
    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The child whose left edge equals the scroll offset is on screen; mid-scroll none
            // matches and the assertion fails.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen in " + pager);
    }

    /** The view of the pager's item when it shows its page (a PDF page view or a JPG image), else null. */
    private static View pageView(ViewPager pager, int item) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // Item n starts n pager widths from the left, so item 2 sits at 2 × width.
            if (child.getLeft() == item * pager.getWidth() && shows(child)) {
                return child;
            }
        }
        return null;
    }

    private static boolean shows(View page) {
        for (View view : all(page)) {
            if (view instanceof PDFReaderView && ((PDFReaderView) view).getSelectedView() != null
                    || view instanceof PhotoView && view.isShown() && ((PhotoView) view).getDrawable() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The icon a hotzone of the page shows for its widget, by the icon's glyph, once the page's hotzones, loaded in
     * the background, are laid and the icon has grown in.
     */
    private static View widgetIcon(Host host, ViewPager pager, int item, int iconResId) {
        String icon = pager.getResources().getString(iconResId);
        // The one-element array lets the lambda pass the found view out, since a lambda can
        // capture only effectively final locals.
        View[] found = new View[1];
        host.runUntil(() -> {
            View page = pageView(pager, item);
            // Before the page shows, an empty list stands in for its views; when several icons
            // match, the last one found is kept.
            for (View view : page == null ? new ArrayList<View>() : all(page)) {
                // The icon is matched by its glyph string from the resources, found as text inside
                // the icon view.
                if (view instanceof WidgetIconView && Host.find(view, icon) != null) {
                    found[0] = view;
                }
            }
            return found[0] != null;
        }, WAIT);
        // The settle lets the icon reach full size before tap aims at its centre.
        settle(host, 600);
        return found[0];
    }

    /** Taps the page's page-link widget and lets the reader scroll, frame by frame, until it shows the linked page. */
    private static void followPageLink(Host host, Activity reader, ViewPager pager, int item, int linkedItem) {
        tap(reader, widgetIcon(host, pager, item, R.string.icon_widget_pagelink));
        long end = System.currentTimeMillis() + WAIT;
        // The loop ends only when the pager has scrolled exactly to the linked item and that item
        // shows its page, or WAIT runs out.
        while (!(pager.getScrollX() == linkedItem * pager.getWidth() && pageView(pager, linkedItem) != null)
                && System.currentTimeMillis() < end) {
            settle(host, 200);
        }
        settle(host, 1000);
        // Labels count from 1, so item 2 shows "Page 3".
        assertEquals("Page " + (linkedItem + 1), pageNumber(reader));
    }

    /** The activity of the type that a tap opened, after checking that it opened once. */
    private static <T extends Activity> T openedOnce(Host host, Class<T> type) {
        T activity = host.runUntilOpen(type, 3000);
        host.run(1000);
        // Counts open activities of the type, so a tap that opened two fails here.
        long opened = host.open().stream().filter(type::isInstance).count();
        assertEquals(type.getSimpleName() + " opened", 1, opened);
        return activity;
    }

    /** The title of the image gallery a tap opened once, which is then closed. */
    private static String galleryTitle(Host host) {
        ImageGalleryActivity gallery = openedOnce(host, ImageGalleryActivity.class);
        host.run(500);
        // The title is the first text the gallery's window shows.
        String title = Host.texts(gallery).get(0);
        // finish alone leaves the gallery resumed in the host, so closeActivities(true) takes it
        // down.
        gallery.finish();
        closeActivities(true);
        host.run(300);
        return title;
    }

    private static List<View> widgetIcons(View page) {
        List<View> icons = new ArrayList<>();
        for (View view : all(page)) {
            if (view instanceof WidgetIconView) {
                icons.add(view);
            }
        }
        return icons;
    }

    /**
     * Returns the view and all its descendants depth-first, parents before children, hidden views
     * included.
     */
    private static List<View> all(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(all(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    /**
     * Returns the first match in that order and throws rather than return null.
     */
    private static View find(View root, Class<? extends View> type) {
        for (View view : all(root)) {
            if (type.isInstance(view)) {
                return view;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Takes the activities the app finished (or all) through pause, stop and destroy, as a device does: the
     * host leaves a finished activity resumed, and its presenters on the event bus answer the events meant
     * for later screens.
     */
    private static void closeActivities(boolean isOnlyFinished) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        // Stages are walked from most to least advanced, so each activity gets only the calls its
        // stage lacks: a resumed one gets pause, stop and destroy, a created one only destroy.
        for (Stage stage : Arrays.asList(Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.STOPPED, Stage.CREATED)) {
            // The list is copied because the lifecycle calls move activities between stages.
            for (Activity activity : new ArrayList<>(monitor.getActivitiesInStage(stage))) {
                if (!isOnlyFinished || activity.isFinishing()) {
                    if (stage == Stage.RESUMED) {
                        instrumentation.callActivityOnPause(activity);
                    }
                    if (stage == Stage.RESUMED || stage == Stage.PAUSED || stage == Stage.STARTED) {
                        instrumentation.callActivityOnStop(activity);
                    }
                    instrumentation.callActivityOnDestroy(activity);
                }
            }
        }
    }

    private static void click(View view) {
        assertNotNull(view);
        // performClick returns true only when a click listener ran, so a view without one fails
        // the test.
        assertTrue(view.performClick());
    }
}
