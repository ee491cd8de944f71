/*
 * Base failure for this module, tagged "sebarcode", with optional cause.
 */
package com.se.module.sebarcode.exception

import com.se.module.exception.SEModuleException

open class SEBarcodeModuleException(
	message: String,
	cause: Throwable? = null,
): SEModuleException(message, "sebarcode", cause)
