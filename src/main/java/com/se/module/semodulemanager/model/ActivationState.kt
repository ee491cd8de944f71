/*
 * Two states a module can be in: activated or deactivated.
 */
package com.se.module.semodulemanager.model

enum class ActivationState {
    ACTIVATED, DEACTIVATED
}
