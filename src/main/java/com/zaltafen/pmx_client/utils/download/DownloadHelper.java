/*
 * Downloads a URL into a file on disk. It first writes to a sibling file with the "_dip" suffix
 * and renames that file to the final name only after the whole body has been copied, then passes
 * the result to ZipHelper.unzipIfPossible. The public method opens the connection, the private
 * overload creates the directory and manages the streams, and the stream overload copies 1 KB
 * chunks while checking the cancel flag. On any failure the partial "_dip" file is deleted and the
 * exception is rethrown, and the streams and connection are closed in the finally block.
 */
package com.zaltafen.pmx_client.utils.download;

import android.util.Log;

import com.zaltafen.pmx_client.exceptions.CancellationException;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.io.ZipHelper;
import com.zaltafen.server.communication.tools.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadHelper {

    public static final String SUFFIX_DOWNLOAD_IN_PROGESS = "_dip";

    private static final String LOG_TAG = DownloadHelper.class.getSimpleName();
    /**
     * Set by cancel() and never cleared here, so after a cancel every later copy made with this
     * instance fails on its first chunk.
     */
    private boolean mIsCancelled;

    public void downloadAndWriteFileOnDisk(String pDownloadUrl, String pFilePath) throws Exception {
        // One writer at a time for a file: a page downloaded on its own can be fetched by its edition's download too.
        synchronized (pFilePath.intern()) {
            HttpURLConnection httpUrlConnection = getConnectedHttpURLConnection(pDownloadUrl);
            downloadAndWriteFileOnDisk(pFilePath, httpUrlConnection);
        }
    }

    private HttpURLConnection getConnectedHttpURLConnection(String pDownloadUrl)
            throws IOException {
        URL url = new URL(pDownloadUrl);
        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
        // The connect timeout is in milliseconds, so this is 100 seconds.
        httpUrlConnection.setConnectTimeout(100000);
        httpUrlConnection.connect();

        return httpUrlConnection;
    }

    private void downloadAndWriteFileOnDisk(
            String pFilePath,
            HttpURLConnection pHttpURLConnection) throws Exception {
        // The parent directory of the target; a path without a separator makes lastIndexOf return
        // -1, and substring then throws.
        String directoryPath = pFilePath.substring(0, pFilePath.lastIndexOf(File.separator));
        FileHelper.createDirectory(directoryPath);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = pHttpURLConnection.getInputStream();
            // If the directory could not be created, nothing is written and the method returns
            // without an error.
            if (FileHelper.isExisting(directoryPath)) {
                outputStream = getOutputStream(pFilePath + SUFFIX_DOWNLOAD_IN_PROGESS);
                downloadAndWriteFileOnDisk(inputStream, outputStream);
                removeDipSuffixFromFileName(pFilePath);
            }
        } catch (CancellationException e) {
            Log.w(LOG_TAG, ":: downloadAndWriteFileOnDisk ::" + e.getMessage());
            FileHelper.deleteFile(pFilePath + SUFFIX_DOWNLOAD_IN_PROGESS);
            throw e;
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: downloadAndWriteFileOnDisk ::", e);
            FileHelper.deleteFile(pFilePath + SUFFIX_DOWNLOAD_IN_PROGESS);
            throw e;
        } finally {
            IOUtils.closeInputStream(inputStream);
            IOUtils.closeOutputStream(outputStream);
            pHttpURLConnection.disconnect();
        }
    }

    protected OutputStream getOutputStream(String pFilePath) throws Exception {
        return new FileOutputStream(pFilePath);
    }

    private void removeDipSuffixFromFileName(String pFilePath) {
        // The rename target is only the file name, for example "/data/ed/p1.zip" gives "p1.zip".
        String filePath = pFilePath.substring(pFilePath.lastIndexOf(File.separator) + 1,
                pFilePath.length());
        FileHelper.renameFile(pFilePath + SUFFIX_DOWNLOAD_IN_PROGESS, filePath);

        // Every ".zip" in the path is removed, so "/data/ed/p1.zip" is unzipped into
        // "/data/ed/p1".
        ZipHelper.unzipIfPossible(pFilePath, pFilePath.replace(".zip", ""));
    }

    private void downloadAndWriteFileOnDisk(InputStream pInputStream,
                                            OutputStream pOutputStream) throws Exception {
        byte[] buffer = new byte[1024];
        int len;
        // The loop stops at the -1 end-of-stream result. The flag is checked after each read, so a
        // cancel takes effect at the next chunk and that chunk is never written.
        while ((len = pInputStream.read(buffer)) > 0) {
            if (mIsCancelled) {
                throw new CancellationException();
            } else {
                pOutputStream.write(buffer, 0, len);
            }
        }
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    public void cancel() {
        mIsCancelled = true;
    }
}
