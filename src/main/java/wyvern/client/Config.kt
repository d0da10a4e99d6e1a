package wyvern.client

import java.net.InetAddress
import java.util.Properties

import wyvern.common.util.UserProps

/**
 * The init block runs on first use of Config, loading client.ini before any getter can read props.
 */
object Config {
    /** Application settings and user overrides  */
    private var props: UserProps? = null
    private var host: String? = null
    private var localHost: String? = null
    var gameWindow: GameWindow? = null

    val settings: Properties
        get() = props!!.mergedSettings

    /**
     * The trailing slash lets callers append file names directly.
     */
    val clientDir: String
        get() = "client/"

    val clientArtRoot: String
        get() = "art/client/"

    fun getBooleanProperty(name: String): Boolean {
        // isPropertySet below is only an alias for this method.
        return props!!.isPropertySet(name)
    }

    fun isPropertySet(name: String): Boolean {
        return getBooleanProperty(name)
    }

    fun hasProperty(name: String): Boolean {
        return props!!.hasProperty(name)
    }

    /**
     * The only getter that returns null instead of throwing when props is unset.
     */
    @javax.annotation.Nullable
    fun getProperty(name: String): String? {
        return if (props != null) {
            props!!.getProperty(name)
        } else null
    }

    fun getFontProperty(name: String): String? {
        // Lookup order is "<scheme key>.<name>", then ClientStyle.fontDefault(name), then the
        // plain name.
        var prop = getProperty(ClientStyle.colorScheme.key + "." + name)
        if (prop == null) {
            prop = ClientStyle.fontDefault(name)
            if (prop == null) {
                prop = getProperty(name)
            }
        }
        return prop
    }

    /**
     * Set a font property for the current color scheme to the given string value.
     * @param name The name of the property
     * @param value The value of the property
     */
    fun setFontProperty(name: String, value: String) {
        // Writes only the scheme-prefixed key, so other colour schemes keep their own font values.
        setUserProperty(ClientStyle.colorScheme.key + "." + name, value)
    }

    /**
     * Set a font property for the current color scheme to the given int value.
     * @param name The name of the property
     * @param value The value of the property
     */
    fun setIntFontProperty(name: String, value: Int) {
        setIntUserProperty(ClientStyle.colorScheme.key + "." + name, value)
    }

    /**
     * Return the settings that the client stuffed into the user settings file.
     * @return The Properties object representing the user settings
     */
    val userSettings: Properties
        get() = props!!.userSettings

    /** Save user settings to disk  */
    fun saveUserSettings() {
        // The failure path reports through gameWindow, so nothing is saved until a window is set.
        if (gameWindow == null) {
            return
        }
        try {
            props!!.saveUserSettings()
        } catch (xc: Exception) {
            gameWindow!!.dialogError("An error occurred while saving your settings.")
            xc.printStackTrace()
        }
    }

    /** Re-merge client-stored settings with the user overrides file. */
    fun mergeUserSettings() {
        props!!.mergeUserSettings()
    }

    /** Set a property. */
    fun setProperty(name: String, value: String) {
        props!!.setProperty(name, value)
    }

    /** Set a user property. */
    fun setUserProperty(name: String, value: String) {
        props!!.setUserProperty(name, value)
    }

    /** Remove a user property. */
    fun removeUserProperty(name: String) {
        props!!.removeUserProperty(name)
    }

    /** Set a user property to the given int value. */
    fun setIntUserProperty(name: String, value: Int) {
        props!!.setIntUserProperty(name, value)
    }

    /** Set a user property to "true" or "false".  */
    fun setBooleanUserProperty(name: String, value: Boolean) {
        // Stored as the literal text "true" or "false".
        val newValue = if (value) "true" else "false"
        props!!.setUserProperty(name, newValue)
    }

    /** Return the int value of a property.  */
    fun getIntProperty(name: String): Int {
        return props!!.getIntProperty(name)
    }

    /**
     * @param host The host to set.
     */
    fun setHost(host: String) {
        Config.host = host
    }

    //Class usability/trivial utility methods:
    val isSoundEnabled: Boolean
        get() = isPropertySet("sound")

    val isMusicEnabled: Boolean
        get() = isPropertySet("music")

    init {
        props = UserProps("client.ini")
        try {
            // A lookup failure is only printed, and localHost stays null.
            localHost = InetAddress.getLocalHost().hostAddress
        } catch (xc: Exception) {
            xc.printStackTrace()
        }
    }
}
