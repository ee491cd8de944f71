/*
 * Stand-in for the Bugfender SDK (remote logging and user feedback), which no registry here
 * serves. It sends nothing anywhere: it records what it is given, printing each record on the
 * standard output and keeping it in records().
 */
package com.bugfender.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Bugfender {
    private static final List<String> RECORDS = Collections.synchronizedList(new ArrayList<>());
    private static String appKey;

    private Bugfender() {
    }

    public static void init(Context context, String key, boolean debug, boolean autoFetchAndroidId) {
        appKey = key;
        record("init " + key);
    }

    public static void d(String tag, String text) {
        log("D", tag, text);
    }

    public static void i(String tag, String text) {
        log("I", tag, text);
    }

    public static void w(String tag, String text) {
        log("W", tag, text);
    }

    public static void e(String tag, String text) {
        log("E", tag, text);
    }

    public static void f(String tag, String text) {
        log("F", tag, text);
    }

    /** Records the feedback, once init has run. */
    public static void sendUserFeedback(String subject, String message) {
        if (appKey != null) {
            record("feedback " + subject + ": " + message);
        }
    }

    private static void log(String level, String tag, String text) {
        if (appKey != null) {
            record(level + " " + tag + ": " + text);
        }
    }

    private static void record(String line) {
        RECORDS.add(line);
        System.out.println("[bugfender stand-in] " + line);
    }

    /** What the stand-in was given, oldest first. */
    public static List<String> records() {
        return new ArrayList<>(RECORDS);
    }
}
