/*
 * Stand-in for Firebase Analytics, which no registry here serves. It sends nothing anywhere: it
 * records the events, screens, user id and user properties it is given, printing each record on
 * the standard output and keeping it in records(); collection switches are printed only.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

public final class FirebaseAnalytics {

    public static final class Event {
        public static final String SCREEN_VIEW = "screen_view";

        private Event() {
        }
    }

    public static final class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";

        private Param() {
        }
    }

    /** One thing the stand-in was given: kind is "event", "screen", "userId" or "userProperty". */
    public static final class Record {
        public final String kind;
        public final String name;
        public final String value;
        public final Bundle params;

        Record(String kind, String name, String value, Bundle params) {
            this.kind = kind;
            this.name = name;
            this.value = value;
            this.params = params;
        }

        @Override
        public String toString() {
            StringBuilder line = new StringBuilder(kind);
            if (name != null) {
                line.append(' ').append(name);
            }
            if (value != null || params == null) {
                line.append(" = ").append(value);
            }
            if (params != null) {
                line.append(" {");
                String separator = "";
                for (String key : new TreeSet<>(params.keySet())) {
                    Object param = params.get(key);
                    line.append(separator).append(key).append('=').append(param)
                        .append(" (").append(param == null ? "null" : param.getClass().getSimpleName()).append(')');
                    separator = ", ";
                }
                line.append('}');
            }
            return line.toString();
        }
    }

    private static final List<Record> RECORDS = Collections.synchronizedList(new ArrayList<>());
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        System.out.println("[firebase-analytics stand-in] collection " + (enabled ? "enabled" : "disabled"));
    }

    /** A screen_view event is recorded as a screen, named by its screen_name parameter. */
    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        if (Event.SCREEN_VIEW.equals(name)) {
            record(new Record("screen", copy.getString(Param.SCREEN_NAME), copy.getString(Param.SCREEN_CLASS), null));
        } else {
            record(new Record("event", name, null, copy));
        }
    }

    public void setUserId(String id) {
        record(new Record("userId", null, id, null));
    }

    public void setUserProperty(String name, String value) {
        record(new Record("userProperty", name, value, null));
    }

    private void record(Record record) {
        RECORDS.add(record);
        System.out.println("[firebase-analytics stand-in] " + record);
    }

    /** What the stand-in was given, oldest first. */
    public static List<Record> records() {
        return new ArrayList<>(RECORDS);
    }
}
