package com.se.plugin.seidms

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import androidx.appcompat.app.AppCompatActivity
import options.LoginOptions
import options.LogoutOptions
import com.se.module.seidms.activities.LoginContract
import com.se.module.seidms.activities.LogoutContract
import com.se.module.seidms.exception.SEAuthentModuleException
import com.se.module.seidms.model.SSOAuthStateToken
import java.io.Serializable

/**
 * Launcher Activity for SEIDMSPlugin
 */
class SEIDMSPluginActivityLauncher : AppCompatActivity() {

    companion object {

        /**
         * Create the intent used to launch the Activity
         *
         * @param activity the Activity that the login button or logout button was triggered from
         * @param onResult callback to handle the async result of the login flow
         */
        internal fun createLoginIntent(activity: Activity,
                              additionalParameters: Map<String, String>?,
                              customTabColor: Int?,
                              onResult: (Result<SSOAuthStateToken?>) -> Unit
        ): Intent {
            // Action codes 0 and 1 must match the branches in dispatchAction; any other value
            // there is reported as an error.
            return Intent(activity, SEIDMSPluginActivityLauncher::class.java).apply {
                putExtra("action", 0) // ActionType.LOGIN
                // A map that is not Serializable is stored as null, so its parameters never reach
                // LoginOptions.
                putExtra("additionalParameters", additionalParameters as? Serializable)
                // An absent or null color is read back as -1 in dispatchAction.
                putExtra("customTabColor", customTabColor)
                putExtra("resultReceiver", SEIDMSPluginResultReceiver { result ->
                    result.getString("resultError")?.let {
                        onResult(Result.failure(SEAuthentModuleException(it)))
                    } ?: run {
                        // A success may carry a null token when resultData is missing or of
                        // another type.
                        val authState = result.getSerializable("resultData") as? SSOAuthStateToken

                        onResult(Result.success(authState))
                    }
                })
            }
        }

        /**
         * Create the intent used to launch the Activity
         *
         * @param activity the Activity that the login button or logout button was triggered from
         * @param onResult callback to handle the async result of the logout flow
         */
        internal fun createLogoutIntent(activity: Activity,
                                        customTabColor: Int?,
                                        onResult: (Result<Unit>
        ) -> Unit
        ): Intent {
            return Intent(activity, SEIDMSPluginActivityLauncher::class.java).apply {
                putExtra("action", 1) // ActionType.LOGOUT
                putExtra("customTabColor", customTabColor)
                putExtra("resultReceiver", SEIDMSPluginResultReceiver { result ->
                    result.getString("resultError")?.let {
                        onResult(Result.failure(SEAuthentModuleException(it)))
                    } ?: run {
                        onResult(Result.success(Unit))
                    }
                })
            }
        }
    }

    /**
     * Result contract for authorizing for SEID
     *
     * Register this handler so that we can dispatch an intent and receive the result
     */
    val loginLauncher = registerForActivityResult(LoginContract()) { result ->
        handleLoginResult(result)
    }

    val logoutLauncher = registerForActivityResult(LogoutContract()) { result ->
        handleLogoutResult(result)
    }

    /**
     * Parse the result and then pass it along to the caller using ResultReceiver
     */
    private fun handleLoginResult(result: Result<SSOAuthStateToken?>) {
        result.onSuccess { authState ->
            sendResult(authState)
        }

        result.onFailure { error ->
            sendError(error.toString())
        }

        // Finish only after the result has been sent, so the caller gets exactly one callback.
        finish()
    }

    /**
     * Pass the logout result along to the caller using ResultReceiver
     */
    private fun handleLogoutResult(result: Unit) {
        // Logout always reports success; the contract's output carries no error.
        sendResult(null)
        finish()
    }

    private var resultReceiver: ResultReceiver? = null

    private fun dispatchAction(intent: Intent) {

        when (intent.getIntExtra("action", -1)) {
            // ActionType.LOGIN
            0 -> {
                val additionalParameters = (intent.getSerializableExtra("additionalParameters") as? Map<String, String>)
                val customTabColor = (intent.getIntExtra("customTabColor", -1))

                val options = LoginOptions(
                    additionalParameters = additionalParameters,
                    customTabColor = customTabColor
                )

                SEIDMSPlugin.module.launchLogin(loginLauncher, options)
            }

            // ActionType.LOGOUT
            1 -> {
                val customTabColor = (intent.getIntExtra("customTabColor", -1))

                val options = LogoutOptions(customTabColor = customTabColor)

                SEIDMSPlugin.module.launchLogout(logoutLauncher, options)
            }

            else -> {
                sendError("[SEIDMSPlugin] Internal Error: Invalid action type")
            }
        }
    }

    private fun sendError(error: String) {
        this.resultReceiver?.send(RESULT_OK, Bundle().apply {
            putString("resultError", error)
        })
    }

    private fun sendResult(authState: SSOAuthStateToken?) {
        this.resultReceiver?.send(RESULT_OK, Bundle().apply {
            putSerializable("resultData", authState)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read again on every creation, so a recreated activity can still report the result of the
        // pending flow.
        resultReceiver = intent.getParcelableExtra("resultReceiver")

        // On recreation the flow is not relaunched; the registered launcher delivers its result
        // instead.
        if (savedInstanceState == null) {
            // Immediately start the requested flow
            dispatchAction(intent)
        }
    }
}
