/*
 * Download helper whose output is encrypted: the parent's file stream is wrapped in a cipher
 * stream from EncryptionHelper.
 */
package com.zaltafen.pmx_client.utils.download;

import com.zaltafen.pmx_client.utils.io.EncryptionHelper;

import java.io.OutputStream;

public class EncryptedDownloadHelper extends DownloadHelper {

    @Override
    protected OutputStream getOutputStream(String filePath) throws Exception {
        return EncryptionHelper.getCipherOutputStream(super.getOutputStream(filePath));
    }
}
