package com.dalrodor.wyvern

import kong.unirest.Unirest
import kotlin.random.Random

/** Small helpers shared by the library tests. */
object TestSupport {
    /** A fresh name that BadNames accepts: consonant/vowel pairs, so no bad word or triple letter. */
    fun freshName(): String = "k" + (1..4).joinToString("") { "" + "bdklmnr"[Random.nextInt(7)] + "aeou"[Random.nextInt(4)] }

    /** Tells a stand-in something through its /stand-in/ endpoint. */
    fun tellStandIn(baseUrl: String, path: String, json: String) {
        val status = Unirest.post("$baseUrl/stand-in/$path").body(json).asString().status
        check(status == 200) { "stand-in at $baseUrl answered $status" }
    }

    /** Polls until [check] holds, for Redis writes that are sent asynchronously. */
    fun eventually(check: () -> Boolean): Boolean {
        repeat(50) { if (check()) return true; Thread.sleep(100) }
        return check()
    }
}
