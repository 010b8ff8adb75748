/*
 * Body of verify-otp: the code the user typed.
 */
package com.elvorix.screen.data.remote.dto

data class VerifyOtpRequest(val code: String)
