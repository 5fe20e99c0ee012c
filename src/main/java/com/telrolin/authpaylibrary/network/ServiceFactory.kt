/*
 * Builds one lazily made Retrofit whose OkHttp client sends every request through
 * DomainInterceptor. Service interfaces mark each call with a Domain header of API or BI; the
 * interceptor swaps the placeholder host for the domain DomainProvider holds at that moment, drops
 * the Domain header and adds the did, afid, emulator_risk and user headers. Because the domain is
 * read per request, the game can set or change it after the first service is made.
 */
package com.telrolin.authpaylibrary.network

import com.telrolin.authpaylibrary.AuthPayCore
import com.telrolin.authpaylibrary.UserController
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

object ServiceFactory {
    /**
     * Only a placeholder: every request is routed by its Domain header in DomainInterceptor.
     */
    private const val BASE_URL = "http://domain.placeholder/"

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(OkHttpClient.Builder().addInterceptor(DomainInterceptor()).build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    /**
     * Each call makes a new service proxy over the same Retrofit and client.
     */
    fun <T> get(service: Class<T>): T = retrofit.create(service)

    /**
     * API and BI requests get the path after the placeholder appended to the domain read now;
     * NONE keeps the @Url as given. The Domain header is replaced by the common headers.
     */
    private class DomainInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val domain = when (request.header("Domain")) {
                "API" -> DomainProvider.getApiUrl()
                "BI" -> DomainProvider.getBiUrl()
                else -> null
            }
            var url = request.url()
            if (domain != null) {
                // An empty or unparsable domain fails the call with an IOException, which
                // CheckErrorCodeUtils reports as a network error.
                val base = HttpUrl.parse(domain)
                    ?: throw IOException("No domain set for ${request.header("Domain")}")
                // Example: the placeholder path / and a request path /snake/pay/shop_list leave
                // snake/pay/shop_list, which is appended after the domain's own path with the
                // query kept.
                val path = url.encodedPath().removePrefix(HttpUrl.get(BASE_URL).encodedPath())
                url = base.newBuilder()
                    .addEncodedPathSegments(path)
                    .encodedQuery(url.encodedQuery())
                    .build()
            }
            // Without AuthPayCore's context the did, afid and user headers are sent empty.
            val context = AuthPayCore.context
            val newRequest = request.newBuilder()
                .url(url)
                .removeHeader("Domain")
                .header("did", context?.let { NetworkHeaderManager.getDId(it) } ?: "")
                .header("afid", context?.let { NetworkHeaderManager.getAfId(it) } ?: "")
                .header("emulator_risk", NetworkHeaderManager.getEmulatorRisk())
                .header("user", context?.let { UserController.getUserAuthData(it) } ?: "")
                .build()
            return chain.proceed(newRequest)
        }
    }
}
