/*
 * Body of the register call: the e-mail to sign up.
 */
package com.elvorix.screen.data.remote.dto

data class RegisterRequest(val email: String)
