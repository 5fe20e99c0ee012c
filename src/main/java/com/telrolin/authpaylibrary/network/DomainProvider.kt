package com.telrolin.authpaylibrary.network

/**
 * The domains that the game's messages give; read by ServiceFactory at request time.
 */
object DomainProvider {
    @Volatile
    private var apiUrl = ""

    @Volatile
    private var biUrl = ""

    fun setApiUrl(url: String) {
        apiUrl = url
    }

    fun getApiUrl(): String = apiUrl

    fun setBiUrl(url: String) {
        biUrl = url
    }

    fun getBiUrl(): String = biUrl
}
