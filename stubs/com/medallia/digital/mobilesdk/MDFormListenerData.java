/* Stand-in for the survey SDK's form event (see MedalliaDigital). */
package com.medallia.digital.mobilesdk;

public class MDFormListenerData {
}
