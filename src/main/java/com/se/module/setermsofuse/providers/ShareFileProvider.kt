/*
 * Declares a FileProvider subclass that adds no behaviour of its own.
 */
package com.se.module.setermsofuse.providers

import androidx.core.content.FileProvider

class ShareFileProvider : FileProvider()
