/*
 * Builds one Retrofit instance on first use and hands out typed API proxies backed by it.
 */
package com.music.streaming.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import zenigroup.base.network.HttpLogging

object ApiServices {
    /**
     * Stays null until the first getRetrofit call, then is reused by every later call.
     */
    private var retrofit: Retrofit? = null
    // The api.base.url system property points the app at another server, such as the one in stubs/.
    private val BASE_URL = System.getProperty("api.base.url", "http://203.0.113.10:8086/api/")

    fun getApiClient(): ApiClient = getRetrofit(ApiClient::class.java)

    /**
     * Only the first call configures the base URL and interceptor; later calls go straight to
     * create.
     */
    private fun <T> getRetrofit(apiClass: Class<T>): T {
        if (retrofit == null) {
            val builder = OkHttpClient.Builder()
            val logging = HttpLogging()
            logging.level = HttpLogging.Level.NONE
            builder.addNetworkInterceptor(logging)
            retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        // Each create call returns a new proxy, but all proxies share the cached instance and its
        // client.
        return retrofit!!.create(apiClass)
    }
}
