/*
 * Collects the current logcat output into four attachment files and opens an e-mail chooser to
 * send them. shareLogs first resets the logs directory under the app's files dir. This matters
 * because writeLogFile resolves names against the static logDir that the reset sets. It then
 * writes plain-text and HTML dumps, turns each into a FileProvider content URI, and attaches them
 * all to one SEND_MULTIPLE intent. Each written file deletes itself after a delay.
 */
package app.log;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.ble.util.AppUtil;
import app.diagnostics.LogcatReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Writes logcat dumps to files and offers them through an e-mail chooser.
 */
public class LogSharer {
    public static final String TAG = "c";
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
    private static File logDir = null;

    private static File writeLogFile(final String name, String content) {
        try {
            // logDir is set only by prepareLogDirectory, so this must run after it.
            final File file = new File(logDir, name);
            PrintStream printStream = new PrintStream(new FileOutputStream(file));
            printStream.println(content);
            printStream.flush();
            printStream.close();
            // Remove the file again after ten minutes.
            AppUtil.getMainHandler().postDelayed(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }, 600000L);
            return file;
        } catch (IOException e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            return null;
        }
    }

    private static Uri createLogUri(Context context, String name, String content) {
        try {
            // The authority is the package name plus ".log.provider", and it has to match a
            // declared FileProvider for getUriForFile to succeed. Any exception yields null.
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".log.provider", writeLogFile(name, content));
        } catch (Exception e) {
            AppUtil.logError(TAG, e.getMessage(), e);
            return null;
        }
    }

    private static void prepareLogDirectory(Context context) {
        File file = new File(context.getFilesDir(), "logs");
        logDir = file;
        file.mkdirs();
        // Deletes earlier dumps so the directory holds only this call's files.
        for (File oldFile : logDir.listFiles()) {
            oldFile.delete();
        }
    }

    public static void shareLogs(Context context, String email) {
        prepareLogDirectory(context);
        // One Date feeds the subject and all four file names, so they carry the same timestamp.
        Date date = new Date();
        Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
        // message/rfc822 narrows the chooser towards e-mail apps.
        intent.setType("message/rfc822");
        if (email != null) {
            intent.putExtra("android.intent.extra.EMAIL", new String[]{email});
        }
        intent.putExtra("android.intent.extra.SUBJECT", "Demoapp log [" + dateTimeFormat.format(date) + "]");
        ArrayList arrayList = new ArrayList();
        // The "logcat" and "logcat-all" files differ only in the last getLines/getHtmlLines flag,
        // true and false respectively. Each file starts with the device header.
        arrayList.add(createLogUri(context, "demoapp-logcat-" + fileDateFormat.format(date) + ".txt", LogcatReader.getDeviceHeader() + LogcatReader.getInstance().getLines(false, true)));
        arrayList.add(createLogUri(context, "demoapp-logcat-all-" + fileDateFormat.format(date) + ".txt", LogcatReader.getDeviceHeader() + LogcatReader.getInstance().getLines(false, false)));
        StringBuilder sb = new StringBuilder();
        // The HTML versions wrap the lines in white-on-black preformatted text.
        sb.append("<html><body style=\"background-color:#000000\"><pre><font color=\"#FFFFFF\">");
        sb.append(LogcatReader.getDeviceHeader());
        sb.append("</font>");
        sb.append(LogcatReader.getInstance().getHtmlLines(5000, false, true));
        sb.append("</pre></body></html>");
        arrayList.add(createLogUri(context, "demoapp-logcat-" + fileDateFormat.format(date) + ".html", sb.toString()));
        arrayList.add(createLogUri(context, "demoapp-logcat-all-" + fileDateFormat.format(date) + ".html", "<html><body style=\"background-color:#000000\"><pre><font color=\"#FFFFFF\">" + LogcatReader.getDeviceHeader() + "</font>" + LogcatReader.getInstance().getHtmlLines(5000, false, false) + "</pre></body></html>"));
        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", arrayList);
        // 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the chosen app open the content URIs.
        intent.addFlags(1);
        try {
            context.startActivity(Intent.createChooser(intent, "Sending log via email"));
        } catch (ActivityNotFoundException e) {
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(context, "There are no email clients installed.", 0).show();
        }
    }
}
