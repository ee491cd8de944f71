/*
 * Stand-in for the Medallia Digital survey SDK, which no registry here serves. It shows no form
 * of its own: a form it is asked to show waits for whoever plays the user (a run or a test), who
 * submits the answers JSON with submitForm or closes it with dismissForm; the SDK hands either to
 * the listener the app registered. What the app sets is kept where a run can read it.
 */
package com.medallia.digital.mobilesdk;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MedalliaDigital {
    private static String apiToken;
    private static MDFeedbackListener feedbackListener;
    private static MDFormListener formListener;
    private static final Map<String, Object> PARAMETERS = new LinkedHashMap<>();
    private static String shownForm;
    private static MDLogLevel logLevel = MDLogLevel.OFF;

    private MedalliaDigital() {
    }

    public static void init(Application application, String token, MDResultCallback callback) {
        if (token == null || token.isEmpty()) {
            callback.onError(new MDExternalError("The api token is empty"));
            return;
        }
        apiToken = token;
        print("init");
        callback.onSuccess();
    }

    public static void setActivity(Activity current) {
    }

    public static void setSdkFramework(MDSdkFrameworkType type) {
    }

    public static void setLogLevel(MDLogLevel level) {
        logLevel = level;
        print("log level " + level);
    }

    public static void setFeedbackListener(MDFeedbackListener listener) {
        feedbackListener = listener;
    }

    public static void setFormListener(MDFormListener listener) {
        formListener = listener;
    }

    public static void setCustomParameter(String name, Object value) {
        PARAMETERS.put(name, value);
    }

    public static void showForm(String formId, MDResultCallback callback) {
        if (apiToken == null) {
            callback.onError(new MDExternalError("The SDK is not initialized"));
            return;
        }
        if (shownForm != null) {
            callback.onError(new MDExternalError("The form " + shownForm + " is already shown"));
            return;
        }
        shownForm = formId;
        print("form " + formId + " shown, custom parameters " + PARAMETERS);
        callback.onSuccess();
    }

    /** The user's side: sends the answers (the feedback payload JSON) of the shown form. */
    public static void submitForm(String answersJson) {
        String formId = closeForm();
        print("form " + formId + " submitted: " + answersJson);
        if (feedbackListener != null) {
            feedbackListener.onFeedbackSubmitted(new MDFeedbackListenerData(answersJson));
        }
    }

    /** The user's side: closes the shown form without sending it. */
    public static void dismissForm() {
        String formId = closeForm();
        print("form " + formId + " dismissed");
        if (formListener != null) {
            formListener.onFormDismissed(new MDFormListenerData());
        }
    }

    private static String closeForm() {
        if (shownForm == null) {
            throw new IllegalStateException("No form is shown");
        }
        String formId = shownForm;
        shownForm = null;
        return formId;
    }

    /** The form waiting for the user, or null. */
    public static String shownForm() {
        return shownForm;
    }

    /** The custom parameters set so far. */
    public static Map<String, Object> customParameters() {
        return new LinkedHashMap<>(PARAMETERS);
    }

    public static MDLogLevel logLevel() {
        return logLevel;
    }

    private static void print(String line) {
        System.out.println("[survey stand-in] " + line);
    }
}
