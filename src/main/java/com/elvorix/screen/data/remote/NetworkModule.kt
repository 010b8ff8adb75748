/*
 * Holds one process-wide Retrofit ApiService that reads and writes JSON with Gson. init must run
 * before apiService is read, or the read throws UninitializedPropertyAccessException. Any later
 * init call returns early and keeps the first client.
 */
package com.elvorix.screen.data.remote

import android.content.Context
import com.elvorix.screen.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the account server's client once per process, from the api_base_url setting.
 */
object NetworkModule {

    lateinit var apiService: ApiService
        private set

    fun init(context: Context) {
        if (::apiService.isInitialized) return
        apiService = Retrofit.Builder()
            .baseUrl(context.getString(R.string.api_base_url))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
