package wyvern.client.oauth

import java.util.concurrent.CopyOnWriteArrayList
import wyvern.client.GameWindow

/**
 * Normally use SignIn, which will check for Steam sign-in and use that if available,
 * and otherwise use Google sign-in, if signed in.
 *
 * Use this to a) find out if signed in to Google and b) if so what credentials we have
 * for the user for that purpose.
 *
 * The username (email) and ID token can be used to validate the ID Token on the server.
 */
class SignInWithGoogle(private val gameWindow: GameWindow) {

    /**
     * Listeners and the sign-in state live in the companion, so every SignInWithGoogle instance
     * shares them.
     */
    companion object {
        /**
         * Shared state: signed out with no credentials until startSignIn runs on any instance.
         */
        private var signedIn = false
        private var signInCredentials: GoogleCredentials? = null

        /**
         * Notification iterates a snapshot, so a listener may add or remove listeners while it is
         * being called.
         */
        private val signInListeners: CopyOnWriteArrayList<GoogleSignInListener> = CopyOnWriteArrayList()
        private val signOutListeners: CopyOnWriteArrayList<GoogleSignOutListener> = CopyOnWriteArrayList()

        /**
         * addSignInListener
         *
         * User will be notified of any additional sign-in events that occur.
         *
         * @param listener
         */
        fun addSignInListener(listener: GoogleSignInListener) {
            // Duplicates are kept and notified once per entry; removing drops a single entry.
            signInListeners.add(listener)
        }

        /**
         * removeSignInListener
         *
         * Stop notifying listener of further Google sign in events.
         */
        fun removeSignInListener(listener: GoogleSignInListener) {
            signInListeners.remove(listener)
        }

        /**
         * addSignOutListener
         */
        fun addSignOutListener(listener: GoogleSignOutListener) {
            signOutListeners.add(listener)
        }

        /**
         * removeSignOutListener
         */
        fun removeSignOutListener(listener: GoogleSignOutListener) {
            signOutListeners.remove(listener)
        }
    }

    interface GoogleSignInListener {
        fun signedIn(google: SignInWithGoogle)
    }

    interface GoogleSignOutListener {
        fun signedOut()
    }

    /**
     * startSignIn
     *
     * Start the sign-in procedure. User will be notified via the listener when signed
     * in; call getSignInCredentials() to get the credentials.
     */
    fun startSignIn() {
        // Placeholder credentials; no real Google sign-in is performed.
        signedIn = true
        signInCredentials = GoogleCredentials("test@example.com", "dummy_id_token");

        // State is set before notifying, so listeners calling getSignInCredentials see it. A
        // listener that throws is logged and the rest still run.
        signInListeners.forEach { listener ->
            try {
                listener.signedIn(this)
            } catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * isSignedIn
     *
     * @return true if signed in to Google
     */
    fun isSignedIn() : Boolean {
        return signedIn
    }

    /**
     * Get the sign-in credentials, if signed in.
     *
     * @returns credentials or null if not signed in.
     */
    fun getSignInCredentials(): GoogleCredentials?  {
        return signInCredentials
    }

    /**
     * signOutOfGoogle
     *
     * Return to the signed-out state and notify sign-out listeners.
     */
    fun signOutOfGoogle() {
        // Cleared before listeners run, so they observe the signed-out state.
        signedIn = false
        signInCredentials = null

        signOutListeners.forEach { listener ->
            try {
                listener.signedOut()
            } catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

}
