package com.dalrodor.wyvern

import java.time.Duration
import java.util.concurrent.TimeUnit

import org.redisson.api.RLock
import org.redisson.api.RedissonClient

/**
 * PlayerLocks uses redis locks so that only one server works on a player at a time, and leases
 * maps to a single caller.
 */
class PlayerLocks {

    companion object {
        const val DEFAULT_ACQUIRE_TIMEOUT = 30L // 30 seconds
        const val DEFAULT_UNLOCK_TIMEOUT = 60L // 60 seconds

        private val redis by lazy {
            Redis()
        }

        /**
         * Null when redis gives no client; each method below then takes its own fallback instead
         * of throwing.
         */
        private val client: RedissonClient? by lazy {
            redis.client
        }

        fun playerLockName(player: String): String {
            return  "player-locks:${player}"
        }

        fun playerInfoKey(name: String): String {
            return "players:${name}"
        }

        /** Generate a map lock key for the given map */
        fun mapLockKey(path: String): String =
                "map-locks:$path"
    }
    /**
     * Obtain a lock on a player asynchronously. The caller will generate a callback to the function
     * yielding the status of the success. This method will make no attempt to release the player lock once
     * it is acquired.
     *
     * @param player name of the player
     * @param callback the listener to be called on success / failure.
     * @param waitSeconds the number of seconds to wait (default is 30 seconds)
     * @param timeoutSeconds the number of seconds to have the lock acquired (default is 60 seconds)
     */
    fun lockPlayerAsync(
            player: String,
            callback: PlayerLockListener,
            waitSeconds: Long = DEFAULT_ACQUIRE_TIMEOUT,
            timeoutSeconds: Long = DEFAULT_UNLOCK_TIMEOUT)
    {
        val lock = PlayerLocks.client?.getLock(playerLockName(player))

        if(lock != null) {
            // The lock is held at most timeoutSeconds, then expires by itself even if the holder
            // never unlocks it.
            lock.tryLockAsync(waitSeconds, timeoutSeconds, TimeUnit.SECONDS).whenComplete { res, exception ->
                if(res == true) {
                    callback.onSuccess(player, lock)
                } else {
                    // A timed out wait completes with false and no exception
                    callback.onFailure(player, exception ?: RuntimeException("Timed out waiting for player lock"))
                }
            }
        } else {
            callback.onFailure(player, RuntimeException("No redis connection"))
        }
    }

    /**
     * A Synchronous call to lock player.
     *
     *
     * @param player player name
     * @return true for still locked / false on aquire fail
     */
    fun lockPlayerSync(player: String, waitSeconds: Int): Boolean {
        return try {
            client?.run {
                // Leases the lock for only 2 seconds; with no client the call reports true, and
                // any exception reports false.
                getLock(playerLockName(player)).tryLock(
                        waitSeconds.toLong(),
                        2,
                        TimeUnit.SECONDS)
            } ?: true
        } catch(x: Exception) {
            false
        }
    }

    fun bootAndLockPlayerAsync(params: BootPlayerRequest, callback: PlayerLockListener) {
        val info = getPlayerInfo(params.player)

        // Only a player whose stored info shows a login is booted first; missing info goes
        // straight to locking.
        if(info != null && !info.isLoggedOut()) {
            val ids = ArrayList<Int>()

            // The listener is registered before the boot is published, so a QUIT sent in reply is
            // already listened for.
            ids.add(redis.addPlayerListener { _, msg ->
                if(msg.name == params.player && msg.action == "QUIT") {
                    // ids is filled only after addPlayerListener returns, so a message arriving
                    // earlier finds it empty.
                    if(ids.isEmpty()) {
                        println("PlayerLocks.bootAndLockPlayer: Callback called before id is ready.")
                    } else {
                        redis.removePlayerListener(ids[0])

                        // Once the player has logged out, the listener will stop listening, and
                        // try to lock the player.
                        lockPlayerAsync(params.player, callback)
                    }
                }
            })

            redis.publishBootPlayer(params)
        } else {
            // No need to boot - lock player.
            lockPlayerAsync(params.player, callback)
        }
    }

    /**
     * Get the stored PlayerInfo of a player, or null if it is unavailable.
     */
    fun getPlayerInfo(player: String): PlayerInfo? {
        return try {
            client?.getBucket<PlayerInfo>(playerInfoKey(player))?.get()
        } catch(x: Throwable) {
            x.printStackTrace()
            null
        }
    }

    interface PlayerLockListener {
        fun onSuccess(player: String, lock: RLock)
        fun onFailure(player: String, exception: Throwable)
    }


    /**
     * Removes the lease on a map. Errors are ignored.
     */
    fun terminateLease(mapPath: String) {
        try {
            // Same normalization as leaseMap, so "/cow/planet-x.map" and "cow/planet-x" both reach
            // "map-locks:cow/planet-x".
            val p = mapPath.removePrefix("/").removeSuffix(".map")
            client?.getBucket<String>(mapLockKey(p))?.delete()
        } catch(ignore: Exception) {

        }
    }

    /**
     * Leases a map to the caller, returning true if the lease is held by the caller.
     *
     * @param mapPath path of the map (e.g. "/cow/planet-x")
     * @param caller name of the lease holder
     * @param ttl Time to Live in seconds.
     * @return true if remote locks have been honored.
     */
    fun leaseMap(mapPath: String, caller: String, ttl: Long): Boolean {
        val p = mapPath.removePrefix("/").removeSuffix(".map")
        val bucket = client?.getBucket<String>(mapLockKey(p))

        // Without a redis connection, pretend that the lease succeeded.
        if(bucket != null) {
            val item = bucket.get()

            // A lease held by another caller is refused; the same caller may renew it, which
            // resets the ttl.
            if(item != null && item != caller) {
                return false
            }
            // An unleased map is taken only if no other caller took it since the read.
            if(item == null) return bucket.setIfAbsent(caller, Duration.ofSeconds(ttl))

            bucket.set(caller, ttl, TimeUnit.SECONDS)
        }

        return true
    }
}
