/*
 * Exposes the third-party licenses viewer to a Cordova web app. execute maps each JavaScript
 * action name to a handler: asset and JSON work runs on Cordova's thread pool, and module state or
 * UI changes run on the UI thread. Every handler reports back through its CallbackContext, and any
 * exception becomes an error callback. activate, deactivate and destroy fetch the module
 * singleton, so "initialize" must run before them. npm license entries are converted to
 * ThirdParty, merged with the Android list in LicensesViewerApi, and converted back to the npm
 * shape when read.
 */
package com.se.plugin.selicensesviewer

import app.licenses.facade.LicensesViewerApi
import app.licenses.facade.LicensesViewerModule
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.se.module.selicensesviewer.models.ThirdParty
import com.se.module.selicensesviewer.models.ThirdPartyLicense
import com.se.module.selicensesviewer.services.GradleLicensesViewerService
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray

class SELicensesViewerPlugin : CordovaPlugin() {
  /**
   * Fallback asset name, used when the config has no "androidFile" or it is an empty string.
   */
  private val defaultAndroidLicenseFileName = "open_source_licenses.json"

  /**
   * Matches one entry of the npm license JSON, which Gson fills by field name, and is also the
   * shape returned to JavaScript by getLicenses; licenses holds one string, possibly a combined
   * expression.
   */
  data class NpmThirdParty(
    val name: String,
    val version: String?,
    val licenses: String,
    val copyright: String?,
    val repository: String?,
    val publisher: String,
    val licenseText: String?
  ) {
    /**
     * Builds a ThirdParty with exactly one license entry, so a combined string such as "(MIT OR
     * ISC)" stays unsplit. repository serves as both url and licenseUrl, publisher is the only
     * developer, and description and year stay null.
     */
    fun toAndroidThirdParty(): ThirdParty {
      return ThirdParty(
        name = name,
        description = null,
        version = version,
        developers = arrayListOf(publisher),
        url = repository,
        year = null,
        licenses = arrayListOf(
          ThirdPartyLicense(
            license = licenses,
            licenseUrl = repository,
            text = licenseText
          )
        ),
        dependency = ""
      )
    }
  }

  /**
   * Throws unless initializeModule has registered the module first.
   */
  private fun getSeModuleInstance(): LicensesViewerModule {
    return LicensesViewerModule.getInstance()
      ?: throw IllegalStateException("[SELicensesViewerPlugin] Module not found. Make sure it was initialized")
  }

  internal fun activate(callbackContext: CallbackContext) {
    getSeModuleInstance().setStandardMode()
    callbackContext.success()
  }

  fun androidThirdPartyToNpmThirdParty(androidLicenseInfo: ThirdParty): NpmThirdParty {
    return NpmThirdParty(
      androidLicenseInfo.name,
      androidLicenseInfo.version,
      when {
        androidLicenseInfo.licenses.isNullOrEmpty() -> ""
        androidLicenseInfo.licenses.size != 1 -> {
          androidLicenseInfo.licenses.joinToString(prefix = "(", separator = " OR ", postfix = ")") { it.license ?: "UNKNOWN" }
        }
        else -> {
          androidLicenseInfo.licenses[0].license ?: ""
        }
      },
      null,
      androidLicenseInfo.url,
      androidLicenseInfo.developers?.joinToString(", ") ?: "",
      when {
        androidLicenseInfo.licenses.isNullOrEmpty() -> null
        androidLicenseInfo.licenses.size == 1 -> androidLicenseInfo.licenses[0].text
        else -> androidLicenseInfo.licenses
          .filter { !it.text.isNullOrEmpty() }
          .joinToString(separator = "\n\n-------------------------------------------------------------------------------\n") { it.text ?: "" }
      }
    )
  }

  internal fun deactivate(data: JSONArray, callbackContext: CallbackContext) {
    // The reason is the first argument; if it is missing, getString throws and the error callback
    // is sent instead.
    val reason = data.getString(0)
    getSeModuleInstance().deactivate(reason)
    callbackContext.success()
  }

  internal fun destroy(callbackContext: CallbackContext) {
    getSeModuleInstance().destroy()
    callbackContext.success()
  }

  /**
   * Returning true tells Cordova that the callback will be answered later from the scheduled
   * block.
   */
  override fun execute(action: String, data: JSONArray, callbackContext: CallbackContext): Boolean {
    when (action) {
      "loadLicenses" -> {
        cordova.threadPool.execute {
          try {
            loadLicenses(data, callbackContext)
          } catch (e: Exception) {
            handleException(e, callbackContext)
          }
        }
        return true
      }
      "deactivate" -> {
        cordova.activity.runOnUiThread {
          try {
            deactivate(data, callbackContext)
          } catch (e: Exception) {
            handleException(e, callbackContext)
          }
        }
        return true
      }
      "activate" -> {
        cordova.activity.runOnUiThread {
          try {
            activate(callbackContext)
          } catch (e: Exception) {
            handleException(e, callbackContext)
          }
        }
        return true
      }
      "setLicenses" -> {
        cordova.threadPool.execute {
          try {
            setLicenses(data, callbackContext)
          } catch (e: Exception) {
            handleException(e, callbackContext)
          }
        }
        return true
      }
      "getLicenses" -> {
        cordova.threadPool.execute {
          try {
            getLicenses(callbackContext)
          } catch (e: Exception) {
            handleException(e, callbackContext)
          }
        }
        return true
      }
      "showLicenses" -> {
        cordova.activity.runOnUiThread {
          try {
            showLicenses(callbackContext)
          } catch (e: Exception) {
            handleException(e, callbackContext)
          }
        }
        return true
      }
      "initialize" -> {
        cordova.threadPool.execute {
          try {
            initializeModule(callbackContext)
          } catch (e: Exception) {
            handleException(e, callbackContext)
          }
        }
        return true
      }
      "destroy" -> {
        cordova.activity.runOnUiThread {
          try {
            destroy(callbackContext)
          } catch (e: Exception) {
            handleException(e, callbackContext)
          }
        }
        return true
      }
    }
    // Reached only for unmatched names, since every branch above returns.
    callbackContext.error("Invalid action \"$action\"")
    return false
  }

  internal fun getLicenses(callbackContext: CallbackContext) {
    // A null or empty list gives an empty array; otherwise each entry is converted, serialized by
    // Gson and parsed back into a JSONArray.
    val licenses = LicensesViewerApi.getThirdPartyLicenses()
    callbackContext.success(
      if (licenses == null || licenses.isEmpty()) JSONArray()
      else JSONArray(Gson().toJson(licenses.map { androidThirdPartyToNpmThirdParty(it) }))
    )
  }

  /**
   * Sends the exception's toString, which is its class name plus message.
   */
  internal fun handleException(e: Exception?, callbackContext: CallbackContext) {
    callbackContext.error(
      e?.toString()
    )
  }

  internal fun initializeModule(callbackContext: CallbackContext) {
    val context = cordova.context

    // The returned module is not kept here; later calls obtain it through getSeModuleInstance.
    LicensesViewerModule.getOrCreate(
      context,
      GradleLicensesViewerService()
    )

    callbackContext.success()
  }

  /**
   * Saves the raw Android JSON through the API; this must happen before the merge, which reads the
   * saved list back.
   */
  internal fun loadAndroidLicenses(androidFile: String) {
    val androidLicensesJson = this.readAsset(androidFile)
    LicensesViewerApi.saveLicensesJson(androidLicensesJson)
  }

  /**
   * Expects data[0] to be an object, e.g. {"npmFile":"npm.json"}, which leaves androidFile as
   * open_source_licenses.json.
   */
  internal fun loadLicenses(data: JSONArray, callbackContext: CallbackContext) {
    val config = data.getJSONObject(0)

    if (config.isNull("npmFile")) {
      throw IllegalArgumentException("\"npmFile\" should not be null")
    }

    // isNull is true for both a missing key and a JSON null, and an empty string also falls back
    // to the default.
    val androidFile = if (config.isNull("androidFile") || config.optString("androidFile").isEmpty()) {
      defaultAndroidLicenseFileName
    } else {
      config.getString("androidFile")
    }
    val npmFile = config.getString("npmFile")

    loadAndroidLicenses(androidFile)
    mergeAndroidAndNpmLicenses(
      parseNpmLicenses(
        readAsset(npmFile)
      )
    )

    callbackContext.success()
  }

  internal fun mergeAndroidAndNpmLicenses(npmLicenses: List<NpmThirdParty>) {
    // When no licenses are loaded, getThirdPartyLicenses gives null, the chain yields null, and
    // that null is what updateLicenses receives.
    val androidNpmLicenses = npmLicenses.map { it.toAndroidThirdParty() }
    // Appends the NPM entries to the loaded Android ones, sorted by name ignoring case
    val allLicenses = LicensesViewerApi.getThirdPartyLicenses()?.plus(androidNpmLicenses)?.sortedBy { it.name.lowercase() }?.toMutableList()

    LicensesViewerApi.updateLicenses(
      allLicenses
    )
  }

  internal fun parseNpmLicenses(npmJsonString: String): List<NpmThirdParty> {
    // The anonymous TypeToken keeps the generic element type that erasure would drop, so Gson
    // creates NpmThirdParty objects; distinctBy keeps the first entry for each name, so later
    // versions of the same package are dropped.
    val type = object : TypeToken<ArrayList<NpmThirdParty>>() {}.type
    val rawNpmEntries = Gson().fromJson<ArrayList<NpmThirdParty>>(npmJsonString, type)
    // Keeps entries with a known license, one per package name
    val npmEntries = rawNpmEntries
      .filter { it!!.licenses.isNotEmpty() && it.licenses != "UNKNOWN"}
      .distinctBy { it.name }
    return npmEntries
  }

  internal fun readAsset(fileName: String): String {
    // The elvis branch covers only a null AssetManager; a missing file makes open throw, and that
    // reaches handleException.
    val assets = cordova.context.assets
    val inputStream = assets?.open(fileName) ?: throw IllegalArgumentException("Unknown file $fileName")

    // use closes the reader and the stream even when reading fails.
    return inputStream.bufferedReader().use { it.readText() }
  }

  internal fun setLicenses(data: JSONArray, callbackContext: CallbackContext) {
    // data[0] is an array of npm entries; it goes through the same filtering as loadLicenses but
    // replaces the whole list, with no Android entries merged in.
    val licensesJson = data.getJSONArray(0).toString()
    val npmEntries = parseNpmLicenses(licensesJson)
    val androidNpmLicenses = npmEntries.map { it.toAndroidThirdParty() }

    LicensesViewerApi.updateLicenses(androidNpmLicenses.toMutableList())
    callbackContext.success()
  }

  internal fun showLicenses(callbackContext: CallbackContext) {
    // Runs on the UI thread, and the viewer is opened only when at least one license is loaded.
    val currentLicenses = LicensesViewerApi.getThirdPartyLicenses()

    if (currentLicenses.isNullOrEmpty()) {
      throw IllegalStateException("No licenses found. Did you forget to call loadLicenses?")
    }

    val activity = cordova.activity
    LicensesViewerApi.showLicenses(activity)
    callbackContext.success()
  }
}
