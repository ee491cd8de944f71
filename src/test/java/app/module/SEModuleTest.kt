/*
 * Drives a logger module through a started test host, on the JVM under Robolectric. The plugin's
 * initialize must create the module and register it with the module manager. activate and
 * deactivate must move its activation state. Country and language must come first from stored
 * settings, then from the default locale.
 */
package app.module

import app.logger.SELoggerModule
import app.securestore.SecurePrefs
import com.se.eeo.host.Host
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.semodulemanager.model.RegisterState
import com.se.module.semodulemanager.model.mode.SEModuleMode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SEModuleTest {

    @Test
    fun moduleComesToLifeThroughItsPluginAndFallsBackForCountryAndLanguage() {
        val host = Host.start()
        // getInstance is asserted non-null right after, so a successful initialize with an
        // application token must create the module.
        assertEquals("OK", host.call("SELoggerPlugin", "initialize", JSONObject().put("applicationToken", "t1"))!!.status)
        val module = SELoggerModule.getInstance()!!
        val manager = SEModuleManager.getOrCreate(host.activity)
        assertSame(module, manager.registeredModules["selogger"])
        // The manager registers itself as well, under its own name.
        assertSame(manager, manager.registeredModules["semodulemanager"])
        assertEquals("selogger", module.info.name)
        assertEquals(RegisterState.REGISTERED, module.registerState)
        // Registering again leaves the entry and the state as they are.
        assertEquals(RegisterState.REGISTERED, manager.registerModule(module))

        // A new module starts deactivated, and activate without arguments leaves it in STANDARD
        // mode.
        assertEquals(ActivationState.DEACTIVATED, module.activationState)
        host.call("SELoggerPlugin", "activate")
        assertEquals(ActivationState.ACTIVATED, module.activationState)
        assertEquals(SEModuleMode.STANDARD, module.mode)
        host.call("SELoggerPlugin", "deactivate", "done")
        assertEquals(ActivationState.DEACTIVATED, module.activationState)

        // With nothing stored, country and language come from the default locale: Canadian French
        // gives CA and fr.
        Locale.setDefault(Locale.CANADA_FRENCH)
        assertEquals("CA", module.getCountry())
        assertEquals("fr", module.getLanguage())
        // Values stored in the settings preferences take precedence over the locale.
        SecurePrefs.putString(host.activity, "settings_preferences", "secountry", "DE")
        SecurePrefs.putString(host.activity, "settings_preferences", "selanguage", "de")
        assertEquals("DE", module.getCountry())
        assertEquals("de", module.getLanguage())
        // setLanguage takes precedence over the stored language.
        module.setLanguage("it")
        assertEquals("it", module.getLanguage())
    }
}
