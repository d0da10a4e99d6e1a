package com.dalrodor.wyvern

import io.jsonwebtoken.Jwts
import java.io.File
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Makes the client_secret that Apple's token endpoint expects: an ES256 JWT signed with the .p8
 * key from the developer account.
 *
 * Settings come from the environment: WYVERN_APPLE_TEAM_ID, WYVERN_APPLE_KEY_ID and
 * WYVERN_APPLE_PRIVATE_KEY_FILE (path of the .p8 PEM file). Each throws IllegalStateException
 * when unset.
 */
object AppleJWTClientSecretGenerator {
    private const val AUDIENCE = "https://appleid.apple.com"
    private val LIFETIME_MILLIS = TimeUnit.MINUTES.toMillis(5)

    private fun setting(name: String): String =
        System.getenv(name) ?: throw IllegalStateException("$name environment variable not set")

    fun getClientSecret(): String {
        val pem = File(setting("WYVERN_APPLE_PRIVATE_KEY_FILE")).readText()
            .replace(Regex("-----[A-Z ]+-----|\\s"), "")
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)))
        val now = System.currentTimeMillis()
        return Jwts.builder()
            .header().keyId(setting("WYVERN_APPLE_KEY_ID")).and()
            .issuer(setting("WYVERN_APPLE_TEAM_ID"))
            .issuedAt(Date(now))
            .expiration(Date(now + LIFETIME_MILLIS))
            .audience().add(AUDIENCE).and()
            .subject(AppleAuthUtils.CLIENT_ID)
            .signWith(key, Jwts.SIG.ES256)
            .compact()
    }
}
