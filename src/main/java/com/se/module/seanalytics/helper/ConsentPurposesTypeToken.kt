package com.se.module.seanalytics.helper

import com.google.gson.reflect.TypeToken
import com.se.module.seconsent.models.SEPurpose

/**
 * Subclassing keeps List<SEPurpose> at runtime, which a plain class literal would erase.
 */
class ConsentPurposesTypeToken : TypeToken<List<SEPurpose>>()
