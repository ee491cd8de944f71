/* Stand-in for the survey SDK's host framework types (see MedalliaDigital). */
package com.medallia.digital.mobilesdk;

public enum MDSdkFrameworkType {
    CORDOVA
}
