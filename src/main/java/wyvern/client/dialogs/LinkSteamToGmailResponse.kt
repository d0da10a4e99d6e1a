/*
 * Linking-service reply decoded by Gson, from which the dialog reads only statusCode.
 */
package wyvern.client.dialogs

data class LinkSteamToGmailResponse(
        val errorMessage: String,
        val statusCode: Int
)
