/*
 * Replacement for the zenigroup base library's HTTP logger, which no registry serves: it hands
 * each call on to OkHttp's served logging interceptor at the chosen level.
 */
package zenigroup.base.network

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

class HttpLogging : Interceptor {
    enum class Level { NONE, BASIC, HEADERS, BODY }

    private val interceptor = HttpLoggingInterceptor()

    var level: Level = Level.NONE
        set(value) {
            field = value
            interceptor.level = HttpLoggingInterceptor.Level.valueOf(value.name)
        }

    override fun intercept(chain: Interceptor.Chain): Response = interceptor.intercept(chain)
}
