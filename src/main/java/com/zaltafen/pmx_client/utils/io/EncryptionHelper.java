/*
 * Holds one AES key in a static field, set from Base64 text by setEncryptionKey, and uses it for
 * every encryption and decryption in the app's file handling. Each operation draws a new random IV
 * and builds its own Cipher through getCipher, which refuses to work while no valid key is set.
 * The whole-file methods work on byte arrays in memory, while the stream wrappers write or read
 * the IV themselves and then pass the cipher stream on. Re-encryption walks an edition's pages
 * folder, finds pages that still start with a plain JPEG or PDF signature, swaps each for its
 * encrypted bytes through a temporary file and posts an event with the page id.
 */
package com.zaltafen.pmx_client.utils.io;

import android.util.Base64;
import android.util.Log;

import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;
import com.zaltafen.pmx_client.utils.ottoevents.PageFileReEncryptedEvent;
import com.zaltafen.server.communication.tools.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the downloaded page and image files with the device's own AES key (kept in the
 * preferences as Base64). An encrypted file is a random IV followed by the AES/CBC cipher text.
 */
public class EncryptionHelper {

    private static final String LOG_TAG = EncryptionHelper.class.getSimpleName();

    private static final String ALGORITHM = "AES";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final int KEY_LENGTH_IN_BYTES = 16;

    private static final int IV_LENGTH_IN_BYTES = 16;

    /**
     * The single key shared by all ciphers; null until setEncryptionKey succeeds, and null again
     * after it gets a bad key, so later calls fail in getCipher.
     */
    private static SecretKeySpec sKey;

    public static String generateEncryptionKey() {
        // 16 random bytes make an AES-128 key; NO_WRAP keeps the Base64 text on one line, matching
        // the flag setEncryptionKey decodes with.
        byte[] key = new byte[KEY_LENGTH_IN_BYTES];
        new SecureRandom().nextBytes(key);
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    public static void setEncryptionKey(String encryptionKey) {
        try {
            byte[] key = Base64.decode(encryptionKey, Base64.NO_WRAP);
            // A key that decodes to any length other than 16 bytes is dropped, so a 24-byte key
            // also leaves sKey null.
            sKey = key.length == KEY_LENGTH_IN_BYTES ? new SecretKeySpec(key, ALGORITHM) : null;
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, ":: setEncryptionKey ::", e);
            sKey = null;
        }
        if (sKey == null) {
            Log.e(LOG_TAG, ":: setEncryptionKey :: no valid encryption key");
        }
    }

    public static OutputStream getCipherOutputStream(OutputStream outputStream)
            throws GeneralSecurityException, IOException {
        // The IV goes to the underlying stream unencrypted, ahead of any cipher text, so
        // getCipherInputStream can read it back from the first 16 bytes.
        byte[] iv = createIv();
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, iv);
        outputStream.write(iv);
        return new CipherOutputStream(outputStream, cipher);
    }

    public static InputStream getCipherInputStream(InputStream inputStream)
            throws GeneralSecurityException, IOException {
        byte[] iv = new byte[IV_LENGTH_IN_BYTES];
        int offset = 0;
        // One read may return fewer bytes than asked, so the loop reads until all 16 IV bytes are
        // in; end of stream before that means there is nothing to decrypt.
        while (offset < iv.length) {
            int read = inputStream.read(iv, offset, iv.length - offset);
            if (read < 0) {
                throw new GeneralSecurityException("encrypted stream is too short");
            }
            offset += read;
        }
        // The wrapped stream now stands at byte 16, where the cipher text begins.
        return new CipherInputStream(inputStream, getCipher(Cipher.DECRYPT_MODE, iv));
    }

    public static byte[] encryptFile(String path) throws Exception {
        byte[] plainBytes = FileHelper.getBytesOfFile(path);
        byte[] iv = createIv();
        // PKCS5 padding rounds the cipher text up to the next multiple of 16: a 100-byte page
        // gives 112 bytes, 128 with the IV, and a 32-byte page gets a full extra block, 48.
        byte[] cipherBytes = getCipher(Cipher.ENCRYPT_MODE, iv).doFinal(plainBytes);
        byte[] encryptedBytes = new byte[iv.length + cipherBytes.length];
        System.arraycopy(iv, 0, encryptedBytes, 0, iv.length);
        System.arraycopy(cipherBytes, 0, encryptedBytes, iv.length, cipherBytes.length);
        return encryptedBytes;
    }

    public static byte[] decryptFile(String path) throws Exception {
        byte[] encryptedBytes = FileHelper.getBytesOfFile(path);
        if (encryptedBytes.length < IV_LENGTH_IN_BYTES) {
            throw new GeneralSecurityException("encrypted file is too short: " + path);
        }
        // The IV is taken in place from the first 16 bytes, and doFinal decrypts only the bytes
        // after it.
        IvParameterSpec iv = new IvParameterSpec(encryptedBytes, 0, IV_LENGTH_IN_BYTES);
        return getCipher(Cipher.DECRYPT_MODE, iv).doFinal(encryptedBytes, IV_LENGTH_IN_BYTES,
                encryptedBytes.length - IV_LENGTH_IN_BYTES);
    }

    /**
     * Encrypts the page files of the edition that are still stored in plain (as downloaded
     * before the files were encrypted) and posts a {@link PageFileReEncryptedEvent} for each.
     */
    public static void tryReEncryptEditionIfNeeded(long editionId) {
        // listFiles returns null when the folder is missing or cannot be read, so such an edition
        // is skipped.
        File[] pageFiles = new File(FileHelper.getPagesFolderPath(editionId)).listFiles();
        if (pageFiles != null) {
            for (File pageFile : pageFiles) {
                tryReEncryptPageFileIfNeeded(pageFile);
            }
        }
    }

    private static void tryReEncryptPageFileIfNeeded(File pageFile) {
        try {
            // A file whose head no longer shows a plain signature is taken as already encrypted
            // and left alone; the event is posted only after the replacement succeeded.
            if (isPageFile(pageFile) && isPlainFile(pageFile)) {
                reEncryptPageFile(pageFile);
                EventBusProvider.getInstance().post(new PageFileReEncryptedEvent(getPageId(pageFile)));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryReEncryptPageFileIfNeeded :: " + pageFile, e);
        }
    }

    private static boolean isPageFile(File file) {
        String name = file.getName();
        return file.isFile()
                && (name.endsWith(FileHelper.SUFFIX_JPG) || name.endsWith(FileHelper.SUFFIX_PDF));
    }

    private static long getPageId(File pageFile) {
        String name = pageFile.getName();
        // The id is the name before its last dot: "12345.jpg" gives 12345; a non-numeric name
        // throws NumberFormatException, which the caller catches.
        return Long.parseLong(name.substring(0, name.lastIndexOf('.')));
    }

    /**
     * A plain page file starts with the JPEG (FF D8 FF) or PDF ("%PDF") signature.
     */
    private static boolean isPlainFile(File file) throws IOException {
        byte[] head = new byte[4];
        InputStream inputStream = new FileInputStream(file);
        int read;
        try {
            // A single read may bring fewer than 4 bytes, or -1 for an empty file, so the checks
            // below rely on read and not on the array's length.
            read = inputStream.read(head);
        } finally {
            IOUtils.closeInputStream(inputStream);
        }
        // Masking with 0xFF turns the signed bytes into 0 to 255 so they can equal 0xFF and 0xD8;
        // a JPEG needs three bytes read, a PDF all four.
        boolean isJpg = read >= 3 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8
                && (head[2] & 0xFF) == 0xFF;
        boolean isPdf = read == 4 && head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F';
        return isJpg || isPdf;
    }

    private static void reEncryptPageFile(File pageFile) throws Exception {
        // The whole page is encrypted in memory first, so the plain file is untouched if
        // encryption throws.
        byte[] encryptedBytes = encryptFile(pageFile.getAbsolutePath());
        // The encrypted bytes go to a sibling file that is then renamed over the page, so the
        // page's name never holds a half-written file.
        File tempFile = new File(pageFile.getAbsolutePath()
                + DownloadHelper.SUFFIX_DOWNLOAD_IN_PROGESS);
        OutputStream outputStream = new FileOutputStream(tempFile);
        try {
            outputStream.write(encryptedBytes);
        } finally {
            IOUtils.closeOutputStream(outputStream);
        }
        // When the rename fails the temporary file is removed and the plain page stays, so a later
        // run finds it plain and tries again.
        if (!tempFile.renameTo(pageFile)) {
            tempFile.delete();
            throw new IOException("couldn't replace " + pageFile + " by its encrypted version");
        }
    }

    /**
     * A new IV for each call means the same plain bytes encrypted twice give different output.
     */
    private static byte[] createIv() {
        byte[] iv = new byte[IV_LENGTH_IN_BYTES];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    private static Cipher getCipher(int mode, byte[] iv) throws GeneralSecurityException {
        return getCipher(mode, new IvParameterSpec(iv));
    }

    /**
     * The key check comes first, so a missing key shows as InvalidKeyException; a new Cipher is
     * made on each call because a Cipher keeps state, and each stream or doFinal needs its own.
     */
    private static Cipher getCipher(int mode, IvParameterSpec iv) throws GeneralSecurityException {
        if (sKey == null) {
            throw new InvalidKeyException("no encryption key set");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, sKey, iv);
        return cipher;
    }
}
