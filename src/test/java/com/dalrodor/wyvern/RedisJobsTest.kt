/*
 * Integration tests against the Redis at REDIS_HOST and REDIS_PORT. The PER_CLASS lifecycle lets
 * one instance share a single connection across the tests and close it in a non-static AfterAll
 * method. Asynchronous effects are awaited with eventually or a timed queue poll. Messages that
 * must not arrive are checked with a short poll that has to return null.
 */
package com.dalrodor.wyvern

import com.dalrodor.wyvern.TestSupport.eventually
import com.dalrodor.wyvern.TestSupport.freshName
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.redisson.api.RLock

/** XP boosts, player locks and map leases, presence and pub/sub against Redis. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RedisJobsTest {
    private val redis = Redis(System.getenv("REDIS_HOST"), System.getenv("REDIS_PORT"))
    private val rc = redis.client!!

    @AfterAll
    fun close() = redis.close()

    @Test
    fun xpBoosts() {
        assertThrows<XpBoosts.Companion.BuilderException> { XpBoosts.Companion.Builder().setRedis(redis).build() }
        val boosts = XpBoosts.Companion.Builder().setInstanceName("alpha").setRegion("test").setRedis(redis).build()
        val who = freshName()
        val boost = boosts.recordXpBoost(who, 3)
        // The claimer is the instance name and the region joined with a slash.
        assertEquals("alpha/test", boost.claimer)
        assertEquals(XpBoosts.DEFAULT_DURATION_MILLIS, boost.expires - boost.recorded)
        assertTrue(boost in boosts.getAllXpBoosts())
        val ttl = rc.getBucket<String>(XpBoosts.keyForGuid(boost.guid)).remainTimeToLive()
        // remainTimeToLive is negative when a key has no expiry or is missing, so a value from 1
        // up to the default duration in milliseconds proves that a live TTL was set.
        assertTrue(ttl in 1..TimeUnit.MINUTES.toMillis(XpBoosts.DEFAULT_DURATION_MIN))

        // lock returns a Redisson lock held by this thread; the lock is released before
        // updateClaimFields, which must keep the guid.
        val lock = boosts.lock(boost)!!
        assertTrue(lock.isHeldByCurrentThread)
        lock.unlock()
        assertEquals(boost.guid, boosts.updateClaimFields(boost).guid)

        boosts.performDeletions(setOf(boost))
        // The deletion may show only later, so the test waits with eventually.
        assertTrue(eventually { boosts.getAllXpBoosts().none { it.who == who } })
    }

    @Test
    fun playerLocksAndMapLeases() {
        val locks = PlayerLocks()
        val player = freshName()
        val held = CompletableFuture<RLock>()
        locks.lockPlayerAsync(player, listener(held), 1, 30)
        // The lock is handed over through the listener; get waits up to 10 seconds and throws if
        // onFailure was called.
        val lock = held.get(10, TimeUnit.SECONDS)
        // Another server (thread) cannot take the player while the lock is held.
        assertFalse(CompletableFuture.supplyAsync { locks.lockPlayerSync(player, 0) }.get())
        lock.unlock()
        // Redisson locks belong to a thread, so the check runs on a pool thread; after unlock,
        // that thread can take the player.
        assertTrue(CompletableFuture.supplyAsync { locks.lockPlayerSync(player, 1) }.get())

        val map = "/${freshName()}/planet.map"
        assertTrue(locks.leaseMap(map, "server-a", 30))
        // server-b asks for the same path without .map and is refused, so both names count as one
        // lease while server-a holds it.
        assertFalse(locks.leaseMap(map.removeSuffix(".map"), "server-b", 30))
        assertTrue(locks.leaseMap(map, "server-a", 30))
        locks.terminateLease(map)
        assertTrue(locks.leaseMap(map, "server-b", 30))
        // Two servers asking at once for the same unleased map: only one of them gets it.
        repeat(20) {
            val raced = freshName()
            // The barrier releases both tasks together, so their two leaseMap calls overlap.
            val gate = CyclicBarrier(2)
            val asks = listOf("server-a", "server-b").map { CompletableFuture.supplyAsync { gate.await(); locks.leaseMap(raced, it, 30) } }
            assertEquals(1, asks.count { it.get() })
        }
        assertNull(locks.getPlayerInfo(freshName()))
    }

    @Test
    fun presenceAndPubSub() {
        assertThrows<ServerMetadataRedisIO.Companion.BuilderException> { ServerMetadataRedisIO.Companion.Builder().build() }
        val io = ServerMetadataRedisIO.Companion.Builder().setInstanceName("beta").setRegion("test")
            .setExpireKeys(true).setRedis(redis).build()
        val logins = LinkedBlockingQueue<PlayerLoginMessage>()
        val statuses = LinkedBlockingQueue<ServerStatusMessage>()
        val loginId = redis.addPlayerListener { _, m -> logins.add(m) }
        val statusId = redis.addServerListener { _, m -> statuses.add(m) }

        val info = ServerInfo("beta", "test", "127.0.0.1:7000", 1)
        io.writeServerMetadataAndPublishSync(info)
        assertEquals(info, rc.getBucket<ServerInfo>(io.serverKey).get())
        assertTrue(rc.getBucket<ServerInfo>(io.serverKey).remainTimeToLive() > 0)
        assertEquals(ServerStatusMessage("beta", "test"), statuses.poll(5, TimeUnit.SECONDS))

        val name = freshName()
        // Joining marks the player logged in, as a wizard, on server beta, and adds the name to
        // the server's player set.
        io.writePlayerJoinedAndPublishSync(name, "$name@example.test", wiz = true)
        val joined = PlayerLocks().getPlayerInfo(name)!!
        assertTrue(joined.isLoggedIn() && joined.isWizard && joined.serverName == "beta")
        assertTrue(name in rc.getSet<String>(io.serverPlayersKey))
        assertEquals("JOIN", logins.poll(5, TimeUnit.SECONDS)!!.action)

        io.writePlayerQuitAndPublishSync(name, "$name@example.test")
        // Quitting marks the record logged out but keeps the lastLogin set at join.
        PlayerLocks().getPlayerInfo(name)!!.let { assertTrue(it.isLoggedOut()); assertEquals(joined.lastLogin, it.lastLogin) }
        assertFalse(name in rc.getSet<String>(io.serverPlayersKey))
        assertEquals(PlayerLoginMessage(name, "$name@example.test", null, "beta", "test", "QUIT"),
            logins.poll(5, TimeUnit.SECONDS))

        redis.removePlayerListener(loginId)
        redis.removeServerListener(statusId)
        redis.publishServerStatus(ServerStatusMessage("beta", "test"))
        assertNull(statuses.poll(500, TimeUnit.MILLISECONDS))
        val revenue = LinkedBlockingQueue<RevenuecatPubsub>()
        redis.addRevenuecatListener { _, m -> revenue.add(m) }
        redis.publishRevenuecat(RevenuecatPubsub(name, "tx-1"))
        assertEquals(RevenuecatPubsub(name, "tx-1"), revenue.poll(5, TimeUnit.SECONDS))
        // clearAllListeners also drops the revenue listener, whose id was never kept.
        redis.clearAllListeners()
        redis.publishRevenuecat(RevenuecatPubsub(name, "tx-2"))
        assertNull(revenue.poll(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun bootLoggedInPlayerThenLock() {
        val io = ServerMetadataRedisIO.Companion.Builder().setInstanceName("gamma").setRegion("test").setRedis(redis).build()
        val name = freshName()
        // The join is recorded without publishing; the boot listener below is what records the
        // quit.
        io.writePlayerJoinedSync(name, "$name@example.test")
        // The server holding the player answers a boot request by recording the quit.
        val bootId = redis.addBootPlayerListener { _, req ->
            if (req.player == name) io.writePlayerQuitAndPublishSync(name, "$name@example.test")
        }
        val held = CompletableFuture<RLock>()
        // The lock is expected only after the boot was answered: once the lock is held, the record
        // must already show the player logged out.
        PlayerLocks().bootAndLockPlayerAsync(BootPlayerRequest(name, "moving servers"), listener(held))
        assertTrue(held.get(10, TimeUnit.SECONDS).isLocked)
        assertTrue(PlayerLocks().getPlayerInfo(name)!!.isLoggedOut())
        redis.removeBootPlayerListener(bootId)
    }

    /**
     * Turns the lock callbacks into a future, so a failure surfaces as an exception from get.
     */
    private fun listener(result: CompletableFuture<RLock>) = object : PlayerLocks.PlayerLockListener {
        override fun onSuccess(player: String, lock: RLock) { result.complete(lock) }
        override fun onFailure(player: String, exception: Throwable) { result.completeExceptionally(exception) }
    }
}
