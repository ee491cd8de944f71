/*
 * Module modes, standard or demo, usable wherever a ModuleMode is expected.
 */
package com.se.module.semodulemanager.model.mode

import app.module.ModuleMode

enum class SEModuleMode : ModuleMode {
    STANDARD, DEMO
}
