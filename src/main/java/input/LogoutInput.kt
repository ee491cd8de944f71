package input

/**
 * Input of LogoutContract: what ResultManagerActivity.createLogoutIntent takes besides the
 * credential.
 */
data class LogoutInput(val customTabColor: Int?)
