/*
 * Saves a crash report for uncaught exceptions and then lets the previous handler run. The stack
 * trace is printed into a string, wrapped in a CrashReport built from the application instance,
 * serialized to JSON with Gson and written to a private app file. The wrapped handler is called
 * afterwards whether or not the save succeeded.
 */
package com.zaltafen.pmx_client.utils.crashreport;

import android.content.Context;

import com.google.gson.Gson;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.server.communication.tools.DebugLogger;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Handler that receives every exception after the report is written; a null here would throw
     * on each crash.
     */
    private final Thread.UncaughtExceptionHandler defaultExceptionHandler;

    // constructor
    public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
        defaultExceptionHandler = pDefaultExceptionHandler;
    }

    // saves a crash report to a private file, then passes the exception on
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);

        try {
            long timestamp = System.currentTimeMillis();
            // The file name is the current time in milliseconds, e.g. 1700 gives
            // "1700.stacktrace"; MODE_PRIVATE overwrites a file of the same name.
            String fileName = String.valueOf(timestamp);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    PMXApplication.getInstance().openFileOutput(fileName + ".stacktrace",
                            Context.MODE_PRIVATE));
            outputStreamWriter.write(new Gson().toJson(getCrashReport(result)));
            outputStreamWriter.close();
            DebugLogger.i("CrashReport was saved to report...");
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // call original handler
        defaultExceptionHandler.uncaughtException(t, e);
    }

    private CrashReport getCrashReport(Writer result) {
        CrashReport crashReport = new CrashReport(PMXApplication.getInstance());
        crashReport.setStacktrace(result.toString());
        return crashReport;
    }
}
