/*
 * Stand-in for the app's account server, which can't be had here: a small in-memory HTTP server
 * (the JDK's built-in one) answering the calls of data.remote.ApiService. It really registers
 * accounts, issues and checks 6-digit codes (each code is logged in place of the e-mail that would
 * carry it), records a postponement and answers usage from that state. The app finds it through
 * the api_base_url string resource, which points at this machine.
 */
package com.elvorix.screen.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AccountServerReplacement(private val port: Int) {

    private class Account(val email: String, val token: String) {
        @Volatile var code: String? = null
        @Volatile var verified = false
        @Volatile var postponed = false
    }

    private val accountsByEmail = ConcurrentHashMap<String, Account>()
    private val random = SecureRandom()
    private val gson = Gson()
    private var server: HttpServer? = null

    fun start() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/register") { exchange ->
                val email = readJson(exchange).get("email")?.asString.orEmpty()
                if (email.isBlank()) return@createContext respond(exchange, 400, mapOf("error" to "email required"))
                val account = accountsByEmail.computeIfAbsent(email) {
                    Account(email, UUID.randomUUID().toString()).also(::sendCode)
                }
                respond(exchange, 200, mapOf("accessToken" to account.token))
            }
            createContext("/usage") { exchange ->
                withAccount(exchange) { respond(exchange, 200, mapOf("verificationRequired" to !(it.verified || it.postponed))) }
            }
            createContext("/send-otp") { exchange ->
                withAccount(exchange) { sendCode(it); respond(exchange, 200, emptyMap<String, Any>()) }
            }
            createContext("/verify-otp") { exchange ->
                withAccount(exchange) {
                    val code = readJson(exchange).get("code")?.asString
                    if (code != null && code == it.code) {
                        it.verified = true
                        respond(exchange, 200, emptyMap<String, Any>())
                    } else {
                        respond(exchange, 400, mapOf("error" to "invalid code"))
                    }
                }
            }
            createContext("/postpone") { exchange ->
                withAccount(exchange) { it.postponed = true; respond(exchange, 200, emptyMap<String, Any>()) }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The latest code sent to the e-mail: what its owner would read in the mailbox. */
    fun lastCode(email: String): String? = accountsByEmail[email]?.code

    private fun sendCode(account: Account) {
        account.code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000))
        println("Account server: code ${account.code} sent to ${account.email}")
    }

    private fun withAccount(exchange: HttpExchange, action: (Account) -> Unit) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = accountsByEmail.values.firstOrNull { it.token == token }
        if (account == null) respond(exchange, 401, mapOf("error" to "unknown token")) else action(account)
    }

    private fun readJson(exchange: HttpExchange): JsonObject =
        exchange.requestBody.reader().use { gson.fromJson(it, JsonObject::class.java) } ?: JsonObject()

    private fun respond(exchange: HttpExchange, status: Int, body: Map<String, Any>) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
