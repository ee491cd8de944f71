/*
 * Enumerates the possible outcomes of a barcode capture attempt.
 */
package com.se.module.seconstants.barcode

enum class SEBarcodeStatus {
    ABORTED,

    MANUAL_ENTRY,

    SCAN,

    FAILED;
}
