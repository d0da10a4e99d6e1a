package wyvern.client.dialogs

/** JSON body of the listCharacters POST. */
data class ListCharactersRequest(val email: String, val credentials: Credentials)
