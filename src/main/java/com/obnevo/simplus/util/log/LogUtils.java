/*
 * Builds log lines in the form tag##message, optionally prefixed with the caller's file, line and
 * method taken from the current stack trace. It hands them to printLine, or to writeLog in the
 * case of logLine. Those sinks and logException have empty bodies, so calls have no visible
 * effect.
 */
package com.obnevo.simplus.util.log;

import android.os.Environment;

public class LogUtils {
    /**
     * Read once from external storage when the class loads.
     */
    static final String storageDir = Environment.getExternalStorageDirectory().getPath();

    public static String getCallerInfo() {
        StackTraceElement[] ste = new Exception().getStackTrace();
        // Index 0 is this method; the caller is the first frame outside LogUtils, so callers
        // through logWithCaller or logCaller report their own frame.
        int i = 1;
        // Stopping at ste.length - 1 keeps i inside the array even if every frame belongs to
        // LogUtils.
        while (i < ste.length - 1 && LogUtils.class.getName().equals(ste[i].getClassName())) {
            i++;
        }
        StackTraceElement stackTraceElement = ste[i];
        // Produces text such as "[Foo.java | 42 | run]".
        return new StringBuffer("[").append(stackTraceElement.getFileName())
                .append(" | ")
                .append(stackTraceElement.getLineNumber())
                .append(" | ")
                .append(stackTraceElement.getMethodName())
                .append("]")
                .toString();
    }

    public static void logMessage(String msg) {
        printLine(msg);
    }

    public static void logTagged(String tag, String msg) {
        // logTagged, logWarning and logPair all build the same tag##msg string; their names do not
        // change the output.
        printLine(tag + "##" + msg);
    }

    public static void logWithCaller(String tag, String msg) {
        msg = getCallerInfo() + ": " + msg;
        printLine(tag + "##" + msg);
    }

    public static void logWarning(String tag, String msg) {
        printLine(tag + "##" + msg);
    }

    public static void logPair(String tag, String msg) {
        printLine(tag + "##" + msg);
    }

    public static void logLine(String msg) {
        writeLog(msg, false);
    }

    public static void logCaller(String msg) {
        msg = getCallerInfo() + ": " + msg;
        printLine(msg);
    }

    // Output is disabled.
    private static synchronized void writeLog(String msg, boolean isException) {
    }

    // Output is disabled.
    public static synchronized void logException(Throwable throwable) {
    }

    // Output is disabled.
    private static void printLine(String msg) {
    }
}
