package com.se.module.seidms

/**
 * Environment IDs.
 * ENV_DEV: DEV environment, ENV_UAT: UAT environment, ENV_PREPROD: PREPROD environment, ENV_PROD: PROD environment
 */
object Environments {
    /**
     * Plain Int IDs; each constant must stay distinct to select one environment.
     */
    const val ENV_DEV = 0
    const val ENV_UAT = 1
    const val ENV_PREPROD = 2
    const val ENV_PROD = 3

}
