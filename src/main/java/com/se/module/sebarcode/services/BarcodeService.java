/*
 * Defines a scanner contract: start a scan with a context and reader config, receive the result
 * through a callback, and stop it.
 */
package com.se.module.sebarcode.services;

import app.barcode.ReaderConfig;

import android.content.Context;

import com.se.module.sebarcode.SEBarcodeResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface BarcodeService {
	/**
	 * The scan's result goes to scanResult.
	 */
	void startScan(Context context, ReaderConfig config, Function1<SEBarcodeResult, Unit> scanResult);
    void stopScan();
}
