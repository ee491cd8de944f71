package com.se.module.semodulemanager.bus

import androidx.lifecycle.Observer

/** Subscription
 * @property topic String
 * @property observer Observer<Any?>
 */
class  Subscription(
    val topic: String,
    var observer: Observer<Any?>
)
