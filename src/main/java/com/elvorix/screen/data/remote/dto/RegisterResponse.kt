/*
 * Answer to register; the token may be absent.
 */
package com.elvorix.screen.data.remote.dto

data class RegisterResponse(val accessToken: String?)
