/* Stand-in for the survey SDK's listener of submitted feedback (see MedalliaDigital). */
package com.medallia.digital.mobilesdk;

public interface MDFeedbackListener {
    void onFeedbackSubmitted(MDFeedbackListenerData data);
}
