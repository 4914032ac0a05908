/*
 * Closes a stream when it is not null. An IOException from close is caught and logged, so callers
 * such as finally blocks go on.
 */
package com.zaltafen.server.communication.tools;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Closes streams quietly: a null stream is skipped and a failure to close is only logged.
 */
public class IOUtils {

    private static final String LOG_TAG = IOUtils.class.getSimpleName();

    public static void closeInputStream(final InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // Only an IOException is caught; a RuntimeException thrown by close still reaches
                // the caller.
                Log.e(LOG_TAG, ":: closeInputStream ::", e);
            }
        }
    }

    public static void closeOutputStream(final OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, ":: closeOutputStream ::", e);
            }
        }
    }
}
