/* Stand-in for the survey SDK's log levels (see MedalliaDigital). */
package com.medallia.digital.mobilesdk;

public enum MDLogLevel {
    OFF, INFO, WARN, DEBUG, ERROR, FATAL
}
