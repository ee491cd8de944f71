/*
 * Lists the outcomes that the store review popup passes to askForStoreReview's callback.
 */
package com.se.module.seconstants.feedback

enum class SEStoreReviewStatus {
    NOT_REQUIRED,

    NOT_REACHED,

    /**
     * Only this value makes askForStoreReview open the Play Store, and never in demo mode.
     */
    REDIRECTED,

    POSTPONED,

    DECLINED;
}
