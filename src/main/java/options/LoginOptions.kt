package options

/**
 * What the page asks of a login: extra authorization request parameters and the browser tab colour
 * (-1 for the default).
 */
data class LoginOptions(val additionalParameters: Map<String, String>?, val customTabColor: Int?)
