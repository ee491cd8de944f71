package com.se.module.seconsent.helpers

import app.consent.service.ConsentModule
import app.securestore.SecurePrefs
import com.google.gson.Gson
import com.se.eeo.host.AndroidKeyStore
import com.se.module.seconsent.ConsentConfig
import com.se.module.seconsent.exceptions.SEInvalidIdentityTypeException
import com.se.module.seconsent.exceptions.SEMissingUserIDException
import com.se.module.seconsent.models.ConsentData
import com.se.module.seconsent.models.CorePurpose
import com.se.module.seconsent.models.Purpose
import com.se.module.seconsent.models.request.TransactionType
import com.se.module.seconsent.models.response.PreferenceCenter
import com.se.module.seconsent.models.response.PreferenceCenterPurposesByIdentifier
import com.se.module.seconsent.services.onetrust.DataElements
import com.se.module.seconsent.services.onetrust.SEOneTrustConsentService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.ConsentServer

@RunWith(RobolectricTestRunner::class)
class ConsentRulesTest {

    private fun core(id: String, checked: Boolean = false, type: TransactionType = TransactionType.NOTGIVEN) =
        CorePurpose(id, id, "", "ACTIVE", "STANDARD", "NOTGIVEN", emptyList(), checked, type)

    private val centre = Gson().fromJson(
        """{"PreferenceCentreId":"pc","Status":200,"messages":[],"Purposes":[
            {"Id":"analytics","Label":"Analytics","Description":"","Status":"ACTIVE","PurposeType":"STANDARD","DefaultConsentStatus":"NOTGIVEN","Languages":[]},
            {"Id":"marketing","Label":"Marketing","Description":"","Status":"ACTIVE","PurposeType":"STANDARD","DefaultConsentStatus":"NOTGIVEN","Languages":[]}]}""",
        PreferenceCenter::class.java,
    )

    private fun subject(status: Int, vararg purposes: Pair<String, String>) = Gson().fromJson(
        Gson().toJson(mapOf(
            "DataSubjectId" to "u", "Language" to "en", "Status" to status, "messages" to emptyList<String>(),
            "Purposes" to purposes.map { (id, state) -> mapOf("Id" to id, "Label" to id, "Description" to "", "Status" to "ACTIVE", "TransactionStatus" to state) },
        )),
        PreferenceCenterPurposesByIdentifier::class.java,
    )

    @Test
    fun mergeOfServerAndCache() {
        // The server's answer: an unknown subject (body Status 404) or one lacking a purpose asks again.
        val fresh = ConsentHelper2.buildConsentData(centre, subject(404), "u")
        assertTrue(fresh.isNeedToShowConsent)
        assertEquals(listOf(false, false), fresh.purposes.map { it.checked })
        val partial = ConsentHelper2.buildConsentData(centre, subject(200, "analytics" to "ACTIVE"), "u")
        assertTrue(partial.isNeedToShowConsent)
        assertEquals(listOf(true, false), partial.purposes.map { it.checked })
        val known = ConsentHelper2.buildConsentData(centre, subject(200, "analytics" to "WITHDRAWN", "marketing" to "ACTIVE"), "u")
        assertFalse(known.isNeedToShowConsent)
        assertEquals(listOf(TransactionType.WITHDRAWN, TransactionType.CONFIRMED), known.purposes.map { it.transactionStatus })

        // A cache lacking a purpose of the server: the server's list, the cached choices, asked again.
        val merged = ConsentHelper2.mergeConsent(ConsentData("u", true, listOf(core("analytics", true))), fresh)
        assertTrue(merged.isNeedToShowConsent)
        assertEquals(listOf("analytics" to true, "marketing" to false), merged.purposes.map { it.id to it.checked })
        // A cache holding every purpose of the server is kept as it is.
        val cache = ConsentData("u", true, listOf(core("analytics", true), core("marketing"), core("news", true)))
        val kept = ConsentHelper2.mergeConsent(cache, fresh)
        assertFalse(kept.isNeedToShowConsent)
        assertEquals(listOf("analytics", "marketing", "news"), kept.purposes.map { it.id })

        // With a token: the server's record equal to the cache needs nothing; a cache missing a
        // purpose of the server shows consent again.
        assertFalse(ConsentHelper2.resolveConsent(ConsentData("u", false, known.purposes), known, false).isNeedToShowConsent)
        assertTrue(ConsentHelper2.resolveConsent(ConsentData("u", false, listOf(core("analytics"))), known, false).isNeedToShowConsent)
    }

    @Test
    fun purposesToReceipt() {
        // Chosen on a screen with nothing cached: a selected purpose is CONFIRMED, the others WITHDRAWN.
        val mapped = PurposeMapper.toCorePurposes(listOf(Purpose("analytics", "A", "", true), Purpose("marketing", "M", "", false)))
        assertEquals(listOf(TransactionType.CONFIRMED, TransactionType.WITHDRAWN), mapped.map { it.transactionStatus })

        // Unchecking a given purpose withdraws it; one never given stays out of the receipt.
        val withdrawn = core("analytics", true, TransactionType.CONFIRMED).apply { checked = false }
        val confirmed = core("marketing").apply { checked = true }
        val never = core("news").apply { checked = false }
        assertEquals(TransactionType.NOTGIVEN, never.transactionStatus)

        val server = ConsentServer(0, "stubs/server/consent-service.json")
        try {
            val config = ConsentConfig(server.apiKey(), server.baseUrl(), "app-preferences", "app-point")
            ConsentModule.initialize(RuntimeEnvironment.getApplication(), SEOneTrustConsentService(mapOf("main" to config), "main"))
            ConsentModule.updateModuleName("user-token")
            val receipt = JSONObject(ConsentReceiptHelper.buildConsentReceiptJson(
                config, listOf(withdrawn, confirmed, never), "u", mapOf(DataElements.Mobile to "+331", DataElements.fedId to "F"),
            ))
            assertEquals("u", receipt.getString("identifier"))
            assertTrue(receipt.getString("requestInformation").isNotEmpty())
            assertEquals(
                """[{"Id":"analytics","TransactionType":"WITHDRAWN"},{"Id":"marketing","TransactionType":"CONFIRMED"}]""",
                receipt.getJSONArray("purposes").toString(),
            )
            assertEquals("""{"Mobile":"+331","fedId":"F"}""", receipt.getJSONObject("dsDataElements").toString())
        } finally {
            server.stop()
        }
    }

    @Test
    fun identityTypeResolution() {
        AndroidKeyStore.install()
        val context = RuntimeEnvironment.getApplication()
        fun set(store: String, key: String, value: String) = SecurePrefs.putString2(context, store, key, value)
        assertThrows(SEMissingUserIDException::class.java) { UserIdResolver.resolve(null, context) }
        set("settings_preferences", "seguest_userid", "guest-1")
        assertEquals("guest-1", UserIdResolver.resolve("", context))
        set("settings_preferences", "seemail", "ann@example.com")
        set("settings_preferences", "sephonenumber", "+33600000001")
        assertEquals("ann@example.com", UserIdResolver.resolve(null, context))
        set("ciam_userprofile_preferences", "identityType", "Mobile")
        assertEquals("+33600000001", UserIdResolver.resolve(null, context))
        set("ciam_userprofile_preferences", "identityType", "dual")
        assertEquals("ann@example.com", UserIdResolver.resolve(null, context))
        set("ciam_userprofile_preferences", "identityType", "Fax")
        assertThrows(SEInvalidIdentityTypeException::class.java) { UserIdResolver.resolve(null, context) }
        assertEquals("bob@example.com", UserIdResolver.resolve("bob@example.com", context))
    }
}
