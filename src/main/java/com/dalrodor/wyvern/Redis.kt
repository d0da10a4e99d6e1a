package com.dalrodor.wyvern

import org.redisson.Redisson
import org.redisson.api.RedissonClient
import org.redisson.api.listener.MessageListener
import org.redisson.codec.SerializationCodec
import org.redisson.config.Config

/**
 * Redis connection manager and messaging system
 */
class Redis(
    val host: String = System.getenv("REDIS_HOST") ?: "wyvern-redis",
    val port: String = System.getenv("REDIS_PORT") ?: "6379"
) : AutoCloseable {
    companion object {
        const val DEFAULT_HOST = "wyvern-redis"
        const val PLAYERS_TOPIC = "player-logins"
        const val SERVERS_TOPIC = "server-status"
        const val BOOT_PLAYER_TOPIC = "boot-player"
        const val REVENUECAT_TOPIC = "revenuecat"
    }

    private val connectionUrl = "redis://$host:$port"
    private val config: Config = Config()
    @JvmField
    val client: RedissonClient?

    init {
        // Configure connection pooling and timeouts
        config.useSingleServer()
            .setAddress(connectionUrl)
            .setConnectionPoolSize(32)
            .setConnectionMinimumIdleSize(8)  // Keep idle connections ready
            .setConnectTimeout(5000)  // 5 second connection timeout
            .setTimeout(3000)  // 3 second command timeout
            .setPingConnectionInterval(30000)  // Ping every 30 seconds to keep connections alive

        val codec = SerializationCodec()
        config.codec = codec

        println("Using codec: ${codec::class.java.name} for better Kotlin data class serialization")

        client = try {
            Redisson.create(config).also {
                println("Using redis connection: $connectionUrl")
            }
        } catch (e: Exception) {
            null
        }
    }

    override fun close() {
        try {
            client?.shutdown()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Clear all listeners from Redis topics
     */
    fun clearAllListeners() {
        try {
            client?.getTopic(PLAYERS_TOPIC)?.removeAllListeners()
            client?.getTopic(SERVERS_TOPIC)?.removeAllListeners()
            client?.getTopic(BOOT_PLAYER_TOPIC)?.removeAllListeners()
            client?.getTopic(REVENUECAT_TOPIC)?.removeAllListeners()
        } catch (t: Throwable) {
            println("Warning: Error clearing Redis listeners: ${t.message}")
        }
    }

    /**
     * Listen for player login messages
     * @param callback The message listener callback
     * @return The listener ID that can be used to remove the listener
     */
    fun addPlayerListener(callback: MessageListener<PlayerLoginMessage>): Int {
        return client?.getTopic(PLAYERS_TOPIC)?.addListener(PlayerLoginMessage::class.java, callback) ?: -1
    }

    /**
     * Remove a player message listener
     * @param id The listener ID to remove
     */
    fun removePlayerListener(id: Int) {
        client?.getTopic(PLAYERS_TOPIC)?.removeListener(id)
    }

    /**
     * Publish player login message to all subscribers
     * @param message The player login message
     */
    fun publishPlayerLogin(message: PlayerLoginMessage) {
        client?.getTopic(PLAYERS_TOPIC)?.publish(message)
    }

    /**
     * Listen for server status updates
     * @param callback The message listener callback
     * @return The listener ID that can be used to remove the listener
     */
    fun addServerListener(callback: MessageListener<ServerStatusMessage>): Int {
        return client?.getTopic(SERVERS_TOPIC)?.addListener(ServerStatusMessage::class.java, callback) ?: -1
    }

    /**
     * Remove a server status listener
     * @param id The listener ID to remove
     */
    fun removeServerListener(id: Int) {
        client?.getTopic(SERVERS_TOPIC)?.removeListener(id)
    }

    /**
     * Publish server status update to all subscribers
     * @param status The server status message
     */
    fun publishServerStatus(status: ServerStatusMessage) {
        client?.getTopic(SERVERS_TOPIC)?.publish(status)
    }

    /**
     * Listen for boot player requests
     * @param callback The message listener callback
     * @return The listener ID that can be used to remove the listener
     */
    fun addBootPlayerListener(callback: MessageListener<BootPlayerRequest>): Int {
        return client?.getTopic(BOOT_PLAYER_TOPIC)?.addListener(BootPlayerRequest::class.java, callback) ?: -1
    }

    /**
     * Remove a boot player listener
     * @param id The listener ID to remove
     */
    fun removeBootPlayerListener(id: Int) {
        client?.getTopic(BOOT_PLAYER_TOPIC)?.removeListener(id)
    }

    /**
     * Publish boot player request to all subscribers
     * @param message The boot player request message
     */
    fun publishBootPlayer(message: BootPlayerRequest) {
        client?.getTopic(BOOT_PLAYER_TOPIC)?.publish(message)
    }

    /**
     * Listen for RevenueCat messages
     * @param callback The message listener callback
     * @return The listener ID that can be used to remove the listener
     */
    fun addRevenuecatListener(callback: MessageListener<RevenuecatPubsub>): Int {
        return client?.getTopic(REVENUECAT_TOPIC)?.addListener(RevenuecatPubsub::class.java, callback) ?: -1
    }

    /**
     * Remove a RevenueCat listener
     * @param id The listener ID to remove
     */
    fun removeRevenuecatListener(id: Int) {
        client?.getTopic(REVENUECAT_TOPIC)?.removeListener(id)
    }

    /**
     * Publish RevenueCat message to all subscribers
     * @param message The RevenueCat pubsub message
     */
    fun publishRevenuecat(message: RevenuecatPubsub) {
        client?.getTopic(REVENUECAT_TOPIC)?.publish(message)
    }
}
