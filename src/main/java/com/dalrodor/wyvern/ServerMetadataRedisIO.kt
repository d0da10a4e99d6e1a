package com.dalrodor.wyvern

import com.google.common.annotations.VisibleForTesting
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.redisson.api.RedissonClient

/**
 * Use a builder (see [ServerMetadataRedisIO.Companion.Builder]) to configure the client correctly.
 */
class ServerMetadataRedisIO private constructor() {
    private lateinit var instanceName: String
    private lateinit var region: String
    private lateinit var redis: Redis
    /**
     * The Builder's default is false and build() always overwrites this, so this initial value is
     * never what a built client uses.
     */
    private var expireKeys: Boolean = true

    @VisibleForTesting
    val serverKey: String
        get() {
            return serverInfoKey(region = region, instanceName = instanceName)
        }
    @VisibleForTesting
    val serverPlayersKey: String
        get() {
            return serverPlayersKey(region = region, instanceName = instanceName)
        }

    /**
     * Writes server metadata to Redis[^1]. If successful, a [ServerStatusMessage] will be dispatched
     * via Redis pubsub for the instance associated with this client. This method is non-blocking.
     *
     * [^1]: Errors are non-fatal and will be logged.
     */
    fun writeServerMetadataAsync(metadata: ServerInfo) {
        // The coroutine runs on GlobalScope, so nothing waits for it; shutdown() closes the
        // connection without waiting for pending writes.
        GlobalScope.launch {
            writeServerMetadataAndPublishSync(metadata)
        }
    }

    /**
     * Writes server metadata. If successful, a [ServerStatusMessage] will be dispatched via
     * Redis pubsub for the instance associated with this client. Note that this method will
     * block the current thread potentially indefinitely! Prefer [writeServerMetadataAsync]
     * in almost all cases.
     */
    @Suppress("unused")
    @VisibleForTesting
    fun writeServerMetadataAndPublishSync(metadata: ServerInfo) {
        // The status message goes out only after the write succeeds, so a subscriber that reacts
        // by reading the key sees the new metadata.
        if (writeServerMetadataSync(metadata)) {
            redis.publishServerStatus(
                    ServerStatusMessage(instanceName, region)
            )
        }
    }

    /**
     * Writes server metadata. Does not generate necessary pubsub events. Returns `true`
     * on success, or `false` on failure.
     */
    @VisibleForTesting
    fun writeServerMetadataSync(metadata: ServerInfo): Boolean {
        try {
            val c: RedissonClient? = redis.client

            if (c == null) {
                handleError("No redis connection; unable to write server metadata for $instanceName",
                        RuntimeException())
                return false
            }

            // The set and expire calls are only queued on the batch. Nothing reaches Redis until
            // execute() sends them together.
            val batch = c.createBatch()
            batch.getBucket<ServerInfo>(serverKey).apply {
                setAsync(metadata)
                // This is the client's flag, qualified to keep it apart from the bucket that apply
                // makes the receiver.
                if (this@ServerMetadataRedisIO.expireKeys) {
                    expireAsync(24, TimeUnit.HOURS)
                }
            }
            batch.execute()
        } catch (x: Throwable) {
            // Any Throwable, including a failed batch execute, is logged and reported as false
            // rather than rethrown.
            handleError("Unable to write server metadata for $instanceName: $x", x)
            return false
        }
        return true
    }

    /**
     * Record that the given player joined this server.
     *
     * This method is non-blocking.
     */
    @Suppress("unused")
    fun writePlayerJoined(name: String, email: String, altEmail: String? = null,
                          wiz: Boolean = false) {
        GlobalScope.launch {
            writePlayerJoinedAndPublishSync(name, email, altEmail, wiz)
        }
    }

    /**
     * Record that the given player joined this server.
     *
     * This method will block the current thread indefinitely. Prefer [writePlayerJoined] unless
     * you have a very good reason to block until this operation completes.
     */
    @VisibleForTesting
    fun writePlayerJoinedAndPublishSync(name: String,
                                        email: String,
                                        altEmail: String? = null,
                                        wiz: Boolean = false) {
        if (writePlayerJoinedSync(name, email, altEmail, wiz)) {
            redis.publishPlayerLogin(
                    PlayerLoginMessage(
                            name = name,
                            email = email,
                            altEmail = altEmail,
                            server = instanceName,
                            region = region,
                            action = "JOIN")
            )
        }
    }

    /**
     * Record that the given player joined this server.
     *
     * This method will block the current thread indefinitely. Prefer [writePlayerJoined] unless
     * you have a very good reason to block until this operation completes.
     *
     * Returns `true` on success, or `false` on failure.
     *
     * This method does _not_ dispatch pubsub messages.
     */
    @VisibleForTesting
    fun writePlayerJoinedSync(name: String,
                              email: String,
                              altEmail: String? = null,
                              wiz: Boolean = false): Boolean {
        try {
            // A null client returns false here without logging, unlike writeServerMetadataSync. An
            // exception instead falls through to the final return false.
            return redis.client?.createBatch()?.run {
                getBucket<PlayerInfo>(PlayerLocks.playerInfoKey(name)).apply {
                    setAsync(
                            createPlayerInfoEntry(
                                    playerName = name,
                                    email = email,
                                    altEmail = altEmail,
                                    isWiz = wiz
                            )
                    )

                    if (expireKeys) {
                        expireAsync(24, TimeUnit.HOURS)
                    }
                }

                // The player set uses a shorter TTL (12h) than the player info (24h). Every join
                // or quit resets the set's TTL, so it lapses only after 12h with no changes.
                getSet<String>(serverPlayersKey).apply {
                    addAsync(name)
                    if (expireKeys) {
                        expireAsync(12, TimeUnit.HOURS)
                    }
                }

                execute()
                true
            } ?: false
        } catch (x: Throwable) {
            handleError("Unable to write player-joined: $x", x)
        }

        return false
    }

    /**
     * Sets (or updates) the player's last activity time. A new daemon thread is launched
     * when the method is called.
     */
    fun touchPlayerInfoAsync(name: String, email: String, altEmail: String?,
                             wiz: Boolean) {
        // Without a connection this returns before any thread starts. The client is captured here
        // for the thread to use.
        val c: RedissonClient = redis.client ?: return

        // A daemon thread does not keep the JVM alive, so an update still pending at exit can be
        // lost.
        thread(isDaemon = true) {
            c.getBucket<PlayerInfo>(PlayerLocks.playerInfoKey(name))
                    .apply {
                        // An existing entry keeps all its stored fields and only lastUpdated
                        // changes. A missing one is created with lastLogin set to now.
                        var e: PlayerInfo? = get()
                        if (e == null) {
                            e = createPlayerInfoEntry(playerName = name,
                                    email = email,
                                    altEmail = altEmail,
                                    isWiz = wiz)
                        }
                        e.lastUpdated = System.currentTimeMillis()
                        if (expireKeys) {
                            // Writing with a TTL restarts the 24h expiry on every touch.
                            setAsync(e, 24, TimeUnit.HOURS)
                        } else {
                            setAsync(e)
                        }
                    }
        }
    }

    /**
     * Record that the given player quit this server.
     *
     * This method is non-blocking.
     */
    @Suppress("unused")
    fun writePlayerQuit(name: String, email: String, altEmail: String? = null,
                        wiz: Boolean = false) {
        GlobalScope.launch {
            writePlayerQuitAndPublishSync(name, email, altEmail, wiz)
        }
    }

    fun writePlayerQuitAndPublishSync(name: String,
                                      email: String,
                                      altEmail: String? = null,
                                      wiz: Boolean = false) {
        if (writePlayerQuitSync(name, email, altEmail, wiz)) {
            redis.publishPlayerLogin(
                    PlayerLoginMessage(
                            name = name,
                            email = email,
                            altEmail = altEmail,
                            server = instanceName,
                            region = region,
                            action = "QUIT"
                    )
            )
        }
    }

    /**
     * Record that the given player quit this server.
     *
     * This method will block the current thread indefinitely. Prefer [writePlayerQuit] unless
     * you have a very good reason to block until this operation completes.
     *
     * Returns `true` on success, or `false` on failure.
     *
     * This method does not dispatch pubsub messages.
     */
    @VisibleForTesting
    fun writePlayerQuitSync(name: String,
                            email: String,
                            altEmail: String? = null,
                            wiz: Boolean = false): Boolean {
        try {
            val stored = redis.client?.getBucket<PlayerInfo>(PlayerLocks.playerInfoKey(name))?.get()
            return redis.client?.createBatch()?.run {
                getBucket<PlayerInfo>(PlayerLocks.playerInfoKey(name)).apply {
                    // Quit stores a new entry that keeps the stored lastLogin (now if there is
                    // none) and sets lastLogout to now; any earlier lastUpdated is dropped.
                    setAsync(createPlayerInfoEntry(
                            playerName = name,
                            email = email,
                            altEmail = altEmail,
                            isWiz = wiz
                    ).copy(lastLogin = stored?.lastLogin ?: System.currentTimeMillis()).apply {
                        lastLogout = System.currentTimeMillis()
                    })

                    if (expireKeys) {
                        expireAsync(24, TimeUnit.HOURS)
                    }
                }
                getSet<String>(serverPlayersKey).apply {
                    // Removing a name that is not in the set has no effect, so a quit without a
                    // recorded join still succeeds.
                    removeAsync(name)
                    if (expireKeys) {
                        expireAsync(12, TimeUnit.HOURS)
                    }
                }

                execute()
                true
            } ?: false
        } catch (x: Throwable) {
            handleError("Unable to write player-quit: $x", x)
        }

        return false
    }

    private fun createPlayerInfoEntry(playerName: String, email: String, altEmail: String?,
                                      isWiz: Boolean = false): PlayerInfo {
        return PlayerInfo(
                name = playerName,
                email = email,
                altEmail = altEmail,
                serverName = instanceName,
                region = region,
                lastLogin = System.currentTimeMillis(),
                isWizard = isWiz
        )
    }

    private fun handleError(msg: String, x: Throwable) {
        System.err.println(msg)
        x.printStackTrace()
    }

    /**
     * Shut down the underlying Redis connections associated with this client.
     */
    fun shutdown() {
        redis.close()
    }

    companion object {
        @VisibleForTesting
        fun serverInfoKey(region: String, instanceName: String): String {
            // Example: region "us-east1" and instance "alpha" give "servers:us-east1:alpha".
            return "servers:$region:$instanceName"
        }

        fun serverPlayersKey(region: String, instanceName: String): String {
            // Example: region "us-east1" and instance "alpha" give
            // "server-players:us-east1:alpha", which holds player names.
            return "server-players:$region:$instanceName"
        }

        /**
         * [Builder] assembles instances of [ServerMetadataRedisIO] with the provided configuration.
         *
         * @see ServerMetadataRedisIO
         */
        class Builder {
            var instanceName: String? = null
            /**
             * The region lookup runs every time a Builder is constructed, even if setRegion
             * replaces the value later.
             */
            var region: String = GCPMetadataReader().getRegion()
            var expireKeys: Boolean = false
            var redis: Redis? = null

            fun setRegion(region: String): Builder {
                this.region = region
                return this
            }

            fun setExpireKeys(expire: Boolean): Builder {
                this.expireKeys = expire
                return this
            }

            fun setInstanceName(instanceName: String): Builder {
                this.instanceName = instanceName
                return this
            }

            fun setRedis(redis: Redis): Builder {
                this.redis = redis
                return this
            }

            fun build(): ServerMetadataRedisIO {
                // Only the instance name is required. A missing Redis falls back to a new default
                // Redis() in build().
                if (this.instanceName == null) {
                    throw BuilderException("Must provide instance name")
                }

                return ServerMetadataRedisIO().also {
                    it.region = this.region
                    it.expireKeys = this.expireKeys
                    // The check above guarantees this is non-null.
                    it.instanceName = this.instanceName!!
                    it.redis = this.redis ?: Redis()
                }
            }
        }

        class BuilderException(val msg: String): Exception(msg)
    }
}
