/*
 * Robolectric tests that drive the whole app through a Host harness: each test opens a kiosk
 * topic, taps covers in the grid, idles the main looper until downloads finish, then checks stored
 * files, database rows and view visibility. openTopic must run first in every test, because it
 * creates mHost and registers mFinishedDownloads, the event-bus subscriber that fills mFinished
 * with the ids of finished downloads. awaitDownloaded consumes those ids, and closeActivities
 * unregisters the subscriber and destroys what is still open. mClosed records every activity
 * already destroyed, so helpers and the teardown can call close on the same activity without
 * ending its lifecycle twice. Served originals under DATA are compared byte for byte with the
 * decrypted stored copies.
 */
package com.zaltafen.pmx_client.utils.download;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;


import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.Host;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.HelpKioskActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.SettingsActivity;
import com.zaltafen.pmx_client.activities.reader.HelpReaderActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.mvpviews.readercontainer.ReaderContainerActivity;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.io.EncryptionHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadFinishedEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EditionDownloadInitializedEvent;
import com.zaltafen.pmx_client.views.SnappingSeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editions downloaded from the kiosk's covers by the DownloadService, stored encrypted, shown as
 * downloaded, deleted in edit mode, kept within the storage limit, refused when paid and not owned,
 * and resumed after a network drop.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Folder of files the stub server serves; originals are looked up as
     * editions/<id>/<position><suffix> and widgets/<name>.
     */
    private static final File DATA = new File("stubs/pmxserver/data");

    /**
     * Positions in the topics list that openTopic taps; row 0 leads to editions 101, 103 and 104
     * here, row 1 to edition 102.
     */
    private static final int NEWS = 0;
    private static final int SPORT = 1;

    /**
     * Activities already destroyed by close, so a later close of the same activity, for example
     * from the teardown, does nothing.
     */
    private final List<Activity> mClosed = new ArrayList<>();
    /**
     * Synchronized so the subscriber's adds and the wait loop's reads and removals stay consistent
     * whichever thread posts the event.
     */
    private final Set<Long> mFinished = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Registered in openTopic and unregistered in closeActivities; it only records ids, and the
     * waiting is done by awaitDownloaded.
     */
    private final Object mFinishedDownloads = new Object() {
        @Subscribe
        public void onEditionDownloadFinished(EditionDownloadFinishedEvent event) {
            mFinished.add(event.mEditionId);
        }
    };
    /**
     * Null until openTopic runs, which is why the teardown checks it before touching the bus or
     * activities.
     */
    private Host mHost;

    /** Ends the app's activities, as the system does, so that none stays subscribed for the next test. */
    @After
    public void closeActivities() {
        // Unregistering first keeps events posted while activities are destroyed from reaching
        // mFinished.
        if (mHost != null) {
            EventBusProvider.getInstance().unregister(mFinishedDownloads);
            List<Activity> open = mHost.open();
            // Walks from the last open activity back to the first; close skips any that a test has
            // already ended.
            for (int i = open.size() - 1; i >= 0; i--) {
                close(open.get(i));
            }
        }
    }

    /**
     * Edition 104 has three JPEG pages and 101 has four PDF pages plus widgets; deleting 104 in
     * edit mode must leave every page of 101 intact.
     */
    @Test
    public void freeEditionsAreDownloadedEncryptedAndOneIsDeletedInEditMode() throws Exception {
        MainActivity main = openTopic(NEWS);
        final AbsListView grid = (AbsListView) main.findViewById(R.id.covers_grid);

        Activity reader = tapCover(grid, 104);
        awaitDownloaded(grid, 104);
        assertPagesStoredEncrypted(104, FileHelper.SUFFIX_JPG, 3);
        assertEquals(3, DatabaseHelper.getEdition(104).getPages().size());
        back(reader);

        reader = tapCover(grid, 101);
        awaitDownloaded(grid, 101);
        assertPagesStoredEncrypted(101, FileHelper.SUFFIX_PDF, 4);
        String widgets = FileHelper.getWidgetsFolderPath(101);
        // The image widget is stored encrypted under its widget id, while the zip widget 1010202
        // must be unpacked to a folder with index.html and the zip itself not kept.
        assertArrayEquals(read(new File(DATA, "widgets/harbour.jpg")), EncryptionHelper.decryptFile(widgets + "1010102.jpg"));
        assertTrue(new File(widgets + "1010202/index.html").isFile());
        assertFalse(new File(widgets + "1010202.zip").exists());
        back(reader);

        // A long click on the cover enters edit mode, and the 300 ms run lets the toolbar change
        // before the selection button is pressed.
        grid.getOnItemLongClickListener().onItemLongClick(grid, coverView(grid, 104), position(grid, 104), 104);
        mHost.run(300);
        main.findViewById(R.id.activity_main_deletion_mode_selection_button).performClick();
        grid.performItemClick(coverView(grid, 104), position(grid, 104), 104);
        main.findViewById(R.id.kiosk_toolbar_delete_icon).performClick();
        // Deletion is polled rather than assumed, since the folder may be removed after the click
        // returns.
        await("edition 104 deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !new File(FileHelper.getPathToEdition(104)).exists();
            }
        });
        mHost.run(500);
        assertEquals(View.GONE, coverView(grid, 104).findViewById(R.id.covers_grid_item_image_loaded_corner).getVisibility());
        // A deleted edition's cover loses its edition JSON URL, while the untouched cover of 101
        // keeps it.
        assertNull(DatabaseHelper.getCover(104).mEditionJsonUrl);
        assertNotNull(DatabaseHelper.getCover(101).mEditionJsonUrl);
        assertPagesStoredEncrypted(101, FileHelper.SUFFIX_PDF, 4);
    }

    /**
     * Edition 103 is paid and not purchased, so the download must stop at the two preview pages;
     * the third page would be stored as 103*100+3 = 10303.pdf.
     */
    @Test
    public void paidEditionNotOwnedGetsOnlyItsPreview() throws Exception {
        MainActivity main = openTopic(NEWS);
        AbsListView grid = (AbsListView) main.findViewById(R.id.covers_grid);
        assertFalse("edition 103 must not be owned by this app's account", DatabaseHelper.getCover(103).mIsPurchased);

        tapCover(grid, 103);
        awaitDownloaded(grid, 103);
        Edition edition = DatabaseHelper.getEdition(103);
        assertTrue(edition.isPreview());
        assertEquals(2, edition.getPages().size());
        assertPagesStoredEncrypted(103, FileHelper.SUFFIX_PDF, 2);
        assertFalse(new File(FileHelper.getPagesFolderPath(103) + "10303.pdf").exists());
        assertEquals(Arrays.asList("10301.pdf", "10302.pdf"), pageFiles(103));
    }

    /**
     * Edition 102 has four JPEG pages; the network is cut once four thumbnails exist, and the
     * download must resume by itself when it returns.
     */
    @Test
    public void downloadCutByNetworkDropResumesWhenTheNetworkReturns() throws Exception {
        MainActivity main = openTopic(SPORT);
        final AbsListView grid = (AbsListView) main.findViewById(R.id.covers_grid);
        final AtomicBoolean cut = new AtomicBoolean();
        Object networkDrop = new Object() {
            @Subscribe
            public void onEditionDownloadInitialized(EditionDownloadInitializedEvent event) {
                // awaitThumbnails blocks the thread that delivers the initialized event; if it
                // times out, cut stays false and the await below fails with its own message.
                if (event.mEditionId == 102 && awaitThumbnails(102, 4)) {
                    mHost.setNetwork(false);
                    cut.set(true);
                }
            }
        };
        EventBusProvider.getInstance().register(networkDrop);
        try {
            tapCover(grid, 102);
            await("network drop during the download", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return cut.get();
                }
            });
        } finally {
            // Unregistered in finally so the drop handler cannot fire on a later initialized event
            // for edition 102.
            EventBusProvider.getInstance().unregister(networkDrop);
        }
        // Gives the failed page requests time to surface in the cover's bar and the reader's
        // progress bar.
        mHost.run(1500);
        Activity reader = reader(102);
        assertTrue(pageFiles(102).size() < 4);
        View cover = coverView(grid, 102);
        assertEquals(View.VISIBLE, cover.findViewById(R.id.covers_grid_item_download_bar).getVisibility());
        assertEquals(View.GONE, cover.findViewById(R.id.covers_grid_item_image_loaded_corner).getVisibility());
        ProgressBar progress = (ProgressBar) reader.findViewById(R.id.reader_fragment_download_progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Progress must be strictly between 0 and max: some pages were saved, and fewer than all
        // of them.
        assertTrue(progress.getProgress() > 0 && progress.getProgress() < progress.getMax());

        mHost.setNetwork(true);
        awaitDownloaded(grid, 102);
        assertEquals(Arrays.asList("10201.jpg", "10202.jpg", "10203.jpg", "10204.jpg"), pageFiles(102));
        assertEquals(View.GONE, progress.getVisibility());
    }

    /**
     * 104 is downloaded and left before 101, so it is the least recently opened when the limit
     * drops to one edition.
     */
    @Test
    public void storageLimitDeletesTheLeastRecentlyOpenedEditions() throws Exception {
        MainActivity main = openTopic(NEWS);
        AbsListView grid = (AbsListView) main.findViewById(R.id.covers_grid);
        Activity reader = tapCover(grid, 104);
        awaitDownloaded(grid, 104);
        back(reader);
        reader = tapCover(grid, 101);
        awaitDownloaded(grid, 101);
        back(reader);
        try {
            main.findViewById(R.id.kiosk_toolbar_right_menu_icon).performClick();
            main.getSlidingMenu().findViewById(R.id.right_menu_settings_button).performClick();
            Activity settings = mHost.runUntil(SettingsActivity.class, 5000);
            // The left end of the seek bar is its smallest setting; the dialog must announce one
            // edition to delete, matching the limit of one checked below.
            tapLeftEnd((SnappingSeekBar) settings.findViewById(R.id.settings_fragment_editions_count_seek_bar));
            assertTrue(Host.texts(dialog().getWindow().getDecorView()).contains(settings.getString(R.string.disk_memory_deletion_dialog_description, 1)));
            Host.click(dialog().getWindow().getDecorView(), settings.getString(R.string.ok));
            await("edition 104 deleted", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !new File(FileHelper.getPathToEdition(104)).exists();
                }
            });
            assertEquals(1, PreferencesHelper.getAmountOfEditionsToKeep());
            assertTrue(new File(FileHelper.getPathToEdition(101)).exists());
            settings.onBackPressed();
            close(settings);

            // With 104 deleted and the limit at one, tapping its cover must first ask for
            // confirmation and open no reader until OK is clicked.
            grid.performItemClick(coverView(grid, 104), position(grid, 104), 104);
            assertTrue(Host.texts(dialog().getWindow().getDecorView()).contains(main.getString(R.string.alert_dialog_should_delete_edition_title)));
            assertNull(reader(104, false));
            Host.click(dialog().getWindow().getDecorView(), main.getString(R.string.ok));
            mHost.run(500);
            reader(104, true);
            awaitDownloaded(grid, 104);
            // Downloading 104 again pushes the count over one, so 101, now the least recently
            // opened, must be removed.
            await("edition 101 deleted", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !new File(FileHelper.getPathToEdition(101)).exists();
                }
            });
        } finally {
            // Put back in finally so the one-edition limit set here does not carry over into the
            // state later tests start from.
            PreferencesHelper.setEditionsCountSeekbarIndex(3);
        }
    }

    /**
     * Starts the app, closes the kiosk help if it opens, goes to the topics from the left menu if the kiosk
     * opens where an earlier start left it, and taps the topic at the given row.
     */
    private MainActivity openTopic(int row) throws Exception {
        mHost = new Host();
        EventBusProvider.getInstance().register(mFinishedDownloads);
        // Storage permission is granted before launch, because editions are written to external
        // storage.
        shadowOf(mHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mHost.launch();
        MainActivity main = null;
        // Up to 30 s for the kiosk, with 200 ms of looper time per pass; the kiosk help is
        // dismissed through its button text and then destroyed.
        long end = System.currentTimeMillis() + 30000;
        while (main == null) {
            assertTrue("timed out waiting for the kiosk", System.currentTimeMillis() < end);
            Activity top = mHost.run(200);
            if (top instanceof HelpKioskActivity) {
                Host.click(top.getWindow().getDecorView(), top.getString(R.string.got_it));
                close(top);
            } else if (top instanceof MainActivity) {
                main = (MainActivity) top;
            }
        }
        final MainActivity kiosk = main;
        await("topics", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AbsListView topics = (AbsListView) kiosk.findViewById(R.id.topics_fragment_list_view);
                View topicsButton = kiosk.getSlidingMenu().findViewById(R.id.left_menu_topics_button);
                // The kiosk may reopen on a topic's covers instead of the topics list; the left
                // menu's topics button is then used to get back.
                if (topics == null && topicsButton.getVisibility() == View.VISIBLE) {
                    kiosk.findViewById(R.id.kiosk_toolbar_left_menu_icon).performClick();
                    topicsButton.performClick();
                }
                // More than two topics are required before a row is tapped, so that both row 0 and
                // row 1 exist.
                return topics != null && topics.getAdapter() != null && topics.getAdapter().getCount() > 2;
            }
        });
        AbsListView topics = (AbsListView) main.findViewById(R.id.topics_fragment_list_view);
        // Uses the child at the row index, which matches the adapter position only while the list
        // is scrolled to its top.
        topics.performItemClick(topics.getChildAt(row), row, topics.getAdapter().getItemId(row));
        await("covers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AbsListView grid = (AbsListView) kiosk.findViewById(R.id.covers_grid);
                return grid != null && grid.getAdapter() != null && grid.getChildCount() > 0;
            }
        });
        return main;
    }

    /** Taps the edition's cover and returns the reader it opens for that edition. */
    private Activity tapCover(AbsListView grid, long editionId) {
        grid.performItemClick(coverView(grid, editionId), position(grid, editionId), editionId);
        // 500 ms of looper time lets the reader, and its help if any, start before reader looks
        // for them.
        mHost.run(500);
        return reader(editionId);
    }

    private Activity reader(long editionId) {
        return reader(editionId, true);
    }

    /** The reader open for the edition, the reader help it opens first closed. */
    private Activity reader(long editionId, boolean required) {
        // Any reader help is destroyed on the way; if more than one reader is open, the last one
        // in the list is returned.
        Activity reader = null;
        for (Activity activity : mHost.open()) {
            if (activity instanceof HelpReaderActivity) {
                close(activity);
            } else if (activity instanceof ReaderContainerActivity) {
                reader = activity;
            }
        }
        if (required) {
            assertNotNull("reader opened", reader);
            // The extra defaults to -1, so a reader started without an edition id fails this
            // check.
            assertEquals(editionId, reader.getIntent().getLongExtra("intent_key_edition_id", -1));
        }
        return reader;
    }

    /** Leaves the reader with the back key, as the system ends it. */
    private void back(Activity reader) {
        reader.onBackPressed();
        mHost.run(300);
        // onBackPressed must finish the reader before close ends its lifecycle.
        assertTrue(reader.isFinishing());
        close(reader);
    }

    /** Idles until the edition's download has finished and its cover shows it is downloaded. */
    private void awaitDownloaded(final AbsListView grid, final long editionId) {
        await("edition " + editionId + " downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View cover = coverView(grid, editionId);
                // All three must hold: the finished event was seen, the loaded corner shows, and
                // the download bar is hidden.
                return mFinished.contains(editionId)
                        && cover.findViewById(R.id.covers_grid_item_image_loaded_corner).getVisibility() == View.VISIBLE
                        && cover.findViewById(R.id.covers_grid_item_download_bar).getVisibility() != View.VISIBLE;
            }
        });
        // Removing the id means a later download of the same edition, as 104 in the storage test,
        // must post its own event again.
        mFinished.remove(editionId);
    }

    /** Idles the main looper until the condition holds, at most 20 s. */
    private void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                // The assertion's AssertionError is an Error, so it passes the catch below
                // unchanged; only exceptions thrown by the condition get wrapped with its label.
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                mHost.run(100);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /**
     * Waits, holding the main looper, until the edition's first downloads (as many as run without the main
     * looper) have landed.
     */
    private static boolean awaitThumbnails(long editionId, int count) {
        // Polls every 20 ms for up to 20 s; a missing folder lists as null and counts as zero
        // thumbnails.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            String[] thumbnails = new File(FileHelper.getPageThumbnailsFolderPath(editionId)).list();
            int landed = 0;
            for (String name : thumbnails == null ? new String[0] : thumbnails) {
                landed += name.endsWith(FileHelper.SUFFIX_JPG) ? 1 : 0;
            }
            // Needs exactly count JPEG thumbnails, so an extra file ending in the JPEG suffix
            // would keep it waiting.
            if (landed == count) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure, leaving the network up.
                return false;
            }
        }
        return false;
    }

    private static Dialog dialog() {
        // Robolectric's most recently created dialog, which must also still be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("dialog shown", dialog);
        assertTrue("dialog shown", dialog.isShowing());
        return dialog;
    }

    /** A tap at the left end of the seek bar, as a finger does it. */
    private void tapLeftEnd(View seekBar) {
        // Touches at x = 0 and mid-height, with the up event 50 ms after the down, like a finger
        // tap.
        float y = seekBar.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 0, y, 0));
        mHost.run(300);
    }

    /** The page files stored for the edition, each the served file encrypted as the reader reads it. */
    private static void assertPagesStoredEncrypted(long editionId, String suffix, int pages) throws Exception {
        Set<String> heads = new HashSet<>();
        for (int position = 1; position <= pages; position++) {
            // Stored names are editionId * 100 + position, so page 2 of 104 is 10402.jpg, served
            // as editions/104/2.jpg.
            String stored = FileHelper.getPagesFolderPath(editionId) + (editionId * 100 + position) + suffix;
            byte[] served = read(new File(DATA, "editions/" + editionId + "/" + position + suffix));
            byte[] raw = read(new File(stored));
            // The first four bytes must differ from the served file's, so a page saved unencrypted
            // fails here even before decryption is compared.
            assertFalse(stored, Arrays.equals(Arrays.copyOf(served, 4), Arrays.copyOf(raw, 4)));
            assertArrayEquals(stored, served, EncryptionHelper.decryptFile(stored));
            // the pages begin alike, as each JPEG or PDF does; their encrypted beginnings must not
            heads.add(Arrays.toString(Arrays.copyOf(raw, 32)));
        }
        // With three pages, three distinct 32-byte heads are needed; any two encrypted pages that
        // start the same make the set smaller.
        assertEquals("pages that begin alike are stored alike", pages, heads.size());
    }

    /**
     * Names of regular files only, sorted; subfolders are skipped, and a missing folder gives an
     * empty list.
     */
    private static List<String> pageFiles(long editionId) {
        List<String> names = new ArrayList<>();
        String[] files = new File(FileHelper.getPagesFolderPath(editionId)).list();
        for (String name : files == null ? new String[0] : files) {
            if (new File(FileHelper.getPagesFolderPath(editionId), name).isFile()) {
                names.add(name);
            }
        }
        Collections.sort(names);
        return names;
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Linear search for the adapter position whose item id is the edition id; fails the test if no
     * cover has it.
     */
    private static int position(AbsListView grid, long editionId) {
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == editionId) {
                return i;
            }
        }
        throw new AssertionError("no cover " + editionId);
    }

    /** The cover's view in the grid, scrolled into sight. */
    private View coverView(AbsListView grid, long editionId) {
        int position = position(grid, editionId);
        // Only scrolls when the cover lies outside the visible range, since grid children exist
        // only for visible positions.
        if (position < grid.getFirstVisiblePosition() || position > grid.getLastVisiblePosition()) {
            grid.setSelection(position);
            mHost.run(100);
        }
        // Children are indexed from the first visible position, so position 7 with 4 first visible
        // is child 3.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    /** Ends the activity's lifecycle as the system does once it is finished or left. */
    private void close(Activity activity) {
        // Makes close safe to repeat; Host.destroy runs at most once per activity.
        if (mClosed.contains(activity)) {
            return;
        }
        mClosed.add(activity);
        Host.destroy(activity);
    }
}
