/*
 * Robolectric tests that drive the licences-viewer plugin through a started Host, calling actions
 * by name and checking each answer's ok flag and JSON message. The module is a process-wide
 * singleton read through LicensesViewerModule.getInstance, so helpers destroy any leftover
 * instance before initializing and activating a fresh one. The tests cover the lifecycle and
 * loading or replacing licence lists. They also cover what an inactive module does, the list and
 * details screens, how KnownLicensesHelper picks a licence text, and how Android dependency
 * entries are reshaped into the npm form that getLicenses returns.
 */
package com.se.plugin.selicensesviewer

import android.content.Intent
import app.licenses.facade.LicensesViewerApi
import app.licenses.facade.LicensesViewerModule
import com.se.eeo.host.Host
import com.se.module.selicensesviewer.activities.SELicensesDetailsActivity
import com.se.module.selicensesviewer.activities.SELicensesListActivity
import com.se.module.selicensesviewer.helpers.KnownLicensesHelper
import com.se.module.selicensesviewer.models.ThirdParty
import com.se.module.selicensesviewer.models.ThirdPartyLicense
import com.se.module.semodulemanager.model.ActivationState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SELicensesViewerPluginTest {

    /**
     * Every plugin call goes to the "SELicensesViewerPlugin" service; the !! makes a missing
     * answer fail the test at once instead of later.
     */
    private fun Host.lic(action: String, vararg args: Any?) = call("SELicensesViewerPlugin", action, *args)!!

    /** A fresh, active module. */
    private fun started(): Host = Host.start().apply {
        // A module left by an earlier test is destroyed first, so initialize always starts from no
        // instance.
        if (LicensesViewerModule.getInstance() != null) lic("destroy")
        assertTrue(lic("initialize").ok)
        assertTrue(lic("activate").ok)
    }

    /**
     * Builds one entry in npm-licence shape with a fixed publisher and a repository address ending
     * in the package name, which the details screen later shows as a button for "left-pad".
     */
    private fun npm(name: String, licenses: String) =
        JSONObject().put("name", name).put("licenses", licenses).put("publisher", "p").put("repository", "https://example.org/$name")

    /**
     * Parses a getLicenses answer, whose message is a JSON array string, into its name fields in
     * answer order.
     */
    private fun names(answer: Host.Answer) = JSONArray(answer.message).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }

    @Test
    fun initializeActivateDeactivateDestroy() {
        val host = Host.start()
        if (LicensesViewerModule.getInstance() != null) host.lic("destroy")
        assertTrue(host.lic("initialize").ok)
        // After initialize alone the module exists but is DEACTIVATED; only activate switches it
        // on.
        val module = LicensesViewerModule.getInstance()!!
        assertEquals(ActivationState.DEACTIVATED, module.activationState)
        assertTrue(host.lic("activate").ok)
        assertEquals(ActivationState.ACTIVATED, module.activationState)
        // deactivate needs a reason argument: without one the call is not ok, and with "user" it
        // succeeds.
        assertFalse(host.lic("deactivate").ok)
        assertTrue(host.lic("deactivate", "user").ok)
        assertEquals(ActivationState.DEACTIVATED, module.activationState)
        assertTrue(host.lic("destroy").ok)
        // destroy clears the singleton, so every later action answers with the quoted "Module not
        // found" IllegalStateException checked next.
        assertNull(LicensesViewerModule.getInstance())
        assertEquals("\"java.lang.IllegalStateException: [SELicensesViewerPlugin] Module not found. Make sure it was initialized\"", host.lic("activate").message)
    }

    @Test
    fun loadMergesBothAssetsSortedAndSetReplacesThem() {
        val host = started()
        // The answer holds npm packages together with Android libraries such as Gson and
        // AppCompat, so both sources end up in one list.
        assertTrue(host.lic("loadLicenses", JSONObject().put("npmFile", "npm_licenses.json")).ok)
        val all = JSONArray(host.lic("getLicenses").message)
        val names = (0 until all.length()).map { all.getJSONObject(it).getString("name") }
        // Comparing with a lowercase sort pins case-insensitive order; a plain code-point sort
        // with mixed-case names would fail here.
        assertEquals(names.sortedBy { it.lowercase() }, names)
        assertTrue(names.containsAll(listOf("@capacitor/android", "Gson", "Cordova", "AppCompat")))
        val capacitor = all.getJSONObject(names.indexOf("@capacitor/android"))
        assertEquals("MIT", capacitor.getString("licenses"))
        assertEquals("Ionic Team", capacitor.getString("publisher"))

        // Errors come back as a JSON-quoted "exception: message" string: a missing asset gives
        // FileNotFoundException and an absent npmFile key gives IllegalArgumentException.
        assertEquals("\"java.io.FileNotFoundException: missing.json\"",
            host.lic("loadLicenses", JSONObject().put("npmFile", "missing.json")).message)
        assertEquals("\"java.lang.IllegalArgumentException: \\\"npmFile\\\" should not be null\"",
            host.lic("loadLicenses", JSONObject()).message)

        // Entries without a known licence are dropped and each name is kept once.
        val entries = JSONArray().put(npm("b", "MIT")).put(npm("a", "ISC")).put(npm("b", "Apache-2.0"))
            .put(npm("c", "UNKNOWN")).put(npm("d", ""))
        // Traced: b/MIT kept, a/ISC kept, the second b dropped as a duplicate, c with UNKNOWN and
        // d with an empty licence dropped, leaving [b, a].
        assertTrue(host.lic("setLicenses", entries).ok)
        val replaced = host.lic("getLicenses")
        // setLicenses keeps the given order rather than sorting, and the first b wins, so its
        // licence stays MIT.
        assertEquals(listOf("b", "a"), names(replaced))
        assertEquals("MIT", JSONArray(replaced.message).getJSONObject(0).getString("licenses"))
    }

    @Test
    fun anInactiveModuleDropsWhatItIsGivenAndHasNothingToShow() {
        val host = started()
        assertTrue(host.lic("deactivate", "test").ok)
        // While deactivated, loadLicenses still answers ok but stores nothing, and activating
        // again does not bring the data back, so showLicenses then asks for loadLicenses.
        assertTrue(host.lic("loadLicenses", JSONObject().put("npmFile", "npm_licenses.json")).ok)
        assertEquals("[]", host.lic("getLicenses").message)
        assertTrue(host.lic("activate").ok)
        assertEquals("[]", host.lic("getLicenses").message)
        assertEquals("\"java.lang.IllegalStateException: No licenses found. Did you forget to call loadLicenses?\"",
            host.lic("showLicenses").message)
    }

    @Test
    fun showLicensesOpensTheListAndEachLibrarysLicences() {
        val host = started()
        assertTrue(host.lic("loadLicenses", JSONObject().put("npmFile", "npm_licenses.json")).ok)
        assertTrue(host.lic("showLicenses").ok)
        assertTrue(host.top is SELicensesListActivity)
        // host.show lists the visible texts, with toolbar titles prefixed "toolbar: ".
        assertTrue(host.show().containsAll(listOf("toolbar: Open source licenses", "@capacitor/android", "Activity")))

        host.click("@capacitor/android")
        assertTrue(host.top is SELicensesDetailsActivity)
        val capacitor = host.show()
        assertTrue(capacitor.containsAll(listOf("toolbar: @capacitor/android", "https://github.com/ionic-team/capacitor", "MIT")))
        // Without its own text, the MIT template is filled with the publisher as holder and no
        // year before it.
        assertTrue(capacitor.any { it.startsWith("Copyright (c) Ionic Team\n\nPermission is hereby granted") })
        host.back()
        host.click("Activity")
        // The Apache template carries year 2018 and its holder in the same way.
        assertTrue(host.show().any { it.startsWith("Copyright 2018 The Android Open Source Project\n\nLicensed under the Apache License") })
        host.back()
        host.back()

        // An unknown licence without text: a button to its URL, and no project link.
        assertTrue(host.lic("setLicenses", JSONArray().put(npm("left-pad", "WTFPL"))).ok)
        assertTrue(host.lic("showLicenses").ok)
        host.click("left-pad")
        // drop(1) skips the first shown text, so this pins exactly what follows it on the details
        // screen.
        assertEquals(listOf("toolbar: left-pad", "left-pad", "WTFPL", "button: https://example.org/left-pad"), host.show().drop(1))
        host.click("https://example.org/left-pad")
        // The click leaves the app as an ACTION_VIEW intent, which host.external records.
        assertEquals(Intent.ACTION_VIEW, host.external.last().action)
        assertEquals("https://example.org/left-pad", host.external.last().dataString)
        host.back()

        // Both screens close once the module is gone.
        assertTrue(host.lic("destroy").ok)
        host.click("left-pad")
        host.settle()
        // After destroy, a click and a settle must leave neither licence screen on top.
        assertFalse(host.top is SELicensesListActivity || host.top is SELicensesDetailsActivity)
    }

    @Test
    fun ownTextThenApacheOrMitTemplateElseNothing() {
        val context = RuntimeEnvironment.getApplication()
        // Wraps resolveLicenseText with year "2020" and holders A and B; the holders are joined as
        // "A, B" in the template.
        fun text(name: String?, url: String?, own: String? = null) =
            KnownLicensesHelper.resolveLicenseText(context, ThirdPartyLicense(name, url, own), "2020", listOf("A", "B"))
        // Precedence: a licence's own text wins over any template.
        assertEquals("own", text("MIT", null, "own"))
        assertTrue(text("Apache-2.0", null)!!.startsWith("Copyright 2020 A, B\n\nLicensed under the Apache License, Version 2.0"))
        // Apache-2.0 and MIT are recognised by name or by URL alone.
        assertTrue(text(null, "https://www.apache.org/licenses/LICENSE-2.0.txt")!!.contains("Apache License"))
        assertTrue(text("The MIT License", null)!!.startsWith("Copyright (c) 2020 A, B\n\nPermission is hereby granted"))
        assertTrue(text(null, "https://opensource.org/licenses/MIT")!!.contains("Permission is hereby granted"))
        // Other licences, and other Apache versions such as 1.1, resolve to null.
        assertNull(text("GNU General Public License v3.0", "https://www.gnu.org/licenses/gpl-3.0"))
        assertNull(text("Apache License 1.1", null))

        // All are known when each licence either resolves to a template or has its own text; GPL
        // without text makes the result false.
        assertTrue(KnownLicensesHelper.areAllLicensesKnown(arrayListOf(ThirdPartyLicense("MIT", null, null), ThirdPartyLicense("GPL", null, "text"))))
        assertFalse(KnownLicensesHelper.areAllLicensesKnown(arrayListOf(ThirdPartyLicense("MIT", null, null), ThirdPartyLicense("GPL", null, null))))
    }

    @Test
    fun androidEntriesWithSeveralLicencesOrNoNameAnswerInTheNpmShape() {
        val host = started()
        // Writes Android-format entries directly. The nameless entry is left out, the two licences
        // join as "(Apache-2.0 OR MIT)", the developers join as "X, Y", and the two texts join
        // around a dashed separator line.
        LicensesViewerApi.saveLicensesJson("""[{"project": null, "licenses": [], "dependency": "g:nameless:1"},
            {"project": "dual", "version": "2", "developers": ["X", "Y"], "url": "https://example.org/dual",
             "licenses": [{"license": "Apache-2.0", "text": "first"}, {"license": "MIT", "text": "second"}], "dependency": "g:dual:2"}]""")
        val dual = JSONArray(host.lic("getLicenses").message)
        assertEquals(1, dual.length())
        assertEquals("(Apache-2.0 OR MIT)", dual.getJSONObject(0).getString("licenses"))
        assertEquals("X, Y", dual.getJSONObject(0).getString("publisher"))
        assertTrue(dual.getJSONObject(0).getString("licenseText").matches(Regex("first\n\n-+\nsecond")))
    }
}
