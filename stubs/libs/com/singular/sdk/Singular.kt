// Stand-in for com.singular.sdk.Singular (Singular attribution SDK, not served by Maven Central):
// init keeps the configuration and reports success; nothing is sent anywhere.
package com.singular.sdk

import android.content.Context

object Singular {
    private var config: SingularConfig? = null

    @JvmStatic
    fun init(context: Context, config: SingularConfig): Boolean {
        this.config = config
        return true
    }
}
