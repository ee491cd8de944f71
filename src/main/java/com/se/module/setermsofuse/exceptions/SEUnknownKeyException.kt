package com.se.module.setermsofuse.exceptions

import com.se.module.exception.SEModuleException

/**
 * A terms of use key that no document was given for.
 */
class SEUnknownKeyException(message: String) : SEModuleException(message, "setermsofuse", null)
