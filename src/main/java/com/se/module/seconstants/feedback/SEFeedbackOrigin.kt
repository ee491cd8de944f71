/*
 * Tells whether feedback was started by an event or by the user.
 */
package com.se.module.seconstants.feedback

enum class SEFeedbackOrigin {
    EVENT,

    USER;
}
