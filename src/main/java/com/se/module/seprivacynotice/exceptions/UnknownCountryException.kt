package com.se.module.seprivacynotice.exceptions

import com.se.module.exception.SEModuleException

/**
 * A country code with no privacy notice and no DEFAULT notice to fall back on.
 */
class UnknownCountryException(message: String): SEModuleException(message, "seprivacynotice", null)
