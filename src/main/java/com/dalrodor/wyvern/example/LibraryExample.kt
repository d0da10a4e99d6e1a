package com.dalrodor.wyvern.example

import com.dalrodor.wyvern.PlayerLocks
import com.dalrodor.wyvern.Redis
import com.dalrodor.wyvern.SteamAuthenticator
import com.dalrodor.wyvern.XpBoosts
import com.dalrodor.wyvern.accounts.NewCharacter
import com.dalrodor.wyvern.accounts.WyvernAccountCRUD
import kotlin.system.exitProcess

/**
 * A short tour of the library for server authors: create and list a character, lock the player,
 * grant an XP boost and check a Steam ticket.
 *
 * Settings come from the environment: MYSQL_HOST, MYSQL_PORT, MYSQL_DATABASE, MYSQL_USER,
 * MYSQL_PASSWORD, REDIS_HOST, REDIS_PORT and WYVERN_STEAM_PUBLISHER_API_KEY
 * (WYVERN_STEAM_API_URL points the Steam check at another host).
 *
 * Usage: LibraryExample <email> <character name> <steam ticket> <steam id>
 */
fun main(args: Array<String>) {
    val (email, name, ticket, steamId) = args

    val accounts = WyvernAccountCRUD()
    val error = accounts.createCharacter(NewCharacter().apply {
        this.name = name; this.email = email; race = "human"; image = "human_m"; sex = "M"
    })
    println("create $name: ${error ?: "ok"}")
    for (c in accounts.getCharacters(email)) {
        println("  ${c.name}: level ${c.level} ${c.race}")
    }

    val redis = Redis()
    println("locked $name: ${PlayerLocks().lockPlayerSync(name, 5)}")
    val boosts = XpBoosts.Companion.Builder().setInstanceName("example").setRedis(redis).build()
    println("boost: ${boosts.recordXpBoost(name, 2)}")

    println("steam ticket for $steamId: ${SteamAuthenticator().authenticate(ticket, steamId)}")

    redis.close()
    // PlayerLocks keeps its own Redis connection open, so leave explicitly.
    exitProcess(0)
}
