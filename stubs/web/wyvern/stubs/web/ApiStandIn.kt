/*
 * A plain stand-in for the API service (the client's API_SERVICE_URL), on loopback and in memory;
 * it is not the real service. It keeps accounts (by email), their characters and Steam-to-Gmail
 * links, and answers the calls the client makes: listCharacters, createChar, nameTaken,
 * linkAccounts, getLinkedAccount, and the leaderboards (scoreLists, listScoreList, showTopPlayer),
 * which rank the characters created here. It cannot check a sign-in token with Google or Steam,
 * so it takes any credentials that name a provider and carry a token; missing ones get an error.
 * With refuseNextListing set, the next listCharacters call gets a 503, as when the service is down.
 */
package wyvern.stubs.web

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class ApiStandIn(port: Int) {

    data class Character(
        val name: String, val email: String, val race: String, val image: String, val sex: String,
        val created: LocalDate = LocalDate.now(), var level: Int = 1, var xp: Long = 0,
    )

    private val characters = LinkedHashMap<String, Character>()   // by lower-case name
    private val steamToGmail = HashMap<String, String>()           // steamId to linked email
    private val lock = Any()

    @Volatile
    var refuseNextListing = false

    private val server: HttpServer = startLoopbackServer(port, ::handle)
    val port: Int get() = server.address.port

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) = synchronized(lock) {
        val query = queryParams(exchange)
        when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "POST /listCharacters" ->
                if (refuseNextListing) replyJson(exchange, JSONObject().put("error", "Service unavailable"), 503).also { refuseNextListing = false }
                else replyJson(exchange, listCharacters(JSONObject(requestBody(exchange))))
            "POST /createChar" -> replyJson(exchange, createChar(JSONObject(requestBody(exchange))))
            "GET /nameTaken" -> replyJson(exchange, nameTaken(query["name"]))
            "POST /linkAccounts" -> replyJson(exchange, linkAccounts(JSONObject(requestBody(exchange))))
            "POST /getLinkedAccount" -> replyJson(exchange, getLinkedAccount(JSONObject(requestBody(exchange))))
            "GET /scoreLists" -> replyJson(exchange, scoreLists())
            "GET /listScoreList" -> {
                val list = listScoreList(query["name"])
                if (list == null) replyJson(exchange, JSONObject().put("error", "No such score list"), 404)
                else replyJson(exchange, list)
            }
            "GET /showTopPlayer" -> {
                val player = characters[query["name"]?.lowercase()]
                if (player == null) replyJson(exchange, JSONObject().put("error", "No such player"), 404)
                else replyJson(exchange, details(player))
            }
            else -> replyJson(exchange, JSONObject().put("errorMessage", "Unknown call"), 404)
        }
    }

    /** The provider, or null when the credentials object, its provider or its token is missing or blank. */
    private fun provider(credentials: JSONObject?): String? {
        if (credentials == null) return null
        val provider = credentials.optString("provider")
        val token = credentials.optString("authToken")
        return if (provider.isBlank() || token.isBlank()) null else provider
    }

    private fun listCharacters(request: JSONObject): JSONObject {
        val email = request.optString("email").lowercase()
        if (email.isBlank() || provider(request.optJSONObject("credentials")) == null)
            return JSONObject().put("errorMessage", "Sign-in credentials are missing")
        val list = JSONArray()
        for (c in characters.values.filter { it.email == email }) {
            list.put(JSONObject().put("name", c.name).put("race", c.race).put("level", c.level).put("image", c.image))
        }
        return JSONObject().put("characters", list)
    }

    private fun nameError(name: String): String? = when {
        name.length !in 3..11 -> "Names must be 3 to 11 letters long"
        !name.all { it in 'a'..'z' || it in 'A'..'Z' } -> "Names may only contain letters"
        characters.containsKey(name.lowercase()) -> "That name is taken"
        else -> null
    }

    private fun createChar(request: JSONObject): JSONObject {
        val name = request.optString("name")
        val email = request.optString("email").lowercase()
        if (email.isBlank() || provider(request.optJSONObject("credentials")) == null)
            return JSONObject().put("result", "error").put("message", "Sign-in credentials are missing")
        nameError(name)?.let { return JSONObject().put("result", "error").put("message", it) }
        val race = request.optString("race")
        val image = request.optString("image")
        val sex = request.optString("sex")
        if (race.isBlank() || image.isBlank() || sex !in setOf("M", "F"))
            return JSONObject().put("result", "error").put("message", "Race, image and sex are required")
        characters[name.lowercase()] = Character(name.lowercase(), email, race, "player/player_$image", sex)
        return JSONObject().put("result", "ok")
    }

    private fun nameTaken(name: String?): JSONObject {
        if (name.isNullOrBlank()) return JSONObject().put("error", "No name given")
        return JSONObject().put("result", if (characters.containsKey(name.lowercase())) "TAKEN" else "AVAILABLE")
    }

    // Codes are the ordinals of the client's LinkSteamToGmailResponseCode.
    private fun linkAccounts(request: JSONObject): JSONObject {
        fun reply(code: Int, message: String) = JSONObject().put("statusCode", code).put("errorMessage", message)
        val steamId = request.optString("steamId")
        val email = request.optString("email").lowercase()
        val steamCreds = request.optJSONObject("steamCredentials")
        val googleCreds = request.optJSONObject("googleCredentials")
        if (steamId.isBlank() || email.isBlank() || steamCreds == null || googleCreds == null)
            return reply(1, "Malformed request")
        if (provider(steamCreds) != "STEAM") return reply(3, "Steam credentials are missing")
        if (provider(googleCreds) != "GOOGLE") return reply(4, "Google credentials are missing")
        val linked = steamToGmail[steamId]
        if (linked == email) return reply(6, "Already linked")
        if (linked != null) return reply(5, "Steam account is linked to another Gmail")
        if (steamToGmail.containsValue(email)) return reply(7, "Gmail is linked to another Steam account")
        steamToGmail[steamId] = email
        return reply(0, "")
    }

    // Codes are the ordinals of the client's LinkedAccountResponseCode.
    private fun getLinkedAccount(request: JSONObject): JSONObject {
        val steamId = request.optString("steamId")
        if (steamId.isBlank() || provider(request.optJSONObject("credentials")) != "STEAM")
            return JSONObject().put("statusCode", 2)
        val linked = steamToGmail[steamId] ?: return JSONObject().put("statusCode", 1)
        return JSONObject().put("statusCode", 0).put("linkedEmail", linked)
    }

    private val boards = linkedMapOf(
        "level" to "Highest Level",
        "newest" to "Newest Characters",
    )

    private fun scoreLists(): JSONArray {
        val result = JSONArray()
        for ((name, label) in boards) {
            val top = ranked(name)?.firstOrNull()
            result.put(JSONObject().put("name", name).put("label", label).put("image", top?.image ?: "stand-in/board/$name"))
        }
        return result
    }

    private fun ranked(board: String?): List<Character>? = when (board) {
        "level" -> characters.values.sortedWith(compareByDescending<Character> { it.level }.thenByDescending { it.xp }.thenBy { it.name })
        "newest" -> characters.values.reversed()
        else -> null
    }

    private fun listScoreList(board: String?): JSONArray? {
        val ranked = ranked(board) ?: return null
        val result = JSONArray()
        for (c in ranked.take(10)) {
            result.put(JSONObject().put("name", c.name).put("image", c.image).put("level", c.level).put("race", c.race).put("sex", c.sex))
        }
        return result
    }

    private fun details(c: Character): JSONObject {
        val days = ChronoUnit.DAYS.between(c.created, LocalDate.now())
        return JSONObject().put("name", c.name).put("image", c.image).put("xp", c.xp).put("level", c.level)
            .put("qp", 0).put("gold", 0).put("race", c.race).put("sex", c.sex).put("guild", "Adventurer")
            .put("age", "$days days").put("bday", c.created.toString())
    }
}
