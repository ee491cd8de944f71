package options

/**
 * What the page asks of a logout: the browser tab colour (-1 for the default).
 */
data class LogoutOptions(val customTabColor: Int?)
