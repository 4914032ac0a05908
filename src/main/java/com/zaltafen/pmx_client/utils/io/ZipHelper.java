/*
 * Unpacks a zip file into a folder, deleting the zip on success or the folder on failure. unzip
 * reads the entries in order through one ZipInputStream and one shared buffer, creates folders as
 * needed and refuses any entry whose path would land outside the destination.
 */
package com.zaltafen.pmx_client.utils.io;

import android.util.Log;

import com.zaltafen.server.communication.tools.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks downloaded zip files (e.g. the html widgets) into their folder.
 */
public class ZipHelper {

    private static final String LOG_TAG = ZipHelper.class.getSimpleName();

    /**
     * If the file is a zip, unpacks it into the destination folder and deletes it. A zip that
     * can't be unpacked leaves no destination folder behind.
     */
    public static void unzipIfPossible(String zipFilePath, String destinationFolderPath) {
        File zipFile = new File(zipFilePath);
        // A path without the zip suffix, or one that isn't a file, is left untouched and nothing
        // is created.
        if (zipFilePath.endsWith(FileHelper.SUFFIX_ZIP) && zipFile.isFile()) {
            File destinationFolder = new File(destinationFolderPath);
            try {
                unzip(zipFile, destinationFolder);
                FileHelper.deleteFile(zipFile);
            } catch (IOException e) {
                Log.e(LOG_TAG, ":: unzipIfPossible :: " + zipFilePath, e);
                // Any entries written before the failure go with the folder.
                FileHelper.deleteFile(destinationFolder);
            }
        }
    }

    private static void unzip(File zipFile, File destinationFolder) throws IOException {
        // The trailing separator keeps a sibling such as /data/widgets2 from passing the prefix
        // test for /data/widgets.
        String destinationCanonicalPath = destinationFolder.getCanonicalPath() + File.separator;
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File file = new File(destinationFolder, entry.getName());
                // An entry name such as ../x resolves outside the destination and aborts the whole
                // unzip, after which unzipIfPossible deletes the destination folder.
                if (!file.getCanonicalPath().startsWith(destinationCanonicalPath)) {
                    throw new IOException("zip entry outside of the destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    createFolder(file);
                } else {
                    // Entries can arrive without entries for their folders, so the parent is
                    // created before each file.
                    createFolder(file.getParentFile());
                    writeEntry(zipInputStream, file, buffer);
                }
                zipInputStream.closeEntry();
            }
        } finally {
            IOUtils.closeInputStream(zipInputStream);
        }
    }

    private static void createFolder(File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("couldn't create " + folder);
        }
    }

    private static void writeEntry(ZipInputStream zipInputStream, File file, byte[] buffer)
            throws IOException {
        OutputStream outputStream = new FileOutputStream(file);
        try {
            int length;
            // Reads only the current entry's bytes; read returns -1 at the end of the entry.
            while ((length = zipInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } finally {
            IOUtils.closeOutputStream(outputStream);
        }
    }
}
