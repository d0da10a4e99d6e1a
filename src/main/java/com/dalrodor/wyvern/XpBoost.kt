/*
 * Holds an XP boost record and converts it to and from a string of its nine fields, separated by
 * '|' and in declaration order, with the scope stored by enum name.
 */
package com.dalrodor.wyvern

import java.io.Serializable

data class XpBoost(
    val guid: String,
    val recorded: Long,
    val expires: Long,
    val crowns: Int,
    val scope: XpBoosts.Scope,
    val who: String,
    val claimer: String,
    val lastClaimed: Long,
    val originatingServer: String
) : Serializable {
    /**
     * Fills every field with empty strings, zeros and SingleServer scope.
     */
    constructor() : this("", 0, 0, 0, XpBoosts.Scope.SingleServer, "", "", 0, "")

  fun toRedisString(): String {
    return "$guid|$recorded|$expires|$crowns|${scope.name}|$who|$claimer|$lastClaimed|$originatingServer"
  }

  companion object {
    /**
     * CAUTION
     * This does not have error correction!
     * Only use strings from XpBoost.toRedisString() and you should be fine!
     */
    fun fromRedisString(str: String): XpBoost {
      // A field that contains '|' moves the part count away from nine and is rejected. A bad
      // number or an unknown scope name throws.
      val parts = str.split("|")
      if (parts.size != 9)
        throw IllegalArgumentException("Invalid XpBoost string format: $str")
      return XpBoost(parts[0], parts[1].toLong(), parts[2].toLong(), parts[3].toInt(), XpBoosts.Scope.valueOf(parts[4]), parts[5], parts[6], parts[7].toLong(), parts[8])
    }
  }
}
