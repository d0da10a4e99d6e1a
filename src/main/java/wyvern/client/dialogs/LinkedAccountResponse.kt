package wyvern.client.dialogs

/** Reply of the getLinkedAccount call; statusCode is a LinkedAccountResponseCode. */
data class LinkedAccountResponse(val statusCode: Int, val linkedEmail: String?)
