package com.se.module.seanalytics.helper

import com.google.gson.reflect.TypeToken
import consent.ConsentPurpose

/**
 * Subclassing keeps List<ConsentPurpose> at runtime, which a plain class literal would erase.
 */
class ConsentPurposesTypeToken : TypeToken<List<ConsentPurpose>>()
