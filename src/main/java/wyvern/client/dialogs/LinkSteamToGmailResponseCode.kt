/*
 * Maps a numeric reply code to its constant by position; codes outside 0..7 give null.
 */
package wyvern.client.dialogs

enum class LinkSteamToGmailResponseCode {
    SUCCESS,
    MALFORMED_REQUEST,
    SERVICE_ERROR,
    STEAM_AUTH_ERROR,
    GOOGLE_AUTH_ERROR,
    STEAM_ALREADY_LINKED_OTHER,
    STEAM_ALREADY_LINKED_SAME,
    GMAIL_ALREADY_LINKED_OTHER;

    companion object {
        fun fromInt(code: Int): LinkSteamToGmailResponseCode? = values().getOrNull(code)
    }
}
