/*
 * Enumerates the end states of a feedback flow.
 */
package com.se.module.seconstants.feedback

enum class SEFeedbackStatus {
    ABORTED,

    COMPLETED,

    POSTPONED;
}
