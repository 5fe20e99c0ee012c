// Stand-in for com.singular.sdk.SingularConfig (Singular SDK, not served by Maven Central): holds
// the API key and secret that Singular.init is given.
package com.singular.sdk

class SingularConfig(val apiKey: String, val secret: String)
