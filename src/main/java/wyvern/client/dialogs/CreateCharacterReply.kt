package wyvern.client.dialogs

/** Reply of the createChar call: result "ok", or a message saying what went wrong. */
data class CreateCharacterReply(val result: String?, val message: String?)
