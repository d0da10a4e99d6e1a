package com.dalrodor.wyvern

import java.io.Serializable

/**
 * A request to boot a player.
 * @param player the name of the player to boot
 * @param msg an optional message that goes with the request
 * @param alts whether the player's alt accounts are included
 * @param maps whether the player's maps are included
 */
data class BootPlayerRequest(
    val player: String,
    val msg: String?,
    val alts: Boolean = false,
    val maps: Boolean = false
) : Serializable
