package com.se.module.seidms.providers

import H.b_2

/**
 * Declares no members; all behaviour comes from b_2.
 */
class ShareFileProvider : b_2()
