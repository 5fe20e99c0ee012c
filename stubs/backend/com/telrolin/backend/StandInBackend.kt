/*
 * Stand-in for the game's backend (a game's server, not rebuilt): a plain HTTP server on 127.0.0.1
 * that answers the endpoints the SDK calls, in HttpResult's JSON form, from what it keeps in memory
 * (codes it "mailed" to its log, accounts, tokens, bindings, events, purchases). The tests and the
 * example host start it; the port comes from the backend.port setting (0 = any free port).
 */
package com.telrolin.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class StandInBackend(private val port: Int = Integer.getInteger("backend.port", 0)) {

    /** A refused request: the answer carries code and msg. */
    private class Refused(val code: Int, msg: String) : RuntimeException(msg)

    private class Account(val uid: String) {
        var token = ""
        val bound = mutableSetOf<String>()
    }

    private class Product(val id: String, val name: String, val price: String, val bonus: Boolean)

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    // All state below is guarded by `this`.
    private val lines = mutableListOf<String>()
    private val received = mutableListOf<String>()
    private val accounts = mutableMapOf<String, Account>()    // uid -> account
    private val logins = mutableMapOf<String, String>()       // "email:a@b" / "1:device" / "2:token" / "4:token" -> uid
    private val codes = mutableMapOf<String, String>()        // "9:a@b" / "10:a@b" -> code not yet used
    private val lastCodes = mutableMapOf<String, String>()    // email -> last code mailed
    private val usedCaptchas = mutableSetOf<String>()
    private val purchases = mutableMapOf<String, String>()    // purchase_token -> "uid product order"
    private val products = listOf(
        Product("gems_100", "100 Gems", "0.99", bonus = true),
        Product("gems_550", "550 Gems", "4.99", bonus = false),
        Product("gems_1200", "1200 Gems", "9.99", bonus = false)
    )

    lateinit var url: String
        private set

    val log: List<String> get() = synchronized(this) { lines.toList() }

    val events: List<String> get() = synchronized(this) { received.toList() }

    fun lastCode(email: String): String? = synchronized(this) { lastCodes[email] }

    fun start(): StandInBackend {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        executor = Executors.newFixedThreadPool(8).also { http.executor = it }
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        url = "http://127.0.0.1:${http.address.port}/"
        say("started at $url")
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        say("stopped")
    }

    private fun say(line: String) {
        synchronized(this) { lines.add(line) }
        println("[backend] $line")
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        try {
            if (path.startsWith("img/")) {
                return reply(exchange, "image/png", placeholderPng)
            }
            val form = parse(String(exchange.requestBody.readBytes(), Charsets.UTF_8)) +
                    parse(exchange.requestURI.rawQuery ?: "")
            val user = exchange.requestHeaders.getFirst("user").orEmpty()
            val answer = try {
                synchronized(this) { route(path, form, user) }
            } catch (e: Refused) {
                mapOf("ret_code" to e.code, "ret_msg" to e.message, "data" to null)
            }
            say("${exchange.requestMethod} /$path -> ${answer["ret_code"]} ${answer["ret_msg"]}")
            reply(exchange, "application/json; charset=utf-8", gson.toJson(answer).toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            say("${exchange.requestMethod} /$path failed: $e")
            exchange.close()
        }
    }

    private fun reply(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun parse(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
        val name = it.substringBefore('=')
        val value = if ('=' in it) it.substringAfter('=') else ""
        URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
    }

    private fun ok(msg: String, data: Any? = null) = mapOf("ret_code" to 0, "ret_msg" to msg, "data" to data)

    private fun route(path: String, form: Map<String, String>, userHeader: String): Map<String, Any?> {
        fun field(name: String) = form[name].orEmpty()
        fun required(name: String) = field(name).ifEmpty { throw Refused(1000, "empty $name") }
        fun user(noUserCode: Int = 1001) = account(userHeader) ?: throw Refused(noUserCode, "not signed in")
        return when {
            path == "snake/login/third_party" -> {
                val type = field("type")
                if (type !in listOf("1", "2", "4")) throw Refused(1000, "unknown login type $type")
                ok("signed in", signIn("$type:${required("token")}"))
            }
            path == "snake/email/send_code" -> {
                val email = required("email")
                val type = field("type")
                if (type != "9" && type != "10") throw Refused(1000, "unknown code type $type")
                val code = String.format("%06d", random.nextInt(1_000_000))
                codes["$type:$email"] = code
                lastCodes[email] = code
                say("mail to $email (type $type): code $code")
                ok("code sent")
            }
            path == "snake/email/sign" -> {
                val email = required("email")
                useCode("9", email, field("code"))
                ok("signed in", signIn("email:$email"))
            }
            path == "snake/email/bind" -> {
                val account = user()
                val email = required("email")
                useCode("10", email, field("code"))
                bind(account, "email:$email")
                ok("email bound")
            }
            path == "snake/login/bind_third_party" -> {
                val account = user()
                val type = field("type")
                if (type != "2" && type != "4") throw Refused(1000, "unknown bind type $type")
                bind(account, "$type:${required("token")}")
                ok("account bound")
            }
            path == "snake/auth/url" -> {
                val account = user()
                val type = required("type")
                ok("ok", mapOf("url" to "${url}bind/$type?uid=${account.uid}", "type" to type))
            }
            path.startsWith("bind/") -> {
                // The page a bind URL opens: the user finished binding there.
                val type = path.removePrefix("bind/")
                val account = accounts[field("uid")] ?: throw Refused(1001, "unknown user")
                account.bound.add(type)
                ok("bound $type")
            }
            path == "snake/auth/unbind" -> {
                val account = user()
                val type = required("type")
                if (!account.bound.remove(type)) throw Refused(1004, "$type is not bound")
                ok("unbound $type")
            }
            path == "snake/login/refresh_accesstoken" -> {
                val account = account(field("data")) ?: throw Refused(1003, "token refused")
                ok("refreshed", issue(account))
            }
            path == "snake/gg/recaptcha_verify" -> {
                val token = required("token")
                if (!usedCaptchas.add(token)) throw Refused(1005, "token already used")
                ok("verified ${field("action")}")
            }
            path == "api/v1/data" -> {
                val data = required("data")
                received.add(data)
                say("event $data")
                ok("ok")
            }
            path == "snake/pay/shop_list" -> {
                user(noUserCode = 1019)
                ok("ok", mapOf("list" to products.map {
                    mapOf(
                        "product_id" to it.id, "name" to it.name, "price" to it.price,
                        "icon" to "${url}img/${it.id}.png",
                        "fp_bonus" to (if (it.bonus) mapOf("img" to "${url}img/bonus.png") else null)
                    )
                }))
            }
            path == "snake/pay/google_notify" -> {
                val account = user()
                val productId = required("product_id")
                val purchaseToken = required("purchase_token")
                if (products.none { it.id == productId }) throw Refused(1006, "unknown product $productId")
                if (purchaseToken in purchases) throw Refused(1007, "purchase already delivered")
                purchases[purchaseToken] = "${account.uid} $productId ${field("order_id")}"
                say("delivered $productId to ${account.uid} (order ${field("order_id")})")
                ok("delivered")
            }
            path.startsWith("scan/") ->
                ok("scan ok", mapOf("path" to "/$path", "lang" to field("lang"), "extra" to field("extra")))
            else -> throw Refused(404, "not found: /$path")
        }
    }

    /** The account whose current token the auth data text carries, or null. */
    private fun account(authData: String): Account? {
        val json = runCatching { JsonParser.parseString(authData).asJsonObject }.getOrNull() ?: return null
        val uid = json.get("uid")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
        val token = json.get("token")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
        return accounts[uid]?.takeIf { it.token.isNotEmpty() && it.token == token }
    }

    /** Signs in the account tied to key, made on first use, and returns fresh auth data. */
    private fun signIn(key: String): String {
        val uid = logins.getOrPut(key) { "u${accounts.size + 1}".also { accounts[it] = Account(it) } }
        return issue(accounts.getValue(uid))
    }

    private fun issue(account: Account): String {
        account.token = "t" + UUID.randomUUID().toString().replace("-", "")
        return gson.toJson(mapOf("uid" to account.uid, "token" to account.token))
    }

    private fun useCode(type: String, email: String, code: String) {
        if (code.isEmpty() || codes["$type:$email"] != code) throw Refused(1002, "wrong code")
        codes.remove("$type:$email")
    }

    private fun bind(account: Account, key: String) {
        val owner = logins[key]
        if (owner != null && owner != account.uid) throw Refused(1008, "already tied to another account")
        logins[key] = account.uid
    }

    /** A solid green square served for every /img/ path (product icons, bonus badge). */
    private val placeholderPng: ByteArray by lazy {
        val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0x2E7D32); fillRect(0, 0, 48, 48); dispose() }
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
