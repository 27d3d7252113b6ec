/*
 * Builds Retrofit services that share one OkHttp client with 15-second connect and read timeouts
 * and use Gson conversion; each call creates a new Retrofit for the given base URL.
 */
package com.mirafen.commonModule.net

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiFactory {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    fun <T> createService(url: String, clazz: Class<T>): T = Retrofit.Builder()
        .baseUrl(url)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(clazz)
}
