package com.se.module.sebarcode.services;

import app.barcode.ReaderConfig;

import android.content.Context;

import kotlin.jvm.functions.Function1;

public interface BarcodeService {
	/**
	 * Function1 is raw here, so this interface leaves the result's type open.
	 */
	void startScan(Context context, ReaderConfig config, Function1 scanResult);
    void stopScan();
}
