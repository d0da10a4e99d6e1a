/*
 * fromInt maps codes 0..2 by position; others give null.
 */
package wyvern.client.dialogs

enum class LinkedAccountResponseCode {
    LINKED, NOT_LINKED, AUTH_ERROR;

    companion object {
        fun fromInt(code: Int): LinkedAccountResponseCode? = values().getOrNull(code)
    }
}
