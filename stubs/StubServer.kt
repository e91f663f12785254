/*
 * Stand-in for the app's PHP server (api.php), which can't be had here. A small working
 * replacement written from ApiService and the data/remote classes (their field names are the wire
 * names): it keeps its state in memory, starts from seed.json beside this file, and answers every
 * `<base>api.php?endpoint=…` call that the app makes. It also serves the update file that
 * v1/app/version offers. Tests and RunApp run it in-process on 127.0.0.1.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID

class StubServer(
    seed: File = File("stubs/seed.json"),
    private val updateFile: File? = null,
    private val versionCode: Int = 1,
    private val versionName: String = "1.0",
    private val notes: String = "",
) {
    private val gson = Gson()
    private val db = JsonParser.parseString(seed.readText()).asJsonObject
    private val tokens = mutableMapOf<String, Long>()
    private lateinit var server: HttpServer

    val base: String get() = "http://127.0.0.1:${server.address.port}/"

    /** Port 0 takes any free one. */
    fun start(port: Int = 0): StubServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { synchronized(this) { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** The rows of a table that belong to one user. */
    fun rows(table: String, userId: Long): List<JsonObject> =
        db[table].asJsonArray.map { it.asJsonObject }.filter { it["user_id"].asLong == userId }

    private fun handle(ex: HttpExchange) {
        if (ex.requestURI.path == "/update.apk") {
            val file = updateFile?.takeIf { it.exists() } ?: return send(ex, 404, error("not_found"))
            ex.sendResponseHeaders(200, file.length())
            ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            return
        }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val body = ex.requestBody.bufferedReader().readText()
        val endpoint = query["endpoint"].takeIf { ex.requestURI.path == "/api.php" }
        if (endpoint == "v1/auth/login") return send(ex, 200, login(gson.fromJson(body, JsonObject::class.java)))
        if (endpoint == "v1/app/version") return send(ex, 200, version())
        if (endpoint !in setOf("v1/auth/logout", "v1/ping", "v1/sync/pull", "v1/sync/push")) {
            return send(ex, 404, error("unknown_endpoint"))
        }
        val token = query["access_token"] ?: ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val userId = tokens[token] ?: return send(ex, 200, error("unauthorized"))
        send(ex, 200, when (endpoint) {
            "v1/auth/logout" -> ok().also { tokens.remove(token) }
            "v1/ping" -> ok().apply { addProperty("online", true); addProperty("server_time", now()) }
            "v1/sync/pull" -> ok().apply { add("data", snapshot(userId, query["since"])) }
            else -> push(userId, gson.fromJson(body, JsonObject::class.java))
        })
    }

    private fun login(request: JsonObject): JsonObject {
        val user = db["users"].asJsonArray.map { it.asJsonObject }.firstOrNull {
            it["username"].asString == request["username"]?.asString && it["password"].asString == request["password"]?.asString
        } ?: return error("invalid_credentials")
        val token = UUID.randomUUID().toString()
        tokens[token] = user["id"].asLong
        return ok().apply {
            addProperty("token", token)
            add("user", user.deepCopy().apply { remove("password") })
        }
    }

    private fun version() = ok().apply {
        val file = updateFile?.takeIf { it.exists() }
        addProperty("version_code", versionCode)
        addProperty("version_name", versionName)
        addProperty("notes", notes)
        addProperty("download_url", "${base}update.apk")
        addProperty("apk_available", file != null)
        addProperty("apk_size", file?.length() ?: 0L)
    }

    /** Without since everything (since stays null: a full snapshot), else rows changed after it. */
    private fun snapshot(userId: Long, since: String?) = JsonObject().apply {
        addProperty("server_time", now())
        addProperty("since", since)
        for (table in listOf("accounts", "categories", "goals", "operations")) {
            add(table, JsonArray().apply {
                rows(table, userId)
                    .filter { since == null || Instant.parse(it["updated_at"].asString) > Instant.parse(since) }
                    .forEach(::add)
            })
        }
    }

    /** Creates each operation once per client_id and moves its account's balance. */
    private fun push(userId: Long, request: JsonObject): JsonObject {
        val results = JsonArray()
        for (element in request["operations"]?.asJsonArray ?: JsonArray()) {
            val op = element.asJsonObject
            val clientId = op["client_id"].asString
            val stored = rows("operations", userId).firstOrNull { it["client_id"]?.takeIf { id -> !id.isJsonNull }?.asString == clientId }
                ?: create(userId, op)
            results.add(JsonObject().apply {
                addProperty("client_id", clientId)
                add("id", stored["id"])
                addProperty("success", true)
                addProperty("action", op["action"]?.asString ?: "create")
            })
        }
        return ok().apply {
            add("results", JsonObject().apply { add("operations", results) })
            add("data", snapshot(userId, null))
        }
    }

    private fun create(userId: Long, op: JsonObject): JsonObject {
        val table = db["operations"].asJsonArray
        val row = JsonObject().apply {
            addProperty("id", (table.maxOfOrNull { it.asJsonObject["id"].asLong } ?: 0L) + 1)
            addProperty("user_id", userId)
            for (field in listOf("client_id", "category_id", "account_id", "goal_id", "amount", "description", "expense_date", "currency", "type")) {
                add(field, op[field])
            }
            addProperty("goal_transfer", if (op["goal_transfer"]?.asBoolean == true) 1 else 0)
            add("deleted_at", null)
            addProperty("updated_at", now())
        }
        table.add(row)
        val accountId = op["account_id"]?.takeIf { !it.isJsonNull }?.asLong
        rows("accounts", userId).firstOrNull { it["id"].asLong == accountId }?.let { account ->
            val amount = op["amount"].asDouble
            val delta = if (op["type"].asString == "income") amount else -amount
            account.addProperty("balance", account["balance"].asDouble + delta)
            account.addProperty("updated_at", now())
        }
        return row
    }

    private fun now() = Instant.now().toString()

    private fun ok() = JsonObject().apply { addProperty("success", true) }

    private fun error(code: String) = JsonObject().apply {
        addProperty("success", false)
        addProperty("error", code)
    }

    private fun send(ex: HttpExchange, status: Int, json: JsonObject) {
        val bytes = gson.toJson(json).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
