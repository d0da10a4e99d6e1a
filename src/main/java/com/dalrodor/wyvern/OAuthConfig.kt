package com.dalrodor.wyvern

/**
 * OAuth configuration for all supported platforms.
 */
object OAuthConfig {

    /**
     * Google OAuth configuration
     */
    object Google {
        // Platform-specific Client IDs
        const val PC_CLIENT_ID = "YOUR_GOOGLE_PC_CLIENT_ID"
        /**
         * A client ID is accepted only if it is in ALL_VALID_CLIENT_IDS, and it is found by
         * platform only if it is in PLATFORM_TO_CLIENT_ID.
         */
        const val ANDROID_CLIENT_ID = "YOUR_GOOGLE_ANDROID_CLIENT_ID"
        const val IOS_CLIENT_ID = "YOUR_GOOGLE_IOS_CLIENT_ID"
        const val WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID"

        // Service account credentials
        const val SERVICE_ACCOUNT_CLIENT_ID = "YOUR_GOOGLE_SERVICE_ACCOUNT_CLIENT_ID"
        const val SERVICE_ACCOUNT_EMAIL = "YOUR_GOOGLE_SERVICE_ACCOUNT_EMAIL"

        /**
         * All valid Google Client IDs that Wyvern accepts.
         */
        val ALL_VALID_CLIENT_IDS = listOf(
            PC_CLIENT_ID,
            ANDROID_CLIENT_ID,
            IOS_CLIENT_ID,
            WEB_CLIENT_ID,
        )

        /**
         * Maps platform name to the Client ID that platform uses.
         */
        val PLATFORM_TO_CLIENT_ID = mapOf(
            "pc" to PC_CLIENT_ID,
            "desktop" to PC_CLIENT_ID,
            "android" to ANDROID_CLIENT_ID,
            "ios" to IOS_CLIENT_ID,
            "web" to WEB_CLIENT_ID,
            "flutter" to WEB_CLIENT_ID,
            "browser" to WEB_CLIENT_ID,
        )

        /**
         * OAuth scopes for Google Sign-In.
         */
        object Scopes {
            const val EMAIL = "https://www.googleapis.com/auth/userinfo.email"
            const val PROFILE = "https://www.googleapis.com/auth/userinfo.profile"
            const val OPENID = "openid"

            val STANDARD_SCOPES = listOf(EMAIL, PROFILE, OPENID)
        }
    }

    /**
     * Facebook OAuth configuration
     */
    object Facebook {
        const val APP_ID = "YOUR_FACEBOOK_APP_ID"
    }

    /**
     * Steam OAuth configuration
     */
    object Steam {
        const val PARTNER_URL = "https://partner.steam-api.com"
    }

    /**
     * Gets the expected Client ID for a platform.
     * Returns null if the platform is not recognized.
     */
    fun getExpectedClientIdForPlatform(platform: String): String? {
        // Matching ignores case, e.g. "Android" finds ANDROID_CLIENT_ID. Several names share one
        // ID: "flutter" and "browser" both give WEB_CLIENT_ID.
        return Google.PLATFORM_TO_CLIENT_ID[platform.lowercase()]
    }

    /**
     * Gets the Client ID for a platform (convenience alias for getExpectedClientIdForPlatform).
     * Returns null if the platform is not recognized.
     */
    fun getClientIdForPlatform(platform: String): String? {
        // This does the same lookup as getExpectedClientIdForPlatform, so a mapping change affects
        // both.
        return Google.PLATFORM_TO_CLIENT_ID[platform.lowercase()]
    }

    /**
     * Checks if the provided Client ID is one of the valid IDs Wyvern accepts.
     */
    fun isValidClientId(clientId: String): Boolean {
        // The match is exact and case-sensitive. Service account IDs are not in the list, so they
        // are rejected.
        return clientId in Google.ALL_VALID_CLIENT_IDS
    }
}
