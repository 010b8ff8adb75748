/*
 * Declares the account server's five calls as Retrofit suspend functions. register returns the
 * token, and usage reports whether e-mail verification is due. The other three return nothing, so
 * a call that returns without throwing counts as success.
 */
package com.elvorix.screen.data.remote

import com.elvorix.screen.data.remote.dto.RegisterRequest
import com.elvorix.screen.data.remote.dto.RegisterResponse
import com.elvorix.screen.data.remote.dto.UsageResponse
import com.elvorix.screen.data.remote.dto.VerifyOtpRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The account server. The token parameters are the whole Authorization header ("Bearer ...");
 * a non-2xx answer throws retrofit2.HttpException.
 */
interface ApiService {

    @POST("register")
    suspend fun register(@Body request: RegisterRequest): RegisterResponse

    @GET("usage")
    suspend fun usage(@Header("Authorization") token: String): UsageResponse

    @POST("send-otp")
    suspend fun sendOtp(@Header("Authorization") token: String)

    /**
     * Gson writes the body as JSON with a single "code" field.
     */
    @POST("verify-otp")
    suspend fun verifyOtp(@Header("Authorization") token: String, @Body request: VerifyOtpRequest)

    @POST("postpone")
    suspend fun postpone(@Header("Authorization") token: String)
}
