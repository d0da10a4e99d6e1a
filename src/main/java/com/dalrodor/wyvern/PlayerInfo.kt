package com.dalrodor.wyvern

import java.io.Serializable

/**
 * PlayerInfo is a simple data class that holds helpful information about a player. This data is
 * stored in redis for the player.
 *
 * Use the extension function to check for logged in / logged out
 */
data class PlayerInfo (
        val name: String,
        val email: String,
        val altEmail: String?,
        val serverName: String,
        val region: String = "us-central1-b",
        val lastLogin: Long? = null,
        var lastLogout: Long? = null,
        val isWizard: Boolean = false,
        var lastUpdated: Long = 0L
) : Serializable {

}

/**
 * Extension functions to the PlayerInfo class. A player counts as logged in while the last login
 * is later than the last logout.
 */
fun PlayerInfo.isLoggedIn() = (lastLogin ?: Long.MIN_VALUE) > (lastLogout ?: 0L)
/**
 * Also logged out when lastLogin is null, because Long.MIN_VALUE never exceeds any logout time;
 * with no logout, a login counts only if after 0.
 */
fun PlayerInfo.isLoggedOut() = !isLoggedIn()
