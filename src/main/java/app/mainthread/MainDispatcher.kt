package app.mainthread

import kotlinx.coroutines.Delay
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Base class of the handler-backed main-thread dispatcher.
 */
abstract class MainDispatcher : MainCoroutineDispatcher(), Delay
