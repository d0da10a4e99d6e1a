/*
 * Immutable value holding Steam and Google sign-in flags, the optional Gmail addresses and Steam
 * name, and boolean flags about the linked account.
 */
package wyvern.client.oauth

data class AccountStatus(
        val isSignedIntoSteam: Boolean,
        val isSignedIntoGoogle: Boolean,
        val linkedGmail: String?,
        val signedInGmail: String?,
        val steamName: String?,

        val signedIntoLinkedGmail: Boolean,
        val signedIntoWrongGmail: Boolean,
        // not linked
        val noLinkedAccount: Boolean,
        val haveLinkedAccount: Boolean
)
