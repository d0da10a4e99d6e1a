package com.dalrodor.wyvern

import com.google.gson.Gson
import io.jsonwebtoken.io.Decoders
import kong.unirest.HttpResponse
import kong.unirest.Unirest

class AppleAuthUtils {

    companion object {
        private val APPLE_AUTH_URL = System.getenv("WYVERN_APPLE_AUTH_URL") ?: "https://appleid.apple.com/auth/token"
        const val CLIENT_ID = "YOUR_APPLE_CLIENT_ID"
    }

    /* Fetch a refresh token from apple using the one-time-use auth code produced when the user authorizes sign in on their device */
    fun fetchRefreshToken(authorizationCode: String): AuthCodeEndpointResult? {
        val response = Unirest.post(APPLE_AUTH_URL)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .field("client_id", CLIENT_ID)
            .field("client_secret", AppleJWTClientSecretGenerator.getClientSecret())
            .field("grant_type", "authorization_code")
            .field("code", authorizationCode)
            .asString()

        if (response.status == 200) return parseUserIdAndRefreshToken(response)
        System.err.println("Failed to validate Apple authorization code")

        return null
    }

    data class TokenResponse(
        val access_token: String,
        val token_type: String,
        val expires_in: Long,
        val refresh_token: String,
        val id_token: String
    )

    data class IdTokenPayload(
        val iss: String,
        val aud: String,
        val exp: Long,
        val iat: Long,
        val sub: String,
        val at_hash: String,
        val auth_time: Long
    )

    data class RefreshTokenResult(val access_token: String, val token_type: String, val expires_in: Long)
    data class ErrorResponse(val error: String)

    /* Extract the user ID from the id_token and pair it with the refresh token */
    private fun parseUserIdAndRefreshToken(response: HttpResponse<String>): AuthCodeEndpointResult? {
        return try {
            // Convert HTTP response body to the token response
            val tokenResponse = Gson().fromJson(response.body, TokenResponse::class.java)
            // Grab important bit, id_token gives us user ID
            val decoded = String(Decoders.BASE64URL.decode(tokenResponse.id_token.split(".")[1]), Charsets.UTF_8)
            val userId = Gson().fromJson(decoded, IdTokenPayload::class.java).sub
            AuthCodeEndpointResult(userId, tokenResponse.refresh_token)
        } catch (e: Throwable) {
            // If anything fails, say that refresh token parsing failed
            e.printStackTrace()
            null
        }
    }

    data class AuthCodeEndpointResult(val userId: String, val refreshToken: String)

    /* Validate a refresh token with apple and record it in the credentials cache on success */
    fun validateRefreshToken(userId: String, refreshToken: String): Boolean {

        val response = Unirest.post(APPLE_AUTH_URL)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .field("client_id", CLIENT_ID)
            .field("client_secret", AppleJWTClientSecretGenerator.getClientSecret())
            .field("grant_type", "refresh_token")
            .field("refresh_token", refreshToken)
            .asString()

        if (response.status == 200) {
            CredentialsCache.recordValidatedRefreshToken(userId, refreshToken)
            return true
        }
        System.err.println("Got error response: ${response.body}")
        return false
    }
}
