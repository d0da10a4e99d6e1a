package com.dalrodor.wyvern

/**
 * Outcome of a [SteamAuthenticator.authenticate] call. Only SUCCESS means the ticket was accepted.
 */
enum class AuthenticationResult {
    SUCCESS,
    TIMEOUT,
    STEAM_UNKNOWN_ERROR,
    STEAM_HTTP_FORBIDDEN,
    STEAM_HTTP_NOT_OK,
    STEAM_HTTP_NO_RESPONSE,
    STEAM_HTTP_MALFORMED_RESPONSE,
    STEAM_INVALID_TICKET,
    STEAM_NO_ID,
    STEAM_USER_VAC_BANNED,
    STEAM_USER_PUBLISHER_BANNED,
    STEAM_ID_MISMATCH,
}
