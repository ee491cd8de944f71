/* Stand-in for the survey SDK's submitted feedback (see MedalliaDigital). */
package com.medallia.digital.mobilesdk;

public class MDFeedbackListenerData {
    private final String feedbackPayload;

    public MDFeedbackListenerData(String feedbackPayload) {
        this.feedbackPayload = feedbackPayload;
    }

    /** The answers as the user sent them, JSON text. */
    public String getFeedbackPayload() {
        return feedbackPayload;
    }
}
