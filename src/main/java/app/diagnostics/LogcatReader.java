package app.diagnostics;

import android.os.Build;
import android.os.Process;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the device log ("logcat -d -t N -v time") for the logger view and the shared log files.
 * Where no logcat can be run, the log is empty.
 */
public class LogcatReader {
    private static final int MAX_LINES = 5000;
    // "12-15 13:48:18.123 D/Tag( 1234): message": the pid is in the brackets, the message after them.
    private static final Pattern LINE = Pattern.compile("^.*?\\(\\s*(\\d+)\\): ");
    private static final Pattern LEVEL = Pattern.compile(" ([VDIWEF])/");

    private static LogcatReader instance;
    private boolean running = true;

    private LogcatReader() {
    }

    /** Returns the running reader, starting a new one when none runs. */
    public static synchronized LogcatReader getInstance() {
        if (instance == null || !instance.running) {
            instance = new LogcatReader();
        }
        return instance;
    }

    public static String getDeviceHeader() {
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid: " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")\n\n";
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }

    /** The last log lines, only this process's when ownOnly is set. */
    public List<String> readLines(boolean ownOnly) {
        List<String> lines = new ArrayList<>();
        if (!running) return lines;
        String pid = String.valueOf(Process.myPid());
        try {
            java.lang.Process logcat = Runtime.getRuntime().exec(
                    new String[] {"logcat", "-d", "-t", String.valueOf(MAX_LINES), "-v", "time"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                Matcher m = LINE.matcher(line);
                if (!ownOnly || (m.find() && m.group(1).equals(pid))) lines.add(line);
            }
            reader.close();
            logcat.waitFor();
        } catch (Exception e) {
            // No logcat here: the log stays empty.
        }
        return lines;
    }

    /** The lines as plain text, one a line; removePrefix leaves only each line's message. */
    public String getLines(boolean removePrefix, boolean ownOnly) {
        StringBuilder sb = new StringBuilder();
        for (String line : readLines(ownOnly)) {
            sb.append(removePrefix ? LINE.matcher(line).replaceFirst("") : line).append('\n');
        }
        return sb.toString();
    }

    /** The last maxLines lines as HTML, coloured by level and separated by <br>. */
    public String getHtmlLines(int maxLines, boolean removePrefix, boolean ownOnly) {
        List<String> lines = readLines(ownOnly);
        StringBuilder sb = new StringBuilder();
        for (String line : lines.subList(Math.max(0, lines.size() - maxLines), lines.size())) {
            Matcher m = LEVEL.matcher(line);
            String level = m.find() ? m.group(1) : "I";
            String color = "E".equals(level) || "F".equals(level) ? "#FF5555"
                    : "W".equals(level) ? "#FFCC00" : "I".equals(level) ? "#88FF88" : "#CCCCCC";
            String text = removePrefix ? LINE.matcher(line).replaceFirst("") : line;
            text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            sb.append("<font color=\"").append(color).append("\">").append(text).append("</font><br>");
        }
        return sb.toString();
    }

    /** The text the logger view shows: the HTML lines. */
    public String getText(int maxLines, boolean removePrefix, boolean ownOnly) {
        return getHtmlLines(maxLines, removePrefix, ownOnly);
    }
}
