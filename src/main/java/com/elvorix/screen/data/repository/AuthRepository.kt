/*
 * Wraps the remote API calls for registration, usage lookup, OTP send and check, and postponing,
 * and returns each outcome as a Result. Register stores the email and any returned access token in
 * the attached preferences, and the other calls read that token back as a Bearer header. Until
 * attachPrefs is called nothing is stored, and every token-based call fails with
 * IllegalStateException before reaching the API.
 */
package com.elvorix.screen.data.repository

import com.elvorix.screen.data.local.PrefsManager
import com.elvorix.screen.data.remote.ApiService
import com.elvorix.screen.data.remote.dto.RegisterRequest
import com.elvorix.screen.data.remote.dto.RegisterResponse
import com.elvorix.screen.data.remote.dto.UsageResponse
import com.elvorix.screen.data.remote.dto.VerifyOtpRequest

class AuthRepository(
    private val api: ApiService
) {
    // اختیاری از بیرون ست می‌شود
    private var prefs: PrefsManager? = null

    fun attachPrefs(manager: PrefsManager) {
        this.prefs = manager
    }

    suspend fun register(email: String): Result<RegisterResponse> {
        return try {
            val res = api.register(RegisterRequest(email))
            // حتی اگر توکن نیامد، ایمیل را ذخیره کن
            prefs?.saveEmail(email)
            // When the response has no token, saveToken is not called, and register still reports
            // success.
            res.accessToken?.let { prefs?.saveToken(it) }
            Result.success(res)
        } catch (e: Exception) {
            // اگر خطا رخ داد هم ایمیل را ذخیره کن
            prefs?.saveEmail(email)
            Result.failure(e)
        }
    }

    suspend fun usage(): Result<UsageResponse> {
        return try {
            // The early return skips the request. Exceptions from the API call are caught and
            // returned as a failure instead of being thrown.
            val token = prefs?.getToken() ?: return Result.failure(IllegalStateException("Token not found"))
            val res = api.usage("Bearer $token")
            Result.success(res)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun isRegistered(): Boolean {
        // With no prefs attached, getEmail() yields null, isNullOrBlank is true, and the result is
        // false.
        return !prefs?.getEmail().isNullOrBlank()
    }

    fun getToken(): String? = prefs?.getToken()

    fun logout() {
        // Without attached prefs this does nothing.
        prefs?.clear()
    }

    suspend fun sendOtp(): Result<Unit> {
        return try {
            val token = prefs?.getToken() ?: return Result.failure(IllegalStateException("Token not found"))
            api.sendOtp("Bearer $token")
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun verifyOtp(code: String): Result<Unit> {
        return try {
            val token = prefs?.getToken() ?: return Result.failure(IllegalStateException("Token not found"))
            api.verifyOtp("Bearer $token", VerifyOtpRequest(code))
            Result.success(Unit)

        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun postpone(): Result<Unit> {
        return try {
            // The API call's result is not kept. Only whether the call threw decides success or
            // failure.
            val token = prefs?.getToken() ?: return Result.failure(IllegalStateException("Token not found"))
            api.postpone("Bearer $token")
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
