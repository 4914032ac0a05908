/*
 * register does two things: it starts a background thread that posts every saved report file to
 * the crash url, and it installs DefaultExceptionHandler as the default uncaught handler, wrapping
 * the handler that was there before. Each report file is read as JSON into a CrashReport and sent
 * as a url-encoded form. A file is deleted once the server answers with a 2xx status or once it
 * can't be parsed; files that fail for other reasons stay for the next run.
 */
package com.zaltafen.pmx_client.utils.crashreport;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zaltafen.pmx_client.PMXApplication;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Sends the crash reports that {@link DefaultExceptionHandler} saved during earlier runs to the
 * crash url, and installs that handler for this run.
 */
public class ExceptionHandler {

    private static final String LOG_TAG = ExceptionHandler.class.getSimpleName();

    private static final String SUFFIX_STACKTRACE = ".stacktrace";

    private static final String ENCODING = "UTF-8";

    public static void register() {
        final Context context = PMXApplication.getInstance();
        // The network work is kept off the calling thread; the thread is named with the class
        // name, which shows in thread dumps and logs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                submitCrashReports(context);
            }
        }, LOG_TAG).start();

        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Skips installing when a DefaultExceptionHandler is already the default, so a second call
        // to register does not wrap the handler in itself.
        if (!(currentHandler instanceof DefaultExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(
                    currentHandler != null ? currentHandler : createLoggingHandler()));
        }
    }

    private static Thread.UncaughtExceptionHandler createLoggingHandler() {
        return new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e(LOG_TAG, "Uncaught exception in thread " + thread.getName(), throwable);
            }
        };
    }

    private static void submitCrashReports(Context context) {
        File[] reportFiles = context.getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(SUFFIX_STACKTRACE);
            }
        });
        // listFiles returns null when the directory can't be read, and then nothing is sent.
        if (reportFiles != null) {
            for (File reportFile : reportFiles) {
                trySubmitCrashReport(reportFile);
            }
        }
    }

    private static void trySubmitCrashReport(File reportFile) {
        try {
            if (submitCrashReport(readCrashReport(reportFile))) {
                reportFile.delete();
            }
        } catch (JsonParseException e) {
            Log.e(LOG_TAG, ":: trySubmitCrashReport :: unreadable report " + reportFile, e);
            // An unreadable file would fail the same way on every run, so it is deleted instead of
            // kept.
            reportFile.delete();
        } catch (Exception e) {
            // Network and file errors leave the report in place for the next run.
            Log.e(LOG_TAG, ":: trySubmitCrashReport ::", e);
        }
    }

    private static CrashReport readCrashReport(File reportFile) throws IOException {
        Reader reader = new InputStreamReader(new FileInputStream(reportFile), ENCODING);
        try {
            CrashReport crashReport = new Gson().fromJson(reader, CrashReport.class);
            // Gson returns null for an empty file; throwing here sends that case to the branch
            // that deletes the file.
            if (crashReport == null) {
                throw new JsonParseException("empty report");
            }
            return crashReport;
        } finally {
            reader.close();
        }
    }

    /**
     * @return whether the server took the report
     */
    private static boolean submitCrashReport(CrashReport crashReport) throws IOException {
        HttpPost httpPost = new HttpPost(CrashReport.getExceptionUrl());
        httpPost.setEntity(new UrlEncodedFormEntity(crashReport.getExceptionInfosAsList(), ENCODING));
        HttpResponse response = new DefaultHttpClient().execute(httpPost);
        int statusCode = response.getStatusLine().getStatusCode();
        // The body is read to its end so the connection is released; only the status code is used.
        EntityUtils.consume(response.getEntity());
        // Any 2xx counts as taken, e.g. 200 or 204, while a 500 keeps the file.
        return statusCode >= 200 && statusCode < 300;
    }
}
