package com.se.module.setermsofuse.exceptions

import com.se.module.exception.SEModuleException

/**
 * A screen of the module was started without what it needs.
 */
class SETermsOfUseInternalError(message: String) : SEModuleException(message, "setermsofuse", null)
