package com.dalrodor.wyvern

import java.io.Serializable

/**
 * Messaging class describing a player login action
 */
data class PlayerLoginMessage(
        val name: String,
        val email: String,
        val altEmail: String?,
        val server: String,
        val region: String,
        val action: String // e.g. QUIT
): Serializable
