package wyvern.client.dialogs

/** JSON body of the getLinkedAccount POST. */
data class LinkedAccountRequest(val steamId: String, val credentials: Credentials)
