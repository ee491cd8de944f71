package com.se.module.seidms.providers

import androidx.core.content.FileProvider

/**
 * Declares no members; all behaviour comes from FileProvider.
 */
class ShareFileProvider : FileProvider()
