/*
 * Represents the profile screens that can be opened as a closed set of parcelable actions, each
 * carrying the arguments for its URL. Callers call getUrl with a ClientEndpointsConfiguration, and
 * each subclass forwards to the matching URL builder on it.
 */
package com.se.module.seidms.profile

import android.os.Parcel
import android.os.Parcelable
import com.se.module.seidms.ManageIdentityType
import com.se.module.seidms.model.ClientEndpointsConfiguration
import kotlin.jvm.JvmField
import kotlinx.parcelize.Parcelize

sealed class ProfileAction : Parcelable {

    @Parcelize
    data class UserProfileAction(@JvmField val appName: String) : ProfileAction() {
        override fun getUrl(cec: ClientEndpointsConfiguration) = cec.getUserProfileUrl(appName)
    }

    @Parcelize
    data class UserProfileCompletionAction(@JvmField val appName: String) : ProfileAction() {
        override fun getUrl(cec: ClientEndpointsConfiguration) =
                cec.getUserProfileCompletionUrl(appName)
    }

    /**
     * The nullable verifyOnly and cancelLink flags are passed through unchanged, so how null is
     * treated is decided by getManageIdentityUrl.
     */
    @Parcelize
    data class ManageIdentityAction(
            @JvmField val appName: String,
            @JvmField val identityType: ManageIdentityType,
            @JvmField val verifyOnly: Boolean?,
            @JvmField val cancelLink: Boolean?
    ) : ProfileAction() {
        override fun getUrl(cec: ClientEndpointsConfiguration): String =
                cec.getManageIdentityUrl(appName, identityType, verifyOnly, cancelLink)
    }

    abstract fun getUrl(cec: ClientEndpointsConfiguration): String
}
