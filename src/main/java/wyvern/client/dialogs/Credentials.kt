package wyvern.client.dialogs

/** A sign-in provider and its auth token, as the API service takes them. */
data class Credentials(val provider: String, val authToken: String)
