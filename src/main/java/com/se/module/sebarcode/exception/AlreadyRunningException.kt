/*
 * Module failure with the fixed message for an already running reader.
 */
package com.se.module.sebarcode.exception

class AlreadyRunningException: SEBarcodeModuleException("Reader already running")
