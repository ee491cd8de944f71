/*
 * Custom Medallia parameter keys. Each label holds the exact key, and the casing varies between
 * labels, so use label rather than the constant name.
 */
package com.se.module.sefeedback.model.medallia

enum class MedalliaCustomParameters(val label: String) {

    SURVEYLANGCODE("surveyLangCode"),
    CHANNEL("Channel"),
    SUBCHANNEL("SubChannel"),
    LOGGEDINUSER("LoggedInUser"),
    SURVEYFEDERATEDID("surveyFederatedId"),
    SURVEYTYPE("surveyType"),
    SURVEYCOUNTRYCODE("surveyCountryCode"),
    SURVEYLANGCOUNTRYCODE("surveyLangCountryCode"),
    APPBUCKET("appBucket");
}
