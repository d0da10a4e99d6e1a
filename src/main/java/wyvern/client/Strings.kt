package wyvern.client

import java.text.DecimalFormat

object Strings {
    fun captureStackTrace(t: Throwable): String = t.stackTraceToString()

    /** At most three decimals, with no trailing zeros: 0.44200 gives "0.442". */
    fun formatDouble(d: Double): String = DecimalFormat("0.###").format(d)
}
