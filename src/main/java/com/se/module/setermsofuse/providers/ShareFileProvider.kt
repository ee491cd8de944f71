package com.se.module.setermsofuse.providers

import H.b_2

/**
 * Adds no members or behaviour; everything comes from the superclass.
 */
class ShareFileProvider : b_2()
