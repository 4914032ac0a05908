package com.zaltafen.pmx_client.mvpviews.readercontainer;

import android.app.Activity;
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

import com.zaltafen.pmx_client.Host;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.HelpReaderActivity;
import com.zaltafen.pmx_client.activities.reader.ImageGalleryActivity;
import com.zaltafen.pmx_client.activities.reader.WidgetActivity;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.Topic;
import com.zaltafen.pmx_client.views.pdf.PDFReaderView;
import com.zaltafen.pmx_client.views.hotzone.WidgetIconView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h960dp")
public class ReaderTest {

    @Test
    public void readsADownloadedEdition() throws Exception {
        Host host = new Host();
        long t = System.currentTimeMillis();
        ReaderContainerActivity reader = openFromKiosk(host, "News", 101);
        ViewPager pager = (ViewPager) reader.findViewById(R.id.reader_fragment_view_pager);
        waitFor(host, 20000, () -> pageView(pager, 0) != null);
        System.out.println("TIME open " + (System.currentTimeMillis() - t));
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Page 1", pageNumber(reader));

        swipe(reader, pager, 0.8f, 0.1f);
        settle(host, 1000);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Page 2", pageNumber(reader));
        waitFor(host, 5000, () -> pageView(pager, 1) != null);

        click(reader.findViewById(R.id.reader_fragment_navigation_grip_icon));
        settle(host, 1000);
        ListView list = (ListView) reader.findViewById(R.id.reader_navigation_fragment_list_view);
        assertEquals(Arrays.asList("1", "2", "3", "4"), texts(list));
        for (View view : all(list)) {
            if (view instanceof ImageView && view.isShown()) {
                assertNotNull("thumbnail", ((ImageView) view).getDrawable());
            }
        }
        click((View) find(list, "3").getParent());
        settle(host, 1500);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Page 3", pageNumber(reader));
        System.out.println("TIME nav " + (System.currentTimeMillis() - t));

        waitFor(host, 5000, () -> pageView(pager, 2) != null);
        tap(reader, widgetIcon(pageView(pager, 2), R.string.icon_widget_html), 0.5f, 0.5f);
        Activity widget = host.runUntil(WidgetActivity.class, 3000);
        String url = shadowOf((WebView) widget.findViewById(R.id.activity_widget_webview)).getLastLoadedUrl();
        System.out.println("URL " + url);
        widget.onBackPressed();
        host.run(300);

        swipe(reader, pager, 0.1f, 0.8f);
        settle(host, 1000);
        assertEquals("Page 2", pageNumber(reader));
        tap(reader, widgetIcon(pageView(pager, 1), R.string.icon_widget_image), 0.5f, 0.5f);
        Activity gallery = host.runUntil(ImageGalleryActivity.class, 3000);
        host.run(1000);
        System.out.println("GALLERY " + Host.texts(gallery));
        dump(gallery.getWindow().getDecorView(), "");
        gallery.onBackPressed();
        host.run(300);
        System.out.println("TIME widgets " + (System.currentTimeMillis() - t));

        click(reader.findViewById(R.id.reader_fragment_pulldown_bookmark_button));
        host.run(500);
        click(reader.findViewById(R.id.reader_fragment_navigation_grip_icon));
        settle(host, 1000);
        click(reader.findViewById(R.id.toolbar_button_bookmark));
        host.run(500);
        System.out.println("BOOKMARKS " + texts(list));

        click(reader.findViewById(R.id.toolbar_button_search));
        host.run(300);
        ((TextView) reader.findViewById(R.id.reader_navigation_fragment_search_input)).setText("harbour");
        click(reader.findViewById(R.id.reader_navigation_fragment_search_input_search_icon));
        host.run(1000);
        System.out.println("SEARCH " + texts(list));
        ((TextView) reader.findViewById(R.id.reader_navigation_fragment_search_input)).setText("zeppelin");
        click(reader.findViewById(R.id.reader_navigation_fragment_search_input_search_icon));
        host.run(1000);
        System.out.println("SEARCH2 " + texts(list) + " " + Host.texts(reader));

        click(reader.findViewById(R.id.toolbar_button_home));
        host.run(1000);
        MainActivity main = (MainActivity) host.top();
        click(main.findViewById(R.id.left_menu_bookmarks_button));
        host.run(1500);
        System.out.println("KIOSK " + texts(main.findViewById(R.id.bookmarks_grid)));
        System.out.println("TIME end " + (System.currentTimeMillis() - t));
    }

    @Test
    public void explorePreview() throws Exception {
        Host host = new Host();
        ReaderContainerActivity reader = openFromKiosk(host, "News", 103);
        ViewPager pager = (ViewPager) reader.findViewById(R.id.reader_fragment_view_pager);
        waitFor(host, 20000, () -> pageView(pager, 0) != null);
        System.out.println("PREVIEW " + Host.texts(reader) + " count " + pager.getAdapter().getCount());
        swipe(reader, pager, 0.8f, 0.1f);
        settle(host, 1000);
        swipe(reader, pager, 0.8f, 0.1f);
        settle(host, 1000);
        host.run(1000);
        System.out.println("PAYMENT " + pager.getCurrentItem() + " " + Host.texts(reader));
        dump(reader.getWindow().getDecorView(), "");
    }

    @Test
    public void exploreLandscape() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        Host host = new Host();
        ReaderContainerActivity reader = openFromKiosk(host, "Sport", 102);
        ViewPager pager = (ViewPager) reader.findViewById(R.id.reader_fragment_view_pager);
        host.run(10000);
        System.out.println("LAND " + Host.texts(reader) + " count " + pager.getAdapter().getCount());
        swipe(reader, pager, 0.8f, 0.1f);
        settle(host, 1000);
        host.run(2000);
        System.out.println("LAND2 " + pager.getCurrentItem() + " " + Host.texts(reader));
        dump(reader.getWindow().getDecorView(), "");
    }

    @Test
    public void exploreStories() throws Exception {
        Host host = new Host();
        host.launch();
        host.run(2000);
        click(find(host.top(), "Got it"));
        host.run(300);
        MainActivity main = (MainActivity) host.top();
        click(main.findViewById(R.id.kiosk_toolbar_toggle_articles_icon));
        host.run(3000);
        System.out.println("STORIES " + Host.texts(main));
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.fragment_articles_grid);
        grid.performItemClick(null, 1, 0);
        host.run(2000);
        System.out.println("STORY " + host.top() + " " + Host.texts(host.top()));
    }

    private static String pageNumber(Activity reader) {
        return ((TextView) reader.findViewById(R.id.reader_fragment_pulldown_page_number)).getText().toString();
    }

    /** The texts the view shows. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (View child : all(view)) {
            if (child instanceof TextView && child.isShown() && ((TextView) child).getText().length() > 0) {
                texts.add(((TextView) child).getText().toString());
            }
        }
        return texts;
    }

    private static View widgetIcon(View page, int iconResId) {
        String icon = page.getResources().getString(iconResId);
        for (View view : all(page)) {
            if (view instanceof WidgetIconView) {
                for (View part : all(view)) {
                    if (part instanceof TextView && icon.contentEquals(((TextView) part).getText())) {
                        return view;
                    }
                }
            }
        }
        throw new AssertionError("no widget icon " + icon);
    }

    /** The view of the pager's item when it shows its page (a PDF page view or a JPG image), else null. */
    private static View pageView(ViewPager pager, int item) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == item * pager.getWidth() && shows(child)) {
                return child;
            }
        }
        return null;
    }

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

    private static boolean shows(View view) {
        if (view instanceof PDFReaderView) {
            return ((PDFReaderView) view).getSelectedView() != null;
        }
        if (view instanceof PhotoView) {
            return view.getVisibility() == View.VISIBLE && ((PhotoView) view).getDrawable() != null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static ReaderContainerActivity openFromKiosk(Host host, String topicName, long editionId) {
        long t0 = System.currentTimeMillis();
        host.launch();
        System.out.println("TIME launch " + (System.currentTimeMillis() - t0));
        host.run(2000);
        click(find(host.top(), "Got it"));
        host.run(300);
        MainActivity main = (MainActivity) host.top();
        AdapterView<?> topics = (AdapterView<?>) main.findViewById(R.id.topics_fragment_list_view);
        topics.performItemClick(null, position(topics, topicName), 0);
        host.run(2000);
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.covers_grid);
        grid.performItemClick(null, position(grid, editionId), 0);
        long t = System.currentTimeMillis();
        click(find(host.runUntil(HelpReaderActivity.class, 10000), "Got it"));
        System.out.println("TIME help " + (System.currentTimeMillis() - t));
        ReaderContainerActivity reader = host.runUntil(ReaderContainerActivity.class, 1000);
        allowPermission(host, reader);
        return reader;
    }

    /** Answers the permission dialog the activity opened as a user who allows it. */
    private static void allowPermission(Host host, Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission asked", request);
        shadowOf(host.app()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    private static int position(AdapterView<?> list, Object key) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Topic && key.equals(((Topic) item).getCategoryName())
                    || item instanceof Cover && key.equals(((Cover) item).mEditionId)) {
                return i;
            }
        }
        throw new AssertionError(key + " not in " + list);
    }

    private static View find(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " not on " + activity, view);
        return view;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void waitFor(Host host, long millis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(100);
        }
    }

    /**
     * Lets the app's clock run for the given time frame by frame, drawing the screen's activity each frame
     * as a display does (scrolling views finish their scroll while drawn).
     */
    private static void settle(Host host, long millis) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (long i = 0; i < millis; i += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            host.top().getWindow().getDecorView().draw(canvas);
        }
        host.run(100);
    }

    /** Drags a finger across the view from one fraction of its width to another, at mid height. */
    private static void swipe(Activity activity, View view, float from, float to) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float y = location[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, location[0] + from * view.getWidth(), y);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            touch(activity, down, MotionEvent.ACTION_MOVE, location[0] + (from + (to - from) * i / 10) * view.getWidth(), y);
        }
        touch(activity, down, MotionEvent.ACTION_UP, location[0] + to * view.getWidth(), y);
    }

    /** Taps the page shown in the pager's item at the given fractions of its width and height. */
    private static void tapPage(Activity activity, View item, float fx, float fy) {
        for (View view : all(item)) {
            if (view instanceof PDFReaderView && ((PDFReaderView) view).getSelectedView() != null) {
                tap(activity, ((PDFReaderView) view).getSelectedView(), fx, fy);
                return;
            }
        }
        throw new AssertionError("no page shown in " + item);
    }

    /** Taps the view at the given fractions of its size as a finger does, then waits until the tap counts. */
    private static void tap(Activity activity, View view, float fx, float fy) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() * fx;
        float y = location[1] + view.getHeight() * fy;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        touch(activity, down, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void touch(Activity activity, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void dump(View view, String indent) {
        String id = "";
        try {
            id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (Exception ignored) {
        }
        System.out.println("DUMP " + indent + view.getClass().getSimpleName() + " " + id + " vis=" + view.getVisibility()
                + " " + view.getWidth() + "x" + view.getHeight() + " @" + view.getLeft() + "," + view.getTop() + " a=" + view.getAlpha()
                + " tx=" + view.getTranslationX() + " ty=" + view.getTranslationY()
                + (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "")
                + (view instanceof android.widget.ImageView ? " d=" + ((android.widget.ImageView) view).getDrawable() : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static void click(View view) {
        assertTrue(view.performClick());
    }
}
