package wyvern.client.oauth

import com.google.gson.Gson
import javax.swing.JFrame
import javax.swing.JOptionPane
import kong.unirest.Unirest
import wyvern.client.GameWindow
import wyvern.client.Steam
import wyvern.client.dialogs.API_SERVICE_URL
import wyvern.client.dialogs.Credentials
import wyvern.client.dialogs.LinkedAccountRequest
import wyvern.client.dialogs.LinkedAccountResponse
import wyvern.client.dialogs.LinkedAccountResponseCode
import wyvern.client.dialogs.WOptionPane

/**
 * Handle signing in to Steam or Google.
 */

class SignIn(val gameWin: GameWindow) {

	/**
	 * Caches Steam credentials at construction if Steam is already signed in.
	 */
	init {
		getCredentials()
	}

	enum class LinkCheckedState {
		NotChecked,
		Checking,
		Linked,
		NotLinked,
		Skipped,
		Error
	}
	
	/**
	 * Return the current credentials, if any.
	 * 
	 * Cached Steam credentials always take priority.
	 * If there are none, check for a Google sign-in.
	 */
	private fun getCachedCredentials() = cachedSteamCredentials ?: getGoogleCredentials()

	/**
	 * Get credentials, preferring steam if signed in, otherwise Google if signed in.
	 * If neither is signed in, returns null.
	 */
	fun getCredentials() : SignInCredentials? {
		// Check for a Steam sign-in as long as no Steam credentials are cached.
		if (cachedSteamCredentials == null && Steam.isSignedInToSteam()) {
			// Once cached, these are reused and Steam is not asked again. The !! throws if Steam
			// reports a sign-in without an email or session ticket.
			cachedSteamCredentials = SignInCredentials(
				provider = "STEAM", email = Steam.email!!, authToken = Steam.sessionTicket!!
			)
		}

		return getCachedCredentials()
	}

	/**
	 * Get credentials obtained via Google sign-in.
	 */

	fun getGoogleCredentials() : SignInCredentials? {
		// A new SignInWithGoogle is made on each call; the sign-in state it reads is shared.
		val signInGoogle = SignInWithGoogle(gameWin)
		val creds = signInGoogle.getSignInCredentials()
		return creds?.let { SignInCredentials("GOOGLE", it.email, it.idToken) }
	}

	/**
	 * Determine if we have credentials, i.e. are signed in to either Google or Steam.
	 */
	fun haveCredentials() : Boolean {
		return getCredentials() != null
	}
	
	/**
	 * Is the user signed in to Google?  Even if signed in to Steam, too, this may be true.
	 */

	fun isSignedInToGoogle() : Boolean {
		val signInGoogle = SignInWithGoogle(gameWin)
		return signInGoogle.isSignedIn()
	}

	/**
	 * Is the user signed in to Steam?
	 */
	fun isSignedInToSteam() : Boolean {
		// Reflects only the cached credentials, not a live query to Steam.
		return cachedSteamCredentials != null
	}

	fun getSteamCredentials() : SignInCredentials? {
		return cachedSteamCredentials
	}

	/**
	 * Bring up a UI to allow signing in to Steam or Google.
	 */
	fun promptForCredentials() {
		if (Steam.isSteamConfigured) {
			promptToRestartSteam()
		} else {
			gameWin.showGoogleSignInUI()
		}
	}

	/**
	 * Steam is configured, but we didn't get the Steam account info; ask the user
	 * to restart Steam.
	 */
	private fun promptToRestartSteam() {
		WOptionPane.showMessageDialog(gameWin as JFrame,
			"""<html>We were unable to get your Steam account info.<br>
Please try restarting Steam, and try again.""",
			"Steam Error", JOptionPane.ERROR_MESSAGE)
	}

	/**
	 * Force a re-check for linked Google account even if have already checked.
	 */
	fun reCheckForLinkedGmail() {
		linkCheckedState = LinkCheckedState.NotChecked;
		checkForLinkedGmailAccount()
	}

	/**
	 * Check if a Steam account is associated with a Google account on the API
	 * service.
	 */
	fun checkForLinkedGmailAccount() {
		// Any state but NotChecked returns at once, including Error and Skipped.
		// reCheckForLinkedGmail resets the state to run the lookup again.
		if (linkCheckedState != LinkCheckedState.NotChecked)
			return

		linkCheckedState = LinkCheckedState.Checking

		// Refreshes the Steam cache before it is read below.
		getCredentials()
		cachedSteamCredentials?.let {
			if (isSignedInToSteam()) {
				try {
					val request = LinkedAccountRequest(Steam.steamID.toString(), Credentials(it.provider, it.authToken))
					val response = Unirest.post("$API_SERVICE_URL/getLinkedAccount")
						.header("content-type", "application/json")
						.body(request)
						.asJson()
					with(response) {
						// get response & code:
						val responseJson = body.`object`
						val response = Gson().fromJson(responseJson.toString(), LinkedAccountResponse::class.java)
						// Codes without their own branch fall to the else branch and end as Error.
						val responseCode = LinkedAccountResponseCode.fromInt(response.statusCode)
						when(responseCode) {
							LinkedAccountResponseCode.LINKED -> {
								linkedGmailAccount = response.linkedEmail
								linkCheckedState = LinkCheckedState.Linked
							}
							LinkedAccountResponseCode.NOT_LINKED -> {
								linkCheckedState = LinkCheckedState.NotLinked
							}
							LinkedAccountResponseCode.AUTH_ERROR -> {
								gameWin.messageWarning("Error authenticating with Steam - try restarting?")
								linkCheckedState = LinkCheckedState.Error
							}
							else -> {
								gameWin.messageWarning("Error contacting API service - try restarting?")
								linkCheckedState = LinkCheckedState.Error
							}
						}
					}
				} catch (x: Exception) {
					// Any failure in the request, parsing or code mapping ends as Error with the
					// same warning.
					gameWin.messageWarning("Error contacting API service - try restarting?")
					linkCheckedState = LinkCheckedState.Error
					x.printStackTrace()
				}
				// Returning here keeps a finished lookup from being overwritten with Skipped.
				// Skipped is reached only without cached Steam credentials, whatever the Google
				// state.
				return
			}
		}
		// if we get here, there's no credentials to check: we're not signed in:
		linkCheckedState = LinkCheckedState.Skipped
	}

	/**
	 * Get an instance of AccountStatus showing the status of all the accounts.
	 */
	fun getAccountStatus(): AccountStatus {
		val linkedGmail = linkedGmailAccount
		val signedInGmail = getGoogleCredentials()?.email
		// Example: linked "a@x" and signed-in "b@x" give match false and mismatch true. With no
		// linked account, both comparisons are false.
		return AccountStatus(
			isSignedInToSteam(),
			isSignedInToGoogle(),
			linkedGmail,
			signedInGmail,
			Steam.steamName,
			linkedGmail != null && linkedGmail == signedInGmail,
			linkedGmail != null && linkedGmail != signedInGmail,
			linkedGmail == null,
			linkedGmail != null
		)
	}
	
	/**
	 * Shared by every SignIn instance, so Steam credentials cached by one instance, or a link
	 * check it ran, are seen by all.
	 */
	companion object {
		private var cachedSteamCredentials : SignInCredentials? = null
		@Volatile
		var linkCheckedState : LinkCheckedState = LinkCheckedState.NotChecked
		@Volatile
		var linkedGmailAccount : String? = null
	}

	data class SignInCredentials(val provider: String, val email: String, val authToken: String)

}
