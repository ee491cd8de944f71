/* Stand-in for the survey SDK's form listener (see MedalliaDigital). */
package com.medallia.digital.mobilesdk;

public interface MDFormListener {
    void onFormDismissed(MDFormListenerData data);
}
