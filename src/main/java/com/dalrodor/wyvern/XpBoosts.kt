package com.dalrodor.wyvern

import com.google.common.annotations.VisibleForTesting
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.redisson.api.RLock

/**
 * Tracks all active XP boosts on this server.
 * Can also approximately count all XP boosts currently active on any server without having
 * to consult remote machines, by using a shared Redis repository.
 */
class XpBoosts private constructor() {
    // All of these are initialized in the builder
    private lateinit var redis: Redis
    private lateinit var region: String
    private lateinit var instanceName: String

    /**
     * @return all known XP boosts, including ones on other servers / across tabs
     */
    fun getAllXpBoosts(): Set<XpBoost> {
        val result = mutableSetOf<XpBoost>()
        // Without a Redis client this returns an empty set instead of failing.
        val rc = redis.client ?: return result
        try {
            // Keys are scanned in batches of 100 and collected into a list before any value is
            // read.
            val allKeys = rc.keys.getKeysByPattern("$KEY_PREFIX*", KEY_BATCH_SIZE).toList()
            // Any value of this property turns on verbose logging.
            if (System.getProperty("wyvern.debug.redis") != null) {
                println("Found ${allKeys.size} XpBoost keys in Redis: $allKeys")
            }
            // Each key has its own try, so one unreadable or unparsable value is logged and
            // skipped without dropping the rest.
            allKeys.forEach { key ->
                try {
                    val bucket = rc.getBucket<String>(key)
                    val stringValue = bucket.get()
                    if (System.getProperty("wyvern.debug.redis") != null) {
                        println("Read value from key $key: $stringValue")
                    }
                    if (stringValue != null) {
                        try {
                            val boost = XpBoost.fromRedisString(stringValue)
                            if (System.getProperty("wyvern.debug.redis") != null) {
                                println("Successfully parsed XpBoost from $key: $boost")
                            }
                            result.add(boost)
                        } catch (e: Exception) {
                            println("Error parsing XpBoost from string '$stringValue': ${e.message}")
                            e.printStackTrace()
                        }
                    } else {
                        println("Warning: Null XpBoost string read from Redis key: $key")
                    }
                } catch (y: Exception) {
                    println("Error reading XpBoost from Redis key $key: ${y.message}")
                    y.printStackTrace()
                }
            }
        } catch (x: Exception) {
            println("Error reading XpBoosts from Redis: ${x.message}")
            x.printStackTrace()
        }
        return result
    }

    /**
     * Store the XP boost into Redis so other servers/tabs can know about it too.
     * The value is serialized to a string before storing.
     */
    fun recordXpBoost(who: String, crowns: Int): XpBoost {
        val xpBoost = create(who, crowns)
        // Without a Redis client the boost is returned but never stored, so other servers won't
        // see it.
        val rc = redis.client ?: return xpBoost

        try {
            // Always write if we have a Redis client
            println("Writing XpBoost ${xpBoost.guid} to Redis with key ${keyForGuid(xpBoost.guid)}")
            val bucket = rc.getBucket<String>(keyForGuid(xpBoost.guid))
            val stringValue = xpBoost.toRedisString()
            if (System.getProperty("wyvern.debug.redis") != null) {
                println("Setting Redis key ${keyForGuid(xpBoost.guid)} to value: $stringValue")
            }
            
            // Ensure we clear any existing key first
            bucket.delete()
            
            // Now set the new value
            bucket.set(stringValue)
            // The TTL matches the 8 hours that create adds to the expiry time, so the key
            // disappears when the boost expires.
            bucket.expire(DEFAULT_DURATION_MIN, TimeUnit.MINUTES)
            
            // Verify the value was set correctly
            if (System.getProperty("wyvern.debug.redis") != null) {
                try {
                    val readBackStr = bucket.get()
                    if (readBackStr != null) {
                        val readBack = XpBoost.fromRedisString(readBackStr)
                        println("Successfully read back XpBoost from Redis: $readBack")
                    } else {
                        println("Warning: Read back null XpBoost from Redis for key ${keyForGuid(xpBoost.guid)}")
                    }
                } catch (e: Exception) {
                    println("Failed to read back XpBoost from Redis: ${e.message}")
                    e.printStackTrace()
                }
            }
        } catch (x: Throwable) {
            handleError("Unable to write XP boost for $xpBoost", x)
            x.printStackTrace()
        }
        return xpBoost
    }

    /**
     * @param boost the boost to lock
     * @return an RLock on the given boost so only one server claims it, or null if the lock could not be acquired
     */
    fun lock(boost: XpBoost) = lockById(boost.guid)

    @VisibleForTesting
    fun lockById(guid: String): RLock? {
        val key = keyForGuid(guid)
        val rc = redis.client ?: return null
        // The lock name is "lock-" plus the data key, so lock keys never match the "xp-boosts:*"
        // pattern scanned in getAllXpBoosts.
        val lock = rc.getLock("lock-$key")
        // Waits up to one minute to acquire and holds the lease for one minute, after which Redis
        // releases the lock on its own; a holder needing longer must renew or redo the claim.
        return if (lock.tryLock(1, 1, TimeUnit.MINUTES)) lock else null
    }

    /**
     * The guid has the form who-crowns-millis, for example "p1-3-1700000000000"; two boosts with
     * the same who and crowns in the same millisecond share one key, and the later write replaces
     * the earlier.
     */
    private fun create(who: String, crowns: Int): XpBoost {
        val nowMillis = System.currentTimeMillis()
        return XpBoost(
            "$who-$crowns-$nowMillis",
            nowMillis,
            nowMillis + DEFAULT_DURATION_MILLIS,
            crowns,
            Scope.SingleServer,
            who,
            ourClaimTag,
            nowMillis,
            ourClaimTag,
        )
    }

    /**
     * @return A copy of the boost with Redis claim fields set to a unique value
     */
    fun updateClaimFields(old: XpBoost): XpBoost {
        // Keeps the identity, timing and origin fields and replaces only the claim tag and claim
        // time with this server's values.
        return XpBoost(
            old.guid,
            old.recorded,
            old.expires,
            old.crowns,
            old.scope,
            old.who,
            ourClaimTag,
            System.currentTimeMillis(),
            old.originatingServer,
        )
    }

    /**
     * Asynchronously deletes the given boosts from Redis, without acquiring any locks.
     * @param deletions the boosts to delete
     */
    fun performDeletions(deletions: Set<XpBoost>) {
        try {
            val rc = redis.client ?: return
            val batch = rc.createBatch()
            // Only failures raised while queuing reach the catch; the batch result is not awaited.
            batch.keys.deleteAsync(*deletions.map { keyForGuid(it.guid) }.toTypedArray())
            batch.executeAsync()
        } catch (x: Exception) {
            x.printStackTrace()
        }
    }

    /**
     * @return a string that uniquely identifies this server in XpBoost claim checks
     */
    val ourClaimTag: String get() = "$instanceName/$region"

    /**
     * The scope of the XP boost.  Controls where it exists/is recognized.
     */
    enum class Scope {
        /** Only exists in this server session/instance */
        Session,

        /** Exists on a GCP instance, and shared across all backend servers on that instance */
        SingleServer,

        /** Exists on all servers.  Currently not implemented */
        @Suppress("Unused")
        Global,
    }

    companion object {
        private val DEFAULT_DURATION: Duration = Duration.ofHours(8)
        /**
         * 8 hours gives 480 minutes for the Redis TTL and 28,800,000 ms for the boost's expiry
         * time.
         */
        val DEFAULT_DURATION_MIN = DEFAULT_DURATION.toMinutes()
        val DEFAULT_DURATION_MILLIS = DEFAULT_DURATION.toMillis()
        val DEFAULT_CLAIM_POLL_INTERVAL_MS = Duration.ofMinutes(5).toMillis()

        const val KEY_PREFIX = "xp-boosts:"
        private const val KEY_BATCH_SIZE = 100
        /**
         * 5 minutes × 1.5 = 450,000 ms, so one late poll still falls inside the grace period.
         */
        val CLAIM_GRACE_PERIOD_MS = ((DEFAULT_CLAIM_POLL_INTERVAL_MS) * 1.5).toLong()

        fun keyForGuid(guid: String) : String {
            return "$KEY_PREFIX$guid"
        }

        class BuilderException(val msg: String) : Exception(msg)

        /**
         * Builds instances of XpBoosts
         */
        class Builder {
            /**
             * The region comes from GCP metadata when the Builder is created, even if setRegion
             * later replaces it.
             */
            var region: String = GCPMetadataReader().getRegion()
            var instanceName: String? = null
            var redis: Redis? = null

            fun setRegion(region: String): Builder {
                this.region = region
                return this
            }

            fun setInstanceName(instanceName: String): Builder {
                this.instanceName = instanceName
                return this
            }
            fun setRedis(redis: Redis) : Builder {
                this.redis = redis
                return this
            }

            fun build(): XpBoosts {
                // Only the instance name is required; region and Redis have defaults.
                instanceName ?: throw BuilderException("Must provide instance name")
                val boosts = XpBoosts()
                boosts.region = region
                // The check above guarantees this is non-null.
                boosts.instanceName = instanceName!!
                boosts.redis = redis ?: Redis()
                return boosts
            }
        }
    }

    /**
     * Stub implementation of logging.. errors should not be swallowed.
     */
    private fun handleError(msg: String, x: Throwable) {
        System.err.println(msg)
        x.printStackTrace()
    }
}
