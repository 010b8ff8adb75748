/*
 * Answer to usage: whether verification is due now.
 */
package com.elvorix.screen.data.remote.dto

data class UsageResponse(val verificationRequired: Boolean)
