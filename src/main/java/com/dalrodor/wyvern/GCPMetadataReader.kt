package com.dalrodor.wyvern

import java.net.UnknownHostException
import kong.unirest.Unirest
import kong.unirest.UnirestException

class GCPMetadataReader {
    fun runningOnGoogleCloud(): Boolean {
        return getHostname() != null
    }

    fun getHostname(): String? {
        // A null result is not cached, so off Google Cloud every call queries the metadata server
        // again.
        return cachedHostname ?: queryForKey("v1/instance/hostname").also { cachedHostname = it }
    }

    /**
     * The external IP of the VM's first network interface
     */
    fun getExternalIp(): String? {
        return cachedExternalIp ?: queryForKey("v1/instance/network-interfaces/0/access-configs/0/external-ip").also { cachedExternalIp = it }
    }

    /**
     * The zone this instance is running in. This is returned from Google as a full zone path, e.g.
     * "projects/<project>/zones/us-central1-b". This returns just the last path part.
     */
    fun getZone(): String = cachedZone ?: run {
        // Off Google Cloud the zone is always "dev", cached without querying.
        if (!runningOnGoogleCloud()) {
            return "dev".also { cachedZone = it }
        }
        // "projects/p/zones/us-central1-b" becomes "us-central1-b". If the query fails, "unknown"
        // is cached.
        queryForKey("v1/instance/zone")
            ?.split('/')
            ?.lastOrNull()
            ?: "unknown"
    }.also { cachedZone = it }

    /**
     * The region of the instance, extracted from the zone. e.g. if [getZone] is "us-central1-b", this returns "us-central1".
     */
    fun getRegion(): String = cachedRegion ?: run {
        if (!runningOnGoogleCloud()) {
            return "dev".also { cachedRegion = it }
        }
        // Drops everything after the last '-', so "us-central1-b" becomes "us-central1". A zone
        // without '-', such as "unknown", gives "unknown".
        getZone()
            .run { lastIndexOf('-').takeIf { it != -1 } }
            ?.let { getZone().substring(startIndex = 0, endIndex = it) } ?: "unknown"
    }.also { cachedRegion = it }

    /**
     * Every failure, including a non-200 status, becomes null, so callers cannot tell an error
     * from not running on Google Cloud.
     */
    private fun queryForKey(key: String): String? {
        return try {
            Unirest.get("http://${System.getenv("GCE_METADATA_HOST") ?: "metadata.google.internal"}/computeMetadata/$key")
                .header("Metadata-Flavor", "Google")
                .asString().run {
                    if (status != 200) {
                        null
                    } else {
                        body
                    }
                }
        } catch (uhx: UnknownHostException) {
            // expected error, don't print stacktrace
            null
        } catch (urx: UnirestException) {
            if (urx.message?.contains("java.net.UnknownHostException") == true) {
                // expected error, don't print stacktrace
                null
            } else {
                // print stacktrace but return
                urx.printStackTrace()
                null
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }

    /**
     * Shared by all instances for the life of the process, so a value is fetched once per JVM.
     */
    companion object {
        private var cachedHostname: String? = null
        private var cachedExternalIp: String? = null
        private var cachedZone: String? = null
        private var cachedRegion: String? = null
    }
}
