/*
 * Immutable pair of a Google account email and its ID token.
 */
package wyvern.client.oauth

data class GoogleCredentials(
        val email : String,
        val idToken : String
)
