/*
 * Resolves where the app keeps its data and performs the file work around it. Editions, pages,
 * page thumbnails, widgets and bookmarks live under a "files/" folder inside the app's external
 * storage folder, and covers live in internal storage. Every external path is built by
 * getFullPath, which needs PMXApplication.getInstance() to be available. Downloaded content is
 * counted or sized by listing folders and parsing numeric ids out of file names. Bitmap helpers
 * decode, crop, merge and write images. Each Async variant wraps its synchronous counterpart in an
 * AutomaticInvokerTask, which Utils.executeBackgroundTask runs and which reports to the given
 * listener.
 */
package com.zaltafen.pmx_client.utils.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageDownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageThumbnailDownloadCallable;
import com.zaltafen.pmx_client.callables.download.WidgetDownloadCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.LoadBitmapException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.ImageUtils;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.server.communication.tools.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Class used for any required file operations. The stored files are e.g. the bookmarks,
 * the pages, the widgets.
 */
public class FileHelper {

    public static final String LOG_TAG = FileHelper.class.getSimpleName();

    public static final String SUFFIX_JPG = ".jpg";

    public static final String SUFFIX_PDF = ".pdf";

    public static final String SUFFIX_MP3 = ".mp3";

    public static final String SUFFIX_WAV = ".wav";

    public static final String SUFFIX_3GP = ".3gp";

    public static final String SUFFIX_MP4 = ".mp4";

    public static final String SUFFIX_WEBM = ".webm";

    public static final String SUFFIX_OGV = ".ogv";

    public static final String SUFFIX_AVI = ".avi";

    public static final String MIME_TYPE_MESSAGE = "message/*";

    public static final String MIME_TYPE_AUDIO = "audio/mp3";

    public static final String MIME_TYPE_VIDEO = "video/mp4";

    public static final String MIME_TYPE_TEXT_HTML = "text/html";

    public static final String SUFFIX_NOMEDIA = ".nomedia";

    public static final String SUFFIX_ZIP = ".zip";

    public static final String EDITION_FOLDER = "editions/";

    public static final String FILES_FOLDER = "files/";

    public static final String COVERS_FOLDER = "covers/";

    /**
     * Bare name of the thumbnails folder. That folder sits inside the pages folder, so a listing
     * of the pages folder can return this entry, and addFileId skips it instead of parsing it as
     * an id.
     */
    public static final String THUMBNAILS = "thumbnails";

    public static final String THUMBNAILS_FOLDER = "thumbnails/";

    public static final String BOOKMARKS_FOLDER = "bookmarks/";

    public static final String WIDGETS_FOLDER = "widgets/";

    public static final String PAGES_FOLDER = "pages/";

    public static final String PREFIX_LOCAL_FILE = "file://";

    public static final String INDEX_HTML = "index.html";

    public static final String CHARSET_UTF8 = "charset=utf-8";

    public static final String ENCODING_UTF8 = "utf-8";

    /**
     * Return codes of exists(). IS_DIRECTORY is negative and IS_FILE positive, so isExisting only
     * has to compare against IS_NOTHING.
     */
    public static final int IS_DIRECTORY = -1;

    public static final int IS_FILE = 1;

    public static final int IS_NOTHING = 0;

    public static boolean createDirectory(String folderPath) {
        return createDirectory(new File(folderPath));
    }

    /**
     * The result of mkdirs is ignored and success is judged afterwards, so a directory that
     * already exists still returns true. Every call, whatever folder it creates, also makes sure a
     * .nomedia file exists in the files root.
     */
    public static boolean createDirectory(File folder) {
        folder.mkdirs();
        String applicationFolderPath = getFullPath("");
        // getFullPath("") ends in "files/" because prepareRelativePath leaves an empty string
        // unchanged, so this checks ".../files/.nomedia".
        if (!isExisting(applicationFolderPath + SUFFIX_NOMEDIA)) {
            tryCreateNoMediaFile(applicationFolderPath);
        }
        return folder.exists() && folder.isDirectory();
    }

    /**
     * A failure to create the .nomedia file is only logged, so it never changes the result of
     * createDirectory.
     */
    private static void tryCreateNoMediaFile(String applicationFolderPath) {
        try {
            createNoMediaFile(applicationFolderPath);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Couldn't create directory "
                    + applicationFolderPath, e);
        }
    }

    private static void createNoMediaFile(String applicationFolderPath) throws IOException {
        // createNewFile returns false when the file already exists, and that outcome is only
        // logged.
        if (new File(applicationFolderPath, SUFFIX_NOMEDIA).createNewFile())
            Log.d(LOG_TAG, SUFFIX_NOMEDIA + "-file created");
        else
            Log.d(LOG_TAG, SUFFIX_NOMEDIA + "-file not created");
    }

    public static boolean hasSdcardAccess() {
        String state = Environment.getExternalStorageState();

        return state.equals(Environment.MEDIA_MOUNTED) &&
                !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    public static boolean isFile(String path) {
        return exists(path) == IS_FILE;
    }

    /**
     * Null or empty paths return IS_NOTHING without touching the file system, so isFile,
     * isDirectory and isExisting all return false for them.
     */
    private static int exists(String path) {
        if (path == null || path.length() <= 0) {
            return IS_NOTHING;
        }

        File file = new File(path);

        if (file.exists()) {
            return file.isFile() ? IS_FILE : IS_DIRECTORY;
        } else {
            return IS_NOTHING;
        }
    }

    public static boolean isDirectory(String path) {
        return exists(path) == IS_DIRECTORY;
    }

    public static boolean isExisting(String path) {
        return exists(path) != IS_NOTHING;
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        return deleteFile(file, true);
    }

    /**
     * Only the top-level call renames, appending the digits of System.currentTimeMillis() to the
     * absolute path before deleting. Children are then deleted under the renamed parent with
     * useRename false. The result of renameTo is not checked, and every later step works on the
     * renamed path.
     */
    private static boolean deleteFile(File file, boolean useRename) {
        if (file != null) {
            if (useRename) {
                File from = file;
                file = new File(file.getAbsolutePath() + System.currentTimeMillis());
                from.renameTo(file);
            }
            // recursively delete children as well
            if (file.isDirectory()) {
                // list() can return null, and the loop guard then treats the folder as empty.
                // Children go first because File.delete only removes empty directories. The first
                // child that fails stops the walk and leaves the remaining entries and the folder
                // on disk.
                String[] children = file.list();
                for (int i = 0; children != null && i < children.length; i++) {
                    boolean success = deleteFile(new File(file, children[i]), false);
                    if (!success) {
                        return false;
                    }
                }
            }
            return file.delete();
        }
        return false;
    }

    public static String getFilesFolderPath() {
        return getFullPath("");
    }

    /**
     * No trailing separator is added here, for example edition 42 gives ".../files/editions/42".
     */
    public static String getPathToEdition(long editionId) {
        return getEditionsFolderPath() + editionId;
    }

    public static String getEditionsFolderPath() {
        return getFullPath(EDITION_FOLDER);
    }

    /**
     * Edition 42 gives "<app folder>files/editions/42/pages/", with a trailing separator because
     * of prepareRelativePath.
     */
    public static String getPagesFolderPath(long editionId) {
        return getFullPath(EDITION_FOLDER + editionId + File.separator + PAGES_FOLDER);
    }

    /**
     * Page files are named by the page's mId, for example page 7 of edition 42 gives
     * ".../editions/42/pages/7.pdf".
     */
    public static String getPathToPagePdfFile(Page page) {
        return getPagesFolderPath(page.getEditionId())
                + page.mId + SUFFIX_PDF;
    }

    public static String getPathToPageJPG(Page page) {
        return getPagesFolderPath(page.getEditionId())
                + page.mId + SUFFIX_JPG;
    }

    public static String getPageThumbnailsFolderPath(long editionId) {
        return getPagesFolderPath(editionId) + THUMBNAILS_FOLDER;
    }

    /**
     * Thumbnails are nested inside the pages folder, for example
     * ".../editions/42/pages/thumbnails/7.jpg".
     */
    public static String getPathToPageThumbnail(Page page) {
        return getPageThumbnailsFolderPath(page.getEditionId())
                + page.mId + SUFFIX_JPG;
    }

    /**
     * The widget "folder" path has no trailing separator, so the widget id becomes the start of
     * the file name, for example ".../widgets/5" plus the widget's file suffix.
     */
    public static String getPathToWidget(Widget widget) throws PageNotFoundException {
        return getPathToWidgetFolder(widget.getEditionId(), widget.mId)
                + widget.getFileSuffix();
    }

    private static String getPathToWidgetFolder(long editionId, long widgetId) {
        return getWidgetsFolderPath(editionId)
                + widgetId;
    }

    public static String getWidgetsFolderPath(long editionId) {
        return getFullPath(EDITION_FOLDER + editionId + File.separator + WIDGETS_FOLDER);
    }

    /**
     * Gives ".../files/bookmarks/<editionId>/<pageId>.jpg". Bookmark images sit outside the
     * editions folder, so deleting or sizing an edition folder does not include them.
     */
    public static String getPathToBookmarkImage(Bookmark bookmark)
            throws PageNotFoundException, BookmarkNotFoundException, EditionNotFoundException
    {
        return getBookmarksFolderPath(bookmark) + bookmark.getPageId() + SUFFIX_JPG;
    }

    public static String getBookmarksFolderPath(Bookmark bookmark) throws
            EditionNotFoundException
    {
        return getFullPath(BOOKMARKS_FOLDER + bookmark.getEditionId());
    }

    /**
     * Unlike every other folder here, covers are stored under the app's internal files directory
     * from Context.getFilesDir().
     */
    public static String getCoversFolderPath() {
        return PMXApplication.getInstance().getFilesDir().getAbsolutePath()
                + File.separator + COVERS_FOLDER;
    }

    public static String getPathToCover(String coverUrl) throws FileNameExtractionException {
        String coverFileName = Utils.extractFileName(coverUrl);

        return getCoversFolderPath() + coverFileName;
    }

    /**
     * The suffix follows the full file name including its extension, for example "a.jpg" becomes
     * "a.jpg_blurred".
     */
    public static String getPathToBlurredCoverBackground(String coverUrl)
            throws FileNameExtractionException
    {
        return getPathToCover(coverUrl) + "_blurred";
    }

    public static String getLocalFilePath(String path) {
        return PREFIX_LOCAL_FILE + path;
    }

    /**
     * Builds application folder + "files/" + subPath, where a non-empty subPath always gets a
     * trailing separator.
     */
    private static String getFullPath(String subPath) {
        StringBuilder fullPath = new StringBuilder();
        fullPath.append(getApplicationFolder()).append(FILES_FOLDER).append(prepareRelativePath(subPath));

        return fullPath.toString();
    }

    /**
     * Gives "<external storage>/Android/data/<package name>/", always ending in a separator so
     * that FILES_FOLDER can be appended directly.
     */
    public static String getApplicationFolder() {
        StringBuilder applicationsFolderPath = new StringBuilder();
        applicationsFolderPath.append(Environment.getExternalStorageDirectory()).append("/Android/data/")
                .append(PMXApplication.getInstance().getPackageName()).append(File.separator);

        return applicationsFolderPath.toString();
    }

    /**
     * For example "editions/12" becomes "editions/12/", while "" stays "" so the files root is not
     * given a double separator.
     */
    private static String prepareRelativePath(String relativePath) {
        if (!relativePath.endsWith(File.separator) && !relativePath.isEmpty()) {
            relativePath += File.separator;
        }

        return relativePath;
    }

    /**
     * The last path segment is swapped for newFileName inside the same parent folder. oldFilePath
     * must contain a separator, or substring(0, -1) throws. The new File is returned whether or
     * not renameTo succeeded.
     */
    public static File renameFile(String oldFilePath, String newFileName) {
        int lastDirectorySeperator = oldFilePath.lastIndexOf(File.separator);
        String newFilePath = oldFilePath.substring(0, lastDirectorySeperator);
        File newFile = new File(newFilePath, newFileName);
        new File(oldFilePath).renameTo(newFile);

        return newFile;
    }

    public static void getAmountOfFilesOnDiskOfEditionAsync(final Edition edition,
            AutomaticInvokerTaskListener<Integer> listener)
    {
        AutomaticInvokerTask<Integer> listTask = new AutomaticInvokerTask<Integer>(listener) {
            @Override
            protected Integer doInBackground() throws Exception {
                return getAmountOfFilesOnDiskOfEdition(edition);
            }
        };

        Utils.executeBackgroundTask(listTask);
    }

    /**
     * Sums the ids found for thumbnails, page files and widget files. Each list is built by
     * getIdsOfFilesOnDiskOfEdition with its own folder and suffix rule.
     */
    public static int getAmountOfFilesOnDiskOfEdition(Edition edition) {
        List<Long> listOfThumbnails = getIdsOfFilesOnDiskOfEdition(edition,
                PageThumbnailDownloadCallable.class);
        List<Long> listOfPages = getIdsOfFilesOnDiskOfEdition(edition,
                PageDownloadCallable.class);
        List<Long> listOfWidgets = getIdsOfFilesOnDiskOfEdition(edition,
                WidgetDownloadCallable.class);

        return listOfThumbnails.size()
             + listOfPages.size()
             + listOfWidgets.size();
    }

    /**
     * For a PDF edition whose pages folder holds "7.pdf", "8.pdf" and "thumbnails", the suffix
     * filter keeps the two PDFs, and the result is [7, 8].
     */
    public static List<Long> getIdsOfFilesOnDiskOfEdition(Edition edition,
            Class<? extends DownloadCallable> downloadCallableClass)
    {
        String path = getDownloadFolderPath(edition.mId, downloadCallableClass);
        List<String> listOfFiles = getAllFilesWithSuffix(path,
                getFileSuffix(edition, downloadCallableClass));
        List<Long> listOfIds = new ArrayList<>();

        for (String file : listOfFiles) {
            addFileIdIfNeeded(listOfIds, file);
        }

        return listOfIds;
    }

    /**
     * Any class other than the two page callables, not only WidgetDownloadCallable, maps to the
     * widgets folder.
     */
    private static String getDownloadFolderPath(long editionId,
            Class<? extends DownloadCallable> downloadCallableClass)
    {
        if (downloadCallableClass.equals(PageThumbnailDownloadCallable.class)) {
            return getPageThumbnailsFolderPath(editionId);
        } else if (downloadCallableClass.equals(PageDownloadCallable.class)) {
            return getPagesFolderPath(editionId);
        } else {
            return getWidgetsFolderPath(editionId);
        }
    }

    /**
     * Returns bare entry names, not full paths, and does not recurse. A missing folder lists as
     * null and gives an empty list. An empty suffix matches every entry.
     */
    public static List<String> getAllFilesWithSuffix(String path,
                                                     String suffix) {
        String[] files = new File(path).list();
        List<String> list = new ArrayList<>();

        if (files != null) {
            for (String name : files) {
                if (name.endsWith(suffix)) {
                    list.add(name);
                }
            }
        }

        return list;
    }

    /**
     * Widgets get an empty suffix, so every entry in the widgets folder is kept and the filtering
     * is left to addFileIdIfNeeded.
     */
    private static String getFileSuffix(Edition edition,
            Class<? extends DownloadCallable> downloadCallableClass)
    {
        String suffix;

        if (downloadCallableClass.equals(PageThumbnailDownloadCallable.class)) {
            suffix = SUFFIX_JPG;
        } else if (downloadCallableClass.equals(PageDownloadCallable.class)) {
            suffix = edition.shouldUsePdf() ? SUFFIX_PDF : SUFFIX_JPG;
        } else {
            suffix = "";
        }

        return suffix;
    }

    /**
     * Entries ending in "_dip" or ".zip" are never counted as ids.
     */
    private static void addFileIdIfNeeded(List<Long> actualList,
            String filePath) {
        if (!filePath.endsWith("_dip")
                && !filePath.endsWith(SUFFIX_ZIP))
        {
            tryAddFileId(actualList, filePath);
        }
    }

    /**
     * Names that are not numeric after the suffix is stripped, such as "cover.jpg" becoming
     * "cover", are logged and skipped rather than failing the whole count.
     */
    private static void tryAddFileId(List<Long> actualList, String filePath) {
        try {
            addFileId(actualList, filePath);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, ":: tryAddFileId ::" + e, e);
        }
    }

    /**
     * The local is named pageId but also holds thumbnail and widget ids, because all three kinds
     * are named by id.
     */
    private static void addFileId(List<Long> actualList,
            String filePath) {
        if (!filePath.equals(THUMBNAILS)) {
            long pageId = Long.valueOf(
                    prepareFileNameForIdExtraction(filePath));
            actualList.add(pageId);
        }
    }

    /**
     * Removes file suffix because page ids are the file names
     *
     * @param filePath to remove suffix from
     * @return String without suffix
     */
    private static String prepareFileNameForIdExtraction(String filePath) {
        // Cuts at the last dot only, so "12.pdf" becomes "12", while "12.tar.gz" becomes "12.tar"
        // and then fails to parse.
        if (filePath.contains(".")) {
            filePath = filePath.substring(0,
                    filePath.lastIndexOf("."));
        }

        return filePath;
    }

    /**
     * Counts only edition folders with numeric names that contain pages or widgets, as filtered by
     * getDownloadedEditionIds.
     */
    public static int getAmountOfEditionsOnDisk() {
        return getDownloadedEditionIds().size();
    }

    /**
     * Get bitmap from sd card
     *
     * @param path Path of bitmap
     * @param bitmapSize sample size used for decoding
     * @return Bitmap image
     * @throws FileNotFoundException
     */
    public static Bitmap getBitmap(String path, int bitmapSize) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize shrinks each dimension by that factor, for example 4 decodes a 2000x1600
        // image as 500x400.
        options.inSampleSize = bitmapSize;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        InputStream inputStream = new FileInputStream(path);

        // A missing file throws FileNotFoundException from the stream constructor, while
        // unreadable image data makes decodeStream return null.
        return BitmapFactory.decodeStream(inputStream, null, options);
    }

    public static void saveBitmapOnDiskIfNotExistAsync(final Bitmap image, final String filePath) {
        saveBitmapOnDiskIfNotExistAsync(image, filePath, null);
    }

    public static void saveBitmapOnDiskIfNotExistAsync(final Bitmap image,
            final String filePath,
            AutomaticInvokerTaskListener<Void> listener)
    {
        AutomaticInvokerTask<Void> task = new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                // The existence check runs in the background right before writing, so a file
                // already at filePath is kept and never overwritten.
                if (!isExisting(filePath)) {
                    saveBitmapOnDisk(image, filePath);
                }

                return null;
            }
        };

        Utils.executeBackgroundTask(task);
    }

    public static void saveBitmapOnDisk(Bitmap bitmap, String filePath) {
        // The parent folder is everything before the last separator, so filePath must contain one.
        createDirectory(filePath
                .substring(0, filePath.lastIndexOf(File.separator)));

        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(new File(filePath));
            // PNG is lossless, so the quality value 80 does not change the output. Exceptions are
            // only logged, which means callers cannot tell that the write failed.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: saveBitmapOnDisk ::" + e, e);
        } finally {
            IOUtils.closeOutputStream(outputStream);
        }
    }

    /**
     * Writes the encrypted bytes of the file at the given path, followed by the
     * JPEG-compressed image, into an in-memory stream.
     */
    public static void saveBitmapEncryptedOnDisk(Bitmap image, String path) {
        createDirectory(path
                .substring(0, path.lastIndexOf(File.separator)));

        OutputStream outputStream = null;

        try {
            byte[] encrypteByteArray = EncryptionHelper.encryptFile(path);
            // The initial capacity fits only the encrypted bytes, and the stream grows as the JPEG
            // is appended after them.
            outputStream = new ByteArrayOutputStream(encrypteByteArray.length);
            outputStream.write(encrypteByteArray);
            image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: saveBitmapEncryptedOnDisk ::" + e, e);
        } finally {
            IOUtils.closeOutputStream(outputStream);
        }
    }

    /**
     * Swallows every exception from the synchronous part, including a NullPointerException when
     * the thumbnail cannot be decoded.
     */
    public static void tryCreatePageBookmarkThumbnailAsync(Bookmark bookmark) {
        try {
            createPageBookmarkThumbnailAsync(bookmark);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryCreatePageBookmarkThumbnailAsync ::", e);
        }
    }

    public static void createPageBookmarkThumbnailAsync(Bookmark bookmark) throws Exception {
        createPageBookmarkThumbnailAsync(bookmark, null);
    }

    public static void createPageBookmarkThumbnailAsync(final Bookmark bookmark,
            AutomaticInvokerTaskListener<Void> listener) throws Exception
    {
        String pathToThumbnail = bookmark.getPageThumbnailPath();
        // Decoding and cropping run on the calling thread, and only the save is handed to a
        // background task. decodeFile returns null for a missing thumbnail, which then fails on
        // getWidth.
        Bitmap bitmap = BitmapFactory.decodeFile(pathToThumbnail);
        // Takes the shorter side to get the largest top-left square, for example a 600x800
        // thumbnail is cropped to 600x600 from (0, 0).
        int possibleMaxBitmapSize = bitmap.getWidth() >= bitmap.getHeight() ?
                bitmap.getHeight() : bitmap.getWidth();
        final Bitmap croppedImage = Bitmap.createBitmap(bitmap, 0, 0,
                possibleMaxBitmapSize, possibleMaxBitmapSize);

        saveBitmapOnDiskIfNotExistAsync(croppedImage,
                bookmark.getBookmarkImagePath(), listener);
    }

    /**
     * FileOutputStream creates or truncates the destination. Both streams are closed in finally,
     * and an IOException still reaches the caller.
     */
    public static void copy(File sourceFile, File destinationFile) throws IOException {
        InputStream originalFileInputStream = null;
        OutputStream newFileOutputStream = null;

        try {
            originalFileInputStream = new FileInputStream(sourceFile);
            newFileOutputStream = new FileOutputStream(destinationFile);
            // Copies in 1 KB chunks until read returns -1 at end of file.
            byte[] buf = new byte[1024];
            int length;

            while ((length = originalFileInputStream.read(buf)) > 0) {
                newFileOutputStream.write(buf, 0, length);
            }
        } finally {
            IOUtils.closeInputStream(originalFileInputStream);
            IOUtils.closeOutputStream(newFileOutputStream);
        }
    }

    /**
     * The work runs in the background, so exceptions from the clipping are raised inside the task
     * instead of from this method.
     */
    public static void createAndSaveClippingOfImageWidgetAsync(final Widget widget,
            AutomaticInvokerTaskListener<Void> listener)
            throws IOException, PageNotFoundException
    {
        AutomaticInvokerTask<Void> task = new AutomaticInvokerTask<Void>(listener) {
            @Override
            protected Void doInBackground() throws Exception {
                FileHelper.createAndSaveClippingOfImageWidget(widget);

                return null;
            }
        };

        Utils.executeBackgroundTask(task);
    }

    private static void createAndSaveClippingOfImageWidget(Widget widget)
            throws Exception {
        // Makes sure the widgets folder exists before the clipped bitmap is saved to the widget's
        // file path.
        FileHelper.createDirectory(
                getWidgetsFolderPath(widget.getEditionId()));
        Bitmap newImage = createClippingOfImageWidget(widget);

        FileHelper.saveBitmapOnDisk(newImage, widget.getFilePath());
    }

    private static Bitmap createClippingOfImageWidget(Widget widget)
            throws Exception {
        Page page = DatabaseHelper.getPage(widget.getPageId());
        // The whole page file is decrypted into memory, and the region decoder reads from that
        // byte array, not from disk.
        byte[] decryptedByteArray = EncryptionHelper.decryptFile(page.getPageFilePath());
        // Widget coordinates are page pixel coordinates. For example x=100, y=50, width 200 and
        // height 100 give Rect(100, 50, 300, 150).
        Rect rectToBeDecoded = new Rect(widget.mX, widget.mY,
                widget.mX + widget.mWidth, widget.mY + widget.mHeight);
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(
                new ByteArrayInputStream(decryptedByteArray), false);

        return decoder.decodeRegion(rectToBeDecoded, new BitmapFactory.Options());
    }

    /**
     * Keeps only edition folders whose names parse as numbers and that contain downloaded pages or
     * widgets.
     */
    public static List<Long> getDownloadedEditionIds() {
        List<Long> listOfEditionIds = new ArrayList<>();
        String[] files = new File(getEditionsFolderPath()).list();

        if (files != null) {
            for (String filePath : files) {
                tryAddEditionIdIfNeeded(listOfEditionIds, filePath);
            }
        }

        return listOfEditionIds;
    }

    private static void tryAddEditionIdIfNeeded(List<Long> listOfEditionIds,
                                                String filePath) {
        try {
            addEditionIdIfNeeded(listOfEditionIds, filePath);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, ":: tryAddEditionIdIfNeeded ::" + e, e);
        }
    }

    private static void addEditionIdIfNeeded(List<Long> listOfEditionIds,
            String filePath) {
        // Non-numeric names, such as stray files in the editions folder, throw
        // NumberFormatException, which tryAddEditionIdIfNeeded logs and skips.
        long editionId = Long.valueOf(filePath);

        if (hasPagesOrWidgetsDownloaded(editionId)) {
            listOfEditionIds.add(editionId);
        }
    }

    /**
     * Any entry counts, including the thumbnails subfolder inside pages. A missing folder lists as
     * null and counts as empty.
     */
    public static boolean hasPagesOrWidgetsDownloaded(long editionId) {
        String[] pageFiles = new File(getPagesFolderPath(editionId)).list();
        String[] widgetFiles = new File(getWidgetsFolderPath(editionId)).list();

        return (pageFiles != null && pageFiles.length > 0)
                || (widgetFiles != null && widgetFiles.length > 0);
    }

    public static Bitmap getNinepatchBitmap(Context context, int drawableId,
            int width, int height) throws LoadBitmapException {
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
                drawableId);
        // The nine-patch chunk carries the stretch regions, so drawing into the bounds stretches
        // the image instead of scaling it uniformly.
        byte[] chunk = bmp.getNinePatchChunk();
        Rect rect = new Rect();
        NinePatchDrawable ninePatchDrawable = new NinePatchDrawable(
                context.getResources(), bmp, chunk, rect, null);

        ninePatchDrawable.setBounds(0, 0, width, height);

        // The size is checked only after the resource is decoded. A zero or negative width or
        // height throws LoadBitmapException.
        if (width > 0 && height > 0) {
            Bitmap scaledBitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(scaledBitmap);
            ninePatchDrawable.draw(canvas);

            return scaledBitmap;
        } else {
            throw new LoadBitmapException(
                    "width and height must be > 0");
        }
    }

    /**
     * Takes a screenshot of the given view and
     * saves it at the given path
     *
     * @param view to be screenshotted
     * @param path to be saved at
     */
    public static void takeScreenshot(View view, String path) {
        // A null view saves nothing, and no error is reported.
        if (view != null) {
            Bitmap image = ImageUtils.getScreenshotBitmap(view);
            saveBitmapOnDisk(image, path);
        }
    }

    /**
     * Merges the screenshots of the passed in
     * views and saves it on the filesystem.
     *
     * Note: The dialog will be in focus and
     *       the activityView will be grayed out
     *
     * @param activityView to be screenshotted
     * @param dialogView to be screenshotted
     * @param path to be saved at
     */
    public static void mergeDialogActivityScreenshots(View activityView, View dialogView,
            String path)
    {
        if (activityView != null && dialogView != null) {
            Bitmap activityBitmap = ImageUtils.getScreenshotBitmap(activityView);
            Bitmap dialogBitmap = ImageUtils.getScreenshotBitmap(dialogView);
            // The merged image takes the size of the activity screenshot, and the dialog is
            // centred on it.
            int activityWidth = activityBitmap.getWidth();
            int activityHeight = activityBitmap.getHeight();
            Bitmap mergedBitmap = Bitmap.createBitmap(activityWidth, activityHeight,
                    Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            float[] dialogViewMatrix = new float[9];

            dialogView.getMatrix().getValues(dialogViewMatrix);

            // Integer division centres the dialog. For example a 1080x1920 activity and an 800x600
            // dialog add offsets of 140 and 660 to the dialog view's own matrix translation.
            dialogViewMatrix[Matrix.MTRANS_X] += (activityWidth / 2) - (dialogBitmap.getWidth() / 2);
            dialogViewMatrix[Matrix.MTRANS_Y] += (activityHeight / 2) - (dialogBitmap.getHeight() / 2);
            matrix.setValues(dialogViewMatrix);

            Canvas canvas = new Canvas(mergedBitmap);
            Paint activityPaint = new Paint(Color.GRAY);
            // The filter multiplies each colour channel of the activity image by the component of
            // Color.GRAY, which dims it, and adds the value 1.
            LightingColorFilter colorFilter = new LightingColorFilter(Color.GRAY, 1);

            activityPaint.setColorFilter(colorFilter);
            canvas.drawBitmap(activityBitmap, 0, 0, activityPaint);
            // The dialog is drawn second and without a filter, so it appears undimmed on top of
            // the greyed activity.
            canvas.drawBitmap(dialogBitmap, matrix, null);

            saveBitmapOnDisk(mergedBitmap, path);
        }
    }

    public static void getEditionsFolderSizeAsync(AutomaticInvokerTaskListener<Long> listener) {
        AutomaticInvokerTask<Long> task = new AutomaticInvokerTask<Long>(listener) {
            @Override
            protected Long doInBackground() throws Exception {
                return getEditionsFolderSize();
            }
        };

        Utils.executeBackgroundTask(task);
    }

    /**
     * Sums every file under the editions folder, so bookmarks and covers, which live elsewhere,
     * are not included.
     */
    public static long getEditionsFolderSize() {
        return getFolderSize(new File(getEditionsFolderPath()));
    }

    public static void getEditionFileSizeAsync(final long editionId,
            AutomaticInvokerTaskListener<Long> listener)
    {
        AutomaticInvokerTask<Long> task = getEditionFileSizeTask(editionId, listener);

        Utils.executeBackgroundTask(task);
    }

    public static AutomaticInvokerTask<Long> getEditionFileSizeTask(final long editionId,
            AutomaticInvokerTaskListener<Long> listener)
    {
        return new AutomaticInvokerTask<Long>(listener) {
            @Override
            protected Long doInBackground() throws Exception {
                return getEditionFileSize(editionId);
            }
        };
    }

    public static long getEditionFileSize(long editionId) {
        return getFolderSize(new File(getPathToEdition(editionId)));
    }

    /**
     * A file returns its length. A directory returns the sum over its entries, recursively, so a
     * folder with files of 100 and 250 bytes and a subfolder holding 50 bytes gives 400. A missing
     * path reports length 0.
     */
    public static long getFolderSize(File dir) {
        long size = 0;

        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                size += getFolderSize(file);
            }
        } else {
            size = dir.length();
        }

        return size;
    }

    /**
     * Any failure during the move is logged and not rethrown.
     */
    public static void tryCopyCoversToNewCoversFolder() {
        try {
            copyCoversToNewCoversFolder();
        } catch (Exception e) {
            Log.e(LOG_TAG, " :: tryCopyCoversToNewCoversFolder :: ", e);
        }
    }

    /**
     * Moves covers from the external "files/covers/" folder into the internal covers folder. If a
     * copy throws, the exception ends the method before the delete, so the originals stay on disk.
     */
    private static void copyCoversToNewCoversFolder() throws IOException {
        File oldCoversFolder = new File(getFullPath(COVERS_FOLDER));
        File newCoversFolder = new File(getCoversFolderPath());
        File[] oldCoversFiles = oldCoversFolder.listFiles();

        newCoversFolder.mkdirs();
        if (oldCoversFiles != null) {
            for (File oldFile : oldCoversFiles) {
                File newFile = new File(newCoversFolder, oldFile.getName());
                // An existing file of the same name in the new folder is overwritten by copy.
                newFile.createNewFile();
                copy(oldFile, newFile);
            }
            deleteFile(oldCoversFolder);
        }
    }

    public static byte[] getBytesOfFile(String url) throws Exception {
        RandomAccessFile file = new RandomAccessFile(url, "r");
        try {
            // The length is cast to int, so this reads the whole file into one array and assumes
            // it is under 2 GB. The file is closed in finally even when reading fails.
            byte[] bytes = new byte[(int)file.length()];
            file.readFully(bytes);

            return bytes;
        } finally {
            file.close();
        }
    }
}
