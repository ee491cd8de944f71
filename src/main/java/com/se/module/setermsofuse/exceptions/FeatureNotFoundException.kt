package com.se.module.setermsofuse.exceptions

import com.se.module.exception.SEModuleException

/**
 * A feature name that no terms of use were given for.
 */
class FeatureNotFoundException(message: String) : SEModuleException(message, "setermsofuse", null)
