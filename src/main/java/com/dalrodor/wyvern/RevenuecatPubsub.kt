/*
 * Serializable payload published and received on the revenuecat Redis topic.
 */
package com.dalrodor.wyvern

import java.io.Serializable

data class RevenuecatPubsub (
    val player: String,
    val transactionId: String
) : Serializable
