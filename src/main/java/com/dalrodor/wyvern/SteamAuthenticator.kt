/*
 * Checks a Steam session ticket with Steam's ticket-authentication endpoint and turns the outcome
 * into an AuthenticationResult. authenticate builds the request with unirestGET, which attaches
 * the publisher key. validateResponse then runs verifySteamResponse, getResponseParams and
 * getSteamIdFromParams in turn and stops at the first result that is not SUCCESS.
 */
package com.dalrodor.wyvern

import kong.unirest.GetRequest
import kong.unirest.HttpResponse
import kong.unirest.JsonNode
import kong.unirest.Unirest
import kong.unirest.json.JSONObject

class SteamAuthenticator {
  fun authenticate(sessionTicket: String, steamId: String): AuthenticationResult {
    try {
      var result: AuthenticationResult? = null

      // The base URL comes from WYVERN_STEAM_API_URL when it is set, otherwise from the configured
      // partner URL.
      unirestGET("${System.getenv("WYVERN_STEAM_API_URL") ?: OAuthConfig.Steam.PARTNER_URL}/ISteamUserAuth/AuthenticateUserTicket/v1")
        .queryString("appid", "YOUR_STEAM_APP_ID")
        .queryString("ticket", sessionTicket)
        .asJson()
        .ifSuccess { response -> result = validateResponse(response, steamId) }
        .ifFailure { result = AuthenticationResult.STEAM_HTTP_FORBIDDEN }

      // Neither callback set a result
      return result ?: AuthenticationResult.TIMEOUT

    } catch (x: Throwable) {
      // An exception thrown inside the callbacks, such as a failed JSON cast, also lands here and
      // becomes STEAM_UNKNOWN_ERROR.
      x.printStackTrace()
    }

    return AuthenticationResult.STEAM_UNKNOWN_ERROR
  }

  /**
   * The Steam ID that Steam returns must match the caller's string exactly, or the result is
   * STEAM_ID_MISMATCH.
   */
  private fun validateResponse(response: HttpResponse<JsonNode>, steamId: String): AuthenticationResult {
    val result = verifySteamResponse(response)
    if (result != AuthenticationResult.SUCCESS)
      return result

    val params = getResponseParams(response.body.`object`) ?: return AuthenticationResult.STEAM_HTTP_MALFORMED_RESPONSE

    val steamIdResult = getSteamIdFromParams(params)
    if (steamIdResult.result != AuthenticationResult.SUCCESS)
      return steamIdResult.result

    val returnedSteamId = steamIdResult.steamId
    if (returnedSteamId != steamId)
      return AuthenticationResult.STEAM_ID_MISMATCH

    return AuthenticationResult.SUCCESS
  }

  data class SteamIDResult(val steamId: String?, val result: AuthenticationResult)

  /**
   * Only status 200 passes, so any other 2xx status still gives STEAM_HTTP_NOT_OK. An error key
   * inside response marks the ticket invalid.
   */
  fun verifySteamResponse(response: HttpResponse<JsonNode>): AuthenticationResult {
    if (response.status != 200)
      return AuthenticationResult.STEAM_HTTP_NOT_OK

    val json = response.body?.`object` ?: return AuthenticationResult.STEAM_HTTP_NO_RESPONSE

    if (!json.has("response"))
      return AuthenticationResult.STEAM_HTTP_MALFORMED_RESPONSE

    val obj = json.get("response") as? JSONObject ?: return AuthenticationResult.STEAM_HTTP_MALFORMED_RESPONSE

    if (obj.has("error"))
      return AuthenticationResult.STEAM_INVALID_TICKET

    return AuthenticationResult.SUCCESS
  }

  /**
   * Returns the text before the first '@'. A string without '@' comes back whole, and null stays
   * null.
   */
  fun getSteamId(email: String?): String? {
    return email?.substringBefore('@')
  }

  fun unirestGET(url: String): GetRequest {
    return Unirest.get(url)
      .header("Content-Type", "application/x-www-form-urlencoded")
      .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
      .queryString("key", SecretConfig.Steam.PUBLISHER_API_KEY)
  }

  /**
   * A result on response wins over one in params. For example, response result OK with params
   * result Invalid still returns params. Any other value, or no result, gives null. A missing
   * response or params throws instead.
   */
  fun getResponseParams(json: JSONObject): JSONObject? {
    val response = json.get("response") as JSONObject
    val params = response.get("params") as JSONObject
    val result = when {
      response.has("result") -> response.getString("result")
      params.has("result") -> params.getString("result")
      else -> null
    }

    if (result != "OK")
      return null

    return params
  }

  /**
   * The checks run in order: steamid, then VAC ban, then publisher ban, so a user with both bans
   * gets STEAM_USER_VAC_BANNED.
   */
  fun getSteamIdFromParams(params: JSONObject): SteamIDResult {
    if (!params.has("steamid") || params.get("steamid") !is String)
      return SteamIDResult(null, AuthenticationResult.STEAM_NO_ID)

    if (params.has("vacbanned") && params.getBoolean("vacbanned"))
      return SteamIDResult(null, AuthenticationResult.STEAM_USER_VAC_BANNED)

    if (params.has("publisherbanned") && params.getBoolean("publisherbanned"))
      return SteamIDResult(null, AuthenticationResult.STEAM_USER_PUBLISHER_BANNED)

    return SteamIDResult(params.getString("steamid"), AuthenticationResult.SUCCESS)
  }
}
