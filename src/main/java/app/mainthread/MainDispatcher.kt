package app.mainthread

import kotlinx.coroutines.M_2
import kotlinx.coroutines.u0_2

/**
 * Base class of the handler-backed main-thread dispatcher.
 */
abstract class MainDispatcher : u0_2(), M_2
