package com.se.module.setermsofuse.exceptions

import com.se.module.exception.SEModuleException

/**
 * No terms of use document (or no acceptance of one) to show.
 */
class NoSETermsOfUseAvailableException(message: String) : SEModuleException(message, "setermsofuse", null)
