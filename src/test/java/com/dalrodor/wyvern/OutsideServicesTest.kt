/*
 * Integration tests that call the Steam, Apple, storage and metadata clients against the services
 * named by environment settings. Where a test needs data, it first tells those services what to
 * hold through tellStandIn. Ids are built from freshName or the clock. The Apple test checks the
 * client secret's JWT fields, then runs a code exchange, a refresh-token check with its cache
 * write, and a check of a revoked token.
 */
package com.dalrodor.wyvern

import com.dalrodor.wyvern.TestSupport.eventually
import com.dalrodor.wyvern.TestSupport.freshName
import com.dalrodor.wyvern.TestSupport.tellStandIn
import com.google.gson.JsonParser
import kong.unirest.Unirest
import java.util.Base64
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** Steam tickets, Apple sign-in, GCS writes and GCP metadata against the loopback stand-ins. */
class OutsideServicesTest {
    private val steamUrl = System.getenv("WYVERN_STEAM_API_URL")
    /**
     * The token URL minus its /auth/token tail gives the base used for registering codes and for
     * /auth/revoke.
     */
    private val appleUrl = System.getenv("WYVERN_APPLE_AUTH_URL").removeSuffix("/auth/token")

    @Test
    fun steamTickets() {
        val steam = SteamAuthenticator()
        // A 17-digit id: nanoTime 123456789012 gives 456789012, plus 1000000000 is 1456789012, so
        // the id is 76561191456789012.
        val id = "7656119" + (1000000000L + System.nanoTime() % 1000000000L)
        val ticket = "14000000" + freshName()
        // Registers three tickets for the same id: a plain one, one flagged VAC-banned and one
        // flagged publisher-banned.
        tellStandIn(steamUrl, "tickets", """{"ticket":"$ticket","steamid":"$id"}""")
        tellStandIn(steamUrl, "tickets", """{"ticket":"$ticket-vac","steamid":"$id","vacbanned":true}""")
        tellStandIn(steamUrl, "tickets", """{"ticket":"$ticket-pub","steamid":"$id","publisherbanned":true}""")

        assertEquals(id, steam.getSteamId("$id@steam.id"))
        assertEquals(AuthenticationResult.SUCCESS, steam.authenticate(ticket, id))
        assertEquals(AuthenticationResult.STEAM_ID_MISMATCH, steam.authenticate(ticket, "76561190000000001"))
        assertEquals(AuthenticationResult.STEAM_INVALID_TICKET, steam.authenticate("$ticket-unknown", id))
        assertEquals(AuthenticationResult.STEAM_USER_VAC_BANNED, steam.authenticate("$ticket-vac", id))
        assertEquals(AuthenticationResult.STEAM_USER_PUBLISHER_BANNED, steam.authenticate("$ticket-pub", id))
    }

    @Test
    fun appleClientSecretCodeExchangeAndRefresh() {
        val secret = AppleJWTClientSecretGenerator.getClientSecret().split(".")
        val header = JsonParser.parseString(String(Base64.getUrlDecoder().decode(secret[0]))).asJsonObject
        val claims = JsonParser.parseString(String(Base64.getUrlDecoder().decode(secret[1]))).asJsonObject
        assertEquals("ES256", header["alg"].asString)
        assertEquals(System.getenv("WYVERN_APPLE_KEY_ID"), header["kid"].asString)
        assertEquals(System.getenv("WYVERN_APPLE_TEAM_ID"), claims["iss"].asString)
        assertEquals(AppleAuthUtils.CLIENT_ID, claims["sub"].asString)
        assertEquals("https://appleid.apple.com", claims["aud"].asString)
        // The generator sets expiry five minutes after issue, so exp must exceed iat.
        assertTrue(claims["exp"].asLong > claims["iat"].asLong)

        // '?' runs make the id_token payload carry base64url-only characters.
        val userId = "000123.${freshName()}??????.0456"
        val code = "c" + freshName()
        // Tells the Apple service at appleUrl that this code belongs to userId.
        tellStandIn(appleUrl, "codes", """{"code":"$code","sub":"$userId","email":"$userId@privaterelay.test"}""")
        val apple = AppleAuthUtils()
        // Exchanging the code yields the refresh token; the !! fails the test if the exchange
        // returned null.
        val exchanged = apple.fetchRefreshToken(code)!!
        assertEquals(userId, exchanged.userId)
        assertNull(apple.fetchRefreshToken(code))               // a code is good once

        assertFalse(CredentialsCache.wasValidatedWithinPastDay(userId))
        assertTrue(apple.validateRefreshToken(userId, exchanged.refreshToken))
        // The cache entry may land after validateRefreshToken returns, hence the eventually wait.
        assertTrue(eventually { CredentialsCache.wasValidatedWithinPastDay(userId) })
        assertEquals(exchanged.refreshToken, CredentialsCache.getCachedRefreshToken(userId))

        val other = "000999.${freshName()}.0001"
        Unirest.post("$appleUrl/auth/revoke").field("token", exchanged.refreshToken).asEmpty()
        // The token was revoked above, so checking it for a different user id must fail.
        assertFalse(apple.validateRefreshToken(other, exchanged.refreshToken))  // revoked token
        // Gives any late cache write time to appear, so the two checks below would catch a wrongly
        // cached entry.
        Thread.sleep(300)
        assertNull(CredentialsCache.getCachedRefreshToken(other))
        assertFalse(CredentialsCache.wasValidatedWithinPastDay(other))
    }

    @Test
    fun gcsWrite() {
        val writer = GCSWriter()
        // The stamp has the shape dddd.dd.dd-dd:dd:dd, digits only apart from the separators.
        assertTrue(Regex("""\d{4}\.\d{2}\.\d{2}-\d{2}:\d{2}:\d{2}""").matches(writer.createVersionStamp()))
        val name = "reports/${freshName()}-${writer.createVersionStamp()}.txt"
        val text = "scores for today: ann 10, bob 30\n".repeat(50)
        writer.writeToGCS("wyvern-test", name, text)
        val base = System.getenv("WYVERN_GCS_HOST")
        // routeParam URL-encodes the name, so the slash in reports/... travels as %2F inside one
        // path segment, as the storage JSON API names objects.
        val stored = Unirest.get("$base/storage/v1/b/wyvern-test/o/{name}").routeParam("name", name)
            .queryString("alt", "media").asString()
        assertEquals(200, stored.status)
        assertEquals(text, stored.body)
    }

    @Test
    fun gcpMetadata() {
        val reader = GCPMetadataReader()
        assertTrue(reader.runningOnGoogleCloud())
        assertEquals("wyvern-local.c.wyvern-local.internal", reader.getHostname())
        assertEquals("127.0.0.1", reader.getExternalIp())
        assertEquals("us-central1-b", reader.getZone())
        // The region is the zone without its final dash part: us-central1-b gives us-central1.
        assertEquals("us-central1", reader.getRegion())
    }

    @Test
    fun secretsAndOAuthConfig() {
        assertEquals(System.getenv("WYVERN_STEAM_PUBLISHER_API_KEY"), SecretConfig.Steam.PUBLISHER_API_KEY)
        // In this environment exactly these two secrets are expected to be unset, listed in this
        // order.
        assertEquals(listOf("WYVERN_FACEBOOK_APP_SECRET", "WYVERN_TWITTER_CONSUMER_SECRET"),
            SecretConfig.validateSecretsAvailable())
        assertThrows(IllegalStateException::class.java) { SecretConfig.Facebook.APP_SECRET }
        assertEquals("fallback", SecretConfig.getSecretWithFallback("WYVERN_NOT_SET_ANYWHERE", "fallback"))

        assertEquals(OAuthConfig.Google.ANDROID_CLIENT_ID, OAuthConfig.getExpectedClientIdForPlatform("Android"))
        assertEquals(OAuthConfig.Google.WEB_CLIENT_ID, OAuthConfig.getClientIdForPlatform("flutter"))
        assertNull(OAuthConfig.getExpectedClientIdForPlatform("amiga"))
        assertTrue(OAuthConfig.isValidClientId(OAuthConfig.Google.IOS_CLIENT_ID))
        // The service account's client id is not accepted as a sign-in client id.
        assertFalse(OAuthConfig.isValidClientId(OAuthConfig.Google.SERVICE_ACCOUNT_CLIENT_ID))
    }
}
