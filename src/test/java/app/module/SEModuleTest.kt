package app.module

import app.logger.SELoggerModule
import app.securestore.SecurePrefs
import com.se.eeo.host.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SEModuleTest {

    @Test
    fun moduleComesToLifeThroughItsPlugin() {
        val host = Host.start()
        assertEquals("OK \"OK\"", host.call("SELoggerPlugin", "initialize", org.json.JSONObject().put("applicationToken", "t1")).toString())
        val module = SELoggerModule.getInstance()!!
        assertEquals(module, SEModuleManager.getOrCreate(host.activity).registeredModules["selogger"])
        SecurePrefs.putString2(host.activity, "settings_preferences", "secountry", "FR")
        assertEquals("FR", module.getCountry())
    }
}
