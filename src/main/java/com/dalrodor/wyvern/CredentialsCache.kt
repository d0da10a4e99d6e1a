/*
 * Caches each user's refresh token and last validation time in Redis, using a client created on
 * first use. recordValidatedRefreshToken writes both keys in one batch, and getCachedRefreshToken
 * and wasValidatedWithinPastDay each read one of them back. When the client is null, writes do
 * nothing, the token read returns null and the validation check returns false.
 */
package com.dalrodor.wyvern

import java.util.concurrent.TimeUnit
import org.redisson.api.BatchOptions

object CredentialsCache {

    private const val REFRESH_TOKEN = "apple:refresh-token"
    private const val LAST_VALIDATED = "apple:last-validated"
    /**
     * Each key is a fixed prefix plus the user id, so every user has one token key and one
     * validation key.
     */
    private fun lastValidatedKey(userId: String): String = "$LAST_VALIDATED:$userId"
    private fun refreshTokenKey(userId: String): String = "$REFRESH_TOKEN:$userId"

    private val client by lazy {
        Redis().client
    }
    /**
     * Saves the provided [refreshToken] to the cache under [userId].
     *
     * We also record the date that we validated this [refreshToken].
     *
     * The cached [refreshToken] expires in 30 days; the validation record expires after 24 hours.
     */
    fun recordValidatedRefreshToken(userId: String, refreshToken: String) {
        // The batch discards its results and executeAsync is not awaited, so this returns before
        // the writes land and reports no failures.
        client?.createBatch(BatchOptions.defaults().skipResult())?.let {
            val bucket = it.getBucket<String>(refreshTokenKey(userId))
            bucket.setAsync(refreshToken)
            bucket.expireAsync(30, TimeUnit.DAYS)

            val lastValidatedBucket = it.getBucket<String>(lastValidatedKey(userId))
            lastValidatedBucket.setAsync(System.currentTimeMillis().toString())
            lastValidatedBucket.expireAsync(24, TimeUnit.HOURS)

            it.executeAsync()
        }
    }

    fun getCachedRefreshToken(userId: String): String? {
        return runCatching {
            client?.getBucket<String>(refreshTokenKey(userId))?.get()
        }.onFailure {
            it.printStackTrace()
        }.getOrNull()
    }

    fun wasValidatedWithinPastDay(userId: String): Boolean {
        return client?.getBucket<String>(lastValidatedKey(userId))
            ?.get()
            ?.let { runCatching { it.toLong() > System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1) }.getOrDefault(defaultValue = false) }
            ?: false

    }
}
