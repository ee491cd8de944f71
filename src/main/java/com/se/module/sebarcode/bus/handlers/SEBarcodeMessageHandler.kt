/*
 * Turns a bus request into a barcode reader launch and answers through the callback with a status
 * map. The handler reads formats, manual entry fields given as JSON, help data and four
 * translation strings from message.data, builds a ReaderConfig from them, and starts the reader
 * with BarcodeStarter. The reader's SEBarcodeResult is flattened by toMap before it reaches the
 * callback. Each of the three failure paths (no module context, bad JSON, rejected help data)
 * calls the callback once with a Failed map and returns before the reader starts.
 */
package com.se.module.sebarcode.bus.handlers

import app.barcode.BarcodeStarter
import app.barcode.ReaderConfig
import app.barcode.SEBarcodeModule
import app.bus.BusMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.se.module.sebarcode.SEBarcodeResult
import com.se.module.sebarcode.exception.SEBarcodeModuleException
import com.se.module.sebarcode.model.ManualEntryField
import com.se.module.sebarcode.model.ReaderHelpData
import app.bus.RequestHandler

class SEBarcodeMessageHandler: RequestHandler {

	@Suppress("UNCHECKED_CAST")
	override fun handleMessage(message: Any?, callback: (response: Any?) -> Unit) {

		// Cast message to `BusMessage`
		message as BusMessage

		// Get module context
		val context = SEBarcodeModule.getInstance()?.context
		if (context == null) {
			callback.invoke(SEBarcodeResult.Failed(
				exception = SEBarcodeModuleException("Module context not found"),
			).toMap())
			return
		}

		// Read barcode formats, keeping only string entries
		val formats = (message.data["formats"] as? List<*>)?.filterIsInstance<String>()

		// Read manual entry fields (when they come as a JSON string)
		val manualEntryFields: ArrayList<ManualEntryField>? = (message.data["manualEntryFields"] as? String)?.let { fieldsStr ->
			try {
				// The TypeToken keeps the generic list type for Gson; malformed JSON throws and is
				// answered as a failure below.
				Gson().fromJson<ArrayList<ManualEntryField>>(fieldsStr, object : TypeToken<ArrayList<ManualEntryField?>?>() {}.type)
			} catch (e: Exception) {
				callback.invoke(SEBarcodeResult.Failed(
					exception = SEBarcodeModuleException("Failed to create manual entry fields from json string: $fieldsStr", e)
				).toMap())
				// Because let is inline, this returns from handleMessage itself, not only from the
				// lambda.
				return
			}
		}

		val helpTitle = message.data["helpTitle"] as? String
		val helpDescription = message.data["helpDescription"] as? String
		// Only a boxed Int is kept; any other number type leaves the image null.
		val helpImage = message.data["helpImage"] as? Int
		// Help data exists only when a title is given; description and image may each still be
		// null.
		val helpData = helpTitle?.let { ReaderHelpData(title = it, description = helpDescription, image = helpImage) }

		val titleTranslation = message.data["sebarcode_title"] as? String
		val manualEntryButtonTranslation = message.data["sebarcode_manualentry_button"] as? String
		val manualEntryTitleTranslation = message.data["sebarcode_manualentry_title"] as? String
		val manualEntrySubmitTranslation = message.data["sebarcode_manualentry_submit"] as? String

		// Build translations map
		val translations = mutableMapOf<String, String>()
		// Only supplied strings enter the map, so absent keys are left out instead of being mapped
		// to null.
		if (titleTranslation != null) translations["sebarcode_title"] = titleTranslation
		if (manualEntryButtonTranslation != null) translations["sebarcode_manualentry_button"] = manualEntryButtonTranslation
		if (manualEntryTitleTranslation != null) translations["sebarcode_manualentry_title"] = manualEntryTitleTranslation
		if (manualEntrySubmitTranslation != null) translations["sebarcode_manualentry_submit"] = manualEntrySubmitTranslation

		// Build reader config
		val readerConfig = ReaderConfig.Builder().run {
			formats(formats ?: ArrayList())
			manualEntryFields?.let(this::manualEntryFields)
			// Help data the builder rejects (a title alone) is answered as a failure.
			try {
				helpData?.let(this::helpData)
			} catch (e: SEBarcodeModuleException) {
				callback.invoke(SEBarcodeResult.Failed(exception = e).toMap())
				// Exits handleMessage from inside run, so no config is built and the reader never
				// starts.
				return
			}
			translations(translations)
			build()
		}

		BarcodeStarter.start(
			context = context,
			config = readerConfig,
		) { result ->
			callback.invoke(result.toMap())
		}
	}

	/**
	 * Aborted is matched by equality as a single instance; each of the other three kinds adds one
	 * payload key beside status.
	 */
	fun SEBarcodeResult.toMap(): Map<String, Any?> {
		return when (this) {
			SEBarcodeResult.Aborted -> mapOf(
				"status" to status,
			)
			is SEBarcodeResult.Failed -> mapOf(
				"status" to status,
				"error" to exception,
			)
			is SEBarcodeResult.ManualEntry -> mapOf(
				"status" to status,
				"manualEntries" to manualEntries,
			)
			is SEBarcodeResult.Scan -> mapOf(
				"status" to status,
				"code" to code,
			)
		}
	}
}
