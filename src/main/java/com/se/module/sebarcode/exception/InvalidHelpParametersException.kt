/*
 * Module failure for help data lacking both description and image.
 */
package com.se.module.sebarcode.exception

class InvalidHelpParametersException: SEBarcodeModuleException("Invalid help parameters. If help data is provided, helpDescription and/or helpImage must be provided too")
