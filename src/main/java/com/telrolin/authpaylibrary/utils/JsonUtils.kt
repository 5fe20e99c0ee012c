package com.telrolin.authpaylibrary.utils

import org.json.JSONObject

object JsonUtils {
    /**
     * The top-level entries of a JSON object as a map; JSON null entries are left out.
     */
    fun extractPayload(json: String): Map<String, Any> {
        val jsonObject = JSONObject(json)
        val map = mutableMapOf<String, Any>()
        jsonObject.keys().forEach { key ->
            val value = jsonObject.get(key)
            if (value != JSONObject.NULL) {
                map[key] = value
            }
        }
        return map
    }
}
