/*
 * Records uncaught exceptions as text files and sends them later. init stores the report directory
 * under the app's files dir and installs the single instance as the default handler, remembering
 * the handler it replaced. uncaughtException writes the thread name and stack trace to a file
 * named by the current time in milliseconds, then passes the exception on. sendPendingReports
 * posts each file's text through the network service held in SessionState and deletes the file.
 * init must run before any crash, because reportDir is set only there.
 */
package com.solravio.hela.util.lifecycle;

import android.content.Context;

import com.solravio.hela.util.LogUtil;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.SessionState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Keeps the report of an uncaught exception in the app's files, then lets the previous handler
 * end the process. The reports go to the server (notice/crashreport) once the network service is
 * bound on the next start.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    private static CrashHandler instance;

    private Thread.UncaughtExceptionHandler previousHandler;
    private File reportDir;

    private CrashHandler() {
        LogUtil.enableTag(TAG);
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        reportDir = getReportDir(context);
        // Skipping a repeated init keeps the handler from recording itself as previousHandler,
        // which would make uncaughtException call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    private static File getReportDir(Context context) {
        return new File(context.getFilesDir(), "crash");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter report = new StringWriter();
        report.write("thread: " + thread.getName() + "\n");
        ex.printStackTrace(new PrintWriter(report));
        // The directory may not exist yet at the first crash. A failed write is only logged by
        // writeBytesToFile, and the exception is still passed on.
        reportDir.mkdirs();
        AppUtils.writeBytesToFile(new File(reportDir, System.currentTimeMillis() + ".txt").getPath(),
                report.toString().getBytes());
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Sends each kept report through the bound network service and deletes it.
     */
    public void sendPendingReports(Context context) {
        ClingNetWorkService service = SessionState.getInstance().networkService;
        File[] reports = getReportDir(context).listFiles();
        if (service == null || reports == null) {
            return;
        }
        for (File report : reports) {
            try {
                service.sendCrashReport(new String(AppUtils.readBytes(new FileInputStream(report))));
                // A file is deleted only once sendCrashReport has returned; after an IOException
                // it stays and is tried again on the next call.
                report.delete();
            } catch (IOException e) {
                LogUtil.warn(TAG, "crash report %s: %s", report.getName(), e.getMessage());
            }
        }
    }
}
