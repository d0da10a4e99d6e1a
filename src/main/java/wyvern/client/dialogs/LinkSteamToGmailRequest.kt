/*
 * Request body pairing a Steam ID and a Gmail address with their credentials.
 */
package wyvern.client.dialogs

data class LinkSteamToGmailRequest(
        val steamId: String,
        val steamCredentials: Credentials,
        val email: String,
        val googleCredentials: Credentials
        ) {

}
