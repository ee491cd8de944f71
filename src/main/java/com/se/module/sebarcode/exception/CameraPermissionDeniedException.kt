/*
 * Module failure with the fixed message for denied camera permission.
 */
package com.se.module.sebarcode.exception

class CameraPermissionDeniedException: SEBarcodeModuleException("Camera permission denied")
