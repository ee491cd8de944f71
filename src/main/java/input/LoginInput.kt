package input

/**
 * Input of LoginContract: what ResultManagerActivity.createLoginIntent takes besides the credential.
 */
data class LoginInput(val customTabColor: Int?, val additionalParameters: Map<String, String>?)
