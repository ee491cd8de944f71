package app.auth.apigee

import app.bus.BusMessage
import com.se.module.seidms.AuthentModule
import com.se.module.semodulemanager.bus.SEBus
import net.openid.appauth.AuthState

/**
 * 把 accessToken/idToken/refreshToken 写入 data，并以 seidms.authstate.changed 消息发布到总线。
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
