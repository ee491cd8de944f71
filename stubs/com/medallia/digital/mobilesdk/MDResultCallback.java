/* Stand-in for the survey SDK's result callback (see MedalliaDigital). */
package com.medallia.digital.mobilesdk;

public interface MDResultCallback {
    void onSuccess();

    void onError(MDExternalError error);
}
