package com.dalrodor.wyvern

import java.io.Serializable

/**
 * What a server publishes about itself in Redis (see [ServerMetadataRedisIO]).
 */
data class ServerInfo(
        val name: String,
        val region: String,
        val address: String?,
        val players: Int = 0,
        val lastUpdated: Long = System.currentTimeMillis()
) : Serializable
