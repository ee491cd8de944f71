/*
 * Exercises the consent helpers without a server. Covered are building consent data from a
 * preference centre plus a subject's record, and merging a cached selection with server data. So
 * are choosing between cache and server record, carrying purposes in a parcel, and picking the
 * user id from stored preferences. Fixtures are built through Gson JSON, so field names match the
 * response models.
 */
package com.se.module.seconsent.helpers

import android.os.Parcel
import app.securestore.SecurePrefs
import com.google.gson.Gson
import com.se.eeo.host.AndroidKeyStore
import com.se.module.seconsent.exceptions.SEInvalidIdentityTypeException
import com.se.module.seconsent.exceptions.SEMissingUserIDException
import com.se.module.seconsent.models.ConsentData
import com.se.module.seconsent.models.CorePurpose
import com.se.module.seconsent.models.request.TransactionType
import com.se.module.seconsent.models.response.PreferenceCenter
import com.se.module.seconsent.models.response.PreferenceCenterPurposesByIdentifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConsentRulesTest {

    /**
     * Builds a purpose whose label equals its id, with status ACTIVE, type STANDARD and default
     * NOTGIVEN, plus the given checked flag and transaction type.
     */
    private fun core(id: String, checked: Boolean = false, type: TransactionType = TransactionType.NOTGIVEN) =
        CorePurpose(id, id, "", "ACTIVE", "STANDARD", "NOTGIVEN", emptyList(), checked, type)

    /**
     * A centre with two active purposes, analytics then marketing. The assertions below rely on
     * this order.
     */
    private val centre = Gson().fromJson(
        """{"PreferenceCentreId":"pc","Status":200,"messages":[],"Purposes":[
            {"Id":"analytics","Label":"Analytics","Description":"","Status":"ACTIVE","PurposeType":"STANDARD","DefaultConsentStatus":"NOTGIVEN","Languages":[]},
            {"Id":"marketing","Label":"Marketing","Description":"","Status":"ACTIVE","PurposeType":"STANDARD","DefaultConsentStatus":"NOTGIVEN","Languages":[]}]}""",
        PreferenceCenter::class.java,
    )

    /**
     * Builds a subject record by turning a map into JSON, so keys use the response's JSON names.
     * Each pair is a purpose id and its TransactionStatus, and status goes into the body's Status
     * field.
     */
    private fun subject(status: Int, vararg purposes: Pair<String, String>) = Gson().fromJson(
        Gson().toJson(mapOf(
            "DataSubjectId" to "u", "Language" to "en", "Status" to status, "messages" to emptyList<String>(),
            "Purposes" to purposes.map { (id, state) -> mapOf("Id" to id, "Label" to id, "Description" to "", "Status" to "ACTIVE", "TransactionStatus" to state) },
        )),
        PreferenceCenterPurposesByIdentifier::class.java,
    )

    @Test
    fun mergeOfServerAndCache() {
        // The server's answer for an unknown subject (body Status 404), and for one who chose both.
        val fresh = ConsentHelper.buildConsentData(centre, subject(404), "u")
        // Server states WITHDRAWN and ACTIVE become WITHDRAWN and CONFIRMED, and a known subject
        // needs no consent screen.
        val known = ConsentHelper.buildConsentData(centre, subject(200, "analytics" to "WITHDRAWN", "marketing" to "ACTIVE"), "u")
        assertFalse(known.isNeedToShowConsent)
        assertEquals(listOf(TransactionType.WITHDRAWN, TransactionType.CONFIRMED), known.purposes.map { it.transactionStatus })

        // A cache lacking a purpose of the server: the server's list, the cached choices, asked again.
        val merged = ConsentHelper.mergeConsent(ConsentData("u", true, listOf(core("analytics", true))), fresh)
        assertTrue(merged.isNeedToShowConsent)
        assertEquals(listOf("analytics" to true, "marketing" to false), merged.purposes.map { it.id to it.checked })

        // With a token: the server's record equal to the cache needs nothing; a cache missing a
        // purpose of the server shows consent again.
        assertFalse(ConsentHelper.resolveConsent(ConsentData("u", false, known.purposes), known, false).isNeedToShowConsent)
        assertTrue(ConsentHelper.resolveConsent(ConsentData("u", false, listOf(core("analytics"))), known, false).isNeedToShowConsent)
    }

    @Test
    fun purposesTravelInAParcel() {
        // Writes two purposes, rewinds the parcel and reads them back through CREATOR. Order and
        // transaction status must survive the round trip.
        val parcel = Parcel.obtain()
        parcel.writeTypedList(listOf(core("analytics", true, TransactionType.CONFIRMED), core("marketing", false, TransactionType.WITHDRAWN)))
        parcel.setDataPosition(0)
        val read = parcel.createTypedArrayList(CorePurpose.CREATOR)!!
        assertEquals(listOf("analytics" to TransactionType.CONFIRMED, "marketing" to TransactionType.WITHDRAWN), read.map { it.id to it.transactionStatus })
    }

    @Test
    fun identityTypeResolution() {
        // Runs before the SecurePrefs writes below.
        AndroidKeyStore.install()
        val context = RuntimeEnvironment.getApplication()
        fun set(store: String, key: String, value: String) = SecurePrefs.putString(context, store, key, value)
        // With nothing stored and no id given, resolution fails with SEMissingUserIDException.
        assertThrows(SEMissingUserIDException::class.java) { UserIdResolver.resolve(null, context) }
        set("settings_preferences", "seguest_userid", "guest-1")
        // A given id of "" resolves like null here, so the stored guest id is used.
        assertEquals("guest-1", UserIdResolver.resolve("", context))
        set("settings_preferences", "seemail", "ann@example.com")
        // A stored email takes precedence over the guest id.
        assertEquals("ann@example.com", UserIdResolver.resolve(null, context))
        set("ciam_userprofile_preferences", "identityType", "dual")
        // Identity type "dual" still resolves to the email.
        assertEquals("ann@example.com", UserIdResolver.resolve(null, context))
        set("ciam_userprofile_preferences", "identityType", "Fax")
        // An identity type the resolver rejects, such as "Fax", throws
        // SEInvalidIdentityTypeException.
        assertThrows(SEInvalidIdentityTypeException::class.java) { UserIdResolver.resolve(null, context) }
    }
}
