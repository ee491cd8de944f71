/*
 * An empty FileProvider subclass that keeps all of FileProvider's behaviour unchanged.
 */
package com.se.module.seprivacynotice.providers

import androidx.core.content.FileProvider

class ShareFileProvider : FileProvider()
