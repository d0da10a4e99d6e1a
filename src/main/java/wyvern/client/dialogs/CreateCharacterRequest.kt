package wyvern.client.dialogs

/** JSON body of the createChar POST; sex is "M" or "F". */
data class CreateCharacterRequest(
        val name: String,
        val email: String,
        val race: String,
        val image: String,
        val sex: String,
        val credentials: Credentials
)
