package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Method

@Volatile
private var choreographer: Choreographer? = null

/**
 * Dispatcher bound to the main looper, or null if it could not be created.
 */
@JvmField
val mainDispatcher: MainDispatcher? = runCatching {
    // Any failure while building the handler or dispatcher leaves this null instead of failing
    // class initialization.
    HandlerDispatcher(createHandler(Looper.getMainLooper(), true))
}.getOrNull()

/**
 * Creates a handler for [looper]. When [async] is set, an asynchronous handler is created
 * through `Handler.createAsync` on API 28 and above, or through the hidden constructor below that,
 * falling back to a plain handler if that constructor is missing.
 */
public fun createHandler(looper: Looper, async: Boolean): Handler {
    // A synchronous handler needs no reflection.
    if (!async) return Handler(looper)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val method: Method = Handler::class.java.getDeclaredMethod(
            "createAsync", Looper::class.java
        )
        return method.invoke(null, looper) as Handler
    }

    // Only a missing constructor falls back; other reflective failures propagate to the caller.
    return try {
        Handler::class.java.getDeclaredConstructor(
            Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType
        ).newInstance(looper, null, true)
    } catch (e: NoSuchMethodException) {
        // Hidden constructor absent; fall back to a plain handler.
        Handler(looper)
    }
}
