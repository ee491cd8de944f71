/*
 * Bound service that creates an Authenticator in onCreate and returns its binder to every client
 * that binds, so onBind relies on onCreate having run first.
 */
package com.se.module.seidms.accountmanager.authenticatorservice

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.se.module.seidms.accountmanager.Authenticator

class AuthenticatorService: Service() {

    private var authenticator: Authenticator? = null
    override fun onBind(intent: Intent): IBinder {
        return authenticator!!.getIBinder()
    }

    override fun onCreate() {
        authenticator = Authenticator(this)
    }
}
