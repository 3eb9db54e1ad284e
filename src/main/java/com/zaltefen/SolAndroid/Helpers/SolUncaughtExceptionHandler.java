/*
 * Turns an uncaught exception into a crash report and hands it to ExceptionActivity. The report
 * holds a timestamp, the throwable's stack trace and the text of a log file on external storage.
 * The handler finishes the given activity and starts ExceptionActivity in a new task, passing the
 * report and the report URL as extras. It then kills the process, so it never returns to the
 * failing thread.
 */
package com.zaltefen.SolAndroid.Helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.zaltefen.SolAndroid.Activity.ExceptionActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SolUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    final String reportUrl = "http://reports.example/api/index.php";
    private final Activity act;

    public SolUncaughtExceptionHandler(Activity act) {
        this.act = act;
        Log.i("bcl","SOL Exception handler assigned.");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Date date = new Date();
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        String strDate = df.format(date);
        Log.e("bcl",strDate + " - SOL uncaught exception! Sending to server!");

        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);

        String logInfo = "---- "+strDate+" - SOL Stack trace ----\n\n";
        // The report is laid out as header, stack trace, a separator line, then the log text or
        // one of getLog's placeholder strings.
        String stacktrace = logInfo + result.toString() + "_______________________________ \n" + getLog();

        act.finish();
        Intent intent = new Intent(act,ExceptionActivity.class);
        // NEW_TASK together with CLEAR_TASK makes ExceptionActivity the root of a fresh task, with
        // no animation and no entry in recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_NO_ANIMATION |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("stacktrace", stacktrace);
        intent.putExtra("reporturl", reportUrl);
        act.startActivity(intent);

        // Killing the process keeps the crashed app from going on, and System.exit follows in case
        // killProcess has not ended it yet.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * Reads sol_log.log from the root of external storage line by line, ending each line with
     * '\n'. If the file is missing or reading throws, it returns a placeholder string instead, so
     * the report is still built.
     */
    private String getLog() {
        File log = new File(Environment.getExternalStorageDirectory(),"sol_log.log");
        if(!log.exists()) {
            return "--- no log content ---";
        }
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(log));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e) {
            return "--- IO exception ---";
        }
        return text.toString();
    }
}
