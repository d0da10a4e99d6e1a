/*
 * Encodes bytes as lowercase hex, two characters per byte.
 */
package wyvern.clientlib

import org.apache.commons.codec.binary.Hex

object Util {
  fun bytesToHex(bytes: ByteArray): String = Hex.encodeHexString(bytes)
}
