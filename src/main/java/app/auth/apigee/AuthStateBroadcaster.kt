package app.auth.apigee

import app.bus.BusMessage
import com.se.module.seidms.AuthentModule
import com.se.module.semodulemanager.bus.SEBus
import net.openid.appauth.AuthState

/**
 * Writes accessToken/idToken/refreshToken into data and publishes it on the bus as a
 * seidms.authstate.changed message.
 */
object AuthStateBroadcaster {

    /**
     * This mutates the caller's map, overwriting these three keys, and posts that same map
     * instance on the bus.
     */
    fun publishAuthState(data: MutableMap<String, Any?>, authState: AuthState) {
        data["accessToken"] = authState.accessToken
        data["idToken"] = authState.idToken
        data["refreshToken"] = authState.refreshToken
        SEBus.sendMessage(
            BusMessage(
                "seidms.authstate.changed",
                AuthentModule.peekInstance(),
                data
            )
        )
    }
}
