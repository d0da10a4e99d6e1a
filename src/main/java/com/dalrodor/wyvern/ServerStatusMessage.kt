/*
 * Holds a server name and its region as one serializable value.
 */
package com.dalrodor.wyvern

import java.io.Serializable

data class ServerStatusMessage(val server: String, val region: String) : Serializable
