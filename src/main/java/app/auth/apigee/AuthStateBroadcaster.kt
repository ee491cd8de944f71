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
    fun publishAuthState(data: MutableMap<Any, Any?>, authState: AuthState) {
        data["accessToken"] = authState.c()
        data["idToken"] = authState.f()
        data["refreshToken"] = authState.h()
        SEBus.sendMessage(
            BusMessage(
                name = "seidms.authstate.changed",
                sender = AuthentModule.getModuleName(),
                data = data
            )
        )
    }
}
