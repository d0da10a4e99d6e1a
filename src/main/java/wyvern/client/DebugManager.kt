/*
 * Parses "#debug" text commands and uses reflection to flip a static boolean DEBUG field on a
 * named class, reporting each outcome as a system message in the game window. debugCommand is the
 * entry point. handleCommand splits the text into words and routes it to a shortcut lookup, a
 * per-class on/off, or a global off. Each class turned on is recorded in debugClasses, so a bare
 * "#debug off" can later turn every one of them back off.
 */
package wyvern.client

import java.lang.reflect.Modifier
import java.util.Enumeration
import java.util.Hashtable
import java.util.StringTokenizer

import wyvern.rpc.client.TextStyle

/**
 * Allows for turning on and off dynamic debugging.
 */
object DebugManager {

    /**
     * Any Throwable, such as NoSuchElementException from an empty command, is only printed here,
     * so a bad command never escapes to the caller.
     */
    fun debugCommand(cmd: String) {
        try {
            handleCommand(cmd)
        } catch (xc: Throwable) {
            xc.printStackTrace()
        }
    }

    /**
     * Maps a shortcut word to a fully qualified class name; a shortcut given alone turns debugging
     * on for that class.
     */
    private var quick: Hashtable<String, String> = Hashtable<String, String>()
    /**
     * Class name to Class for each class currently switched on.
     */
    private var debugClasses: Hashtable<String, Any> = Hashtable<String, Any>()
    /**
     * Filled lazily from Config.gameWindow on the first message.
     */
    private var control: GameWindow? = null

    init {
        quick.put("music", "wyvern.client.music.AudioManager")
        quick.put("tracks", "wyvern.client.music.Track")
        quick.put("router", "wyvern.client.InputRouter")
        quick.put("input", "wyvern.client.ClientInput")
        quick.put("reader", "wyvern.client.ClientReader")
        quick.put("writer", "wyvern.client.ClientWriter")
        quick.put("pubsub", "wyvern.client.util.SimplePubSub")
    }//init

    private fun handleCommand(cmd: String) {
        val st = StringTokenizer(cmd)
        // The first word is taken to be the command word itself and is skipped without being
        // checked.
        st.nextToken()      //dump "#debug"
        if (!st.hasMoreTokens()) {
            usage()
            return
        }
        val op = st.nextToken()
        // A shortcut consumes the whole command, so in "#debug music extra" the trailing words are
        // ignored.
        if (isShortcut(op)) return
        // With exactly two words, only "#debug off" is valid.
        if (!st.hasMoreTokens()) {
            if (op == "off") {
                turnOffDebugging()
            } else {
                usage()
            }
            return
        }
        var name = st.nextToken()
        if (name == "track") name = "tracks"
        // For example, "#debug on wyvern.client.ClientReader" reaches setDebug with that name; any
        // words after the third are ignored.
        when (op) {
            "on" -> setDebug(name, true)
            "off" -> setDebug(name, false)
            else -> usage()
        }
    }

    private fun usage() {
        message("Usage:  #debug on|off [class]")
        message("  \"#debug off\" to turn off all debugging.")
        val sb = StringBuffer()
        sb.append("Shortcuts:  #debug [")
        // Keys come out in Hashtable order, not in insertion order; the last key closes the
        // bracket.
        var e: Enumeration<String> = quick.keys()
        while (e.hasMoreElements()) {
            var key = e.nextElement()
            sb.append(key)
            if (e.hasMoreElements()) {
                sb.append("|")
            } else {
                sb.append("]")
            }
        }
        message(sb.toString())
    }

    fun message(msg: String) {
        if (control == null) {
            control = Config.gameWindow
            if (control == null) return
        }//if
        control!!.message("> " + msg, TextStyle.TEXT_SYSTEM)
    }

    private fun turnOffDebugging() {
        var e: Enumeration<String> = debugClasses.keys()
        while (e.hasMoreElements()) {
            var key = e.nextElement()
            var c = debugClasses.get(key) as Class<*>
            setDebug(c, false)
        }
        // Cleared afterwards, so a class is forgotten even if resetting its field failed.
        debugClasses.clear()
    }

    private fun setDebug(name: String, debug: Boolean) {
        try {
            val c = Class.forName(name)
            setDebug(c, debug)
        } catch (t: Throwable) {
            message("setDebug failed for $name")
            message(Strings.captureStackTrace(t))
        }
    }

    private fun setDebug(c: Class<*>, debug: Boolean) {
        try {
            val name = c.name
            // The field must be declared on the class itself, since inherited fields are not
            // found, and it must be a static, non-final primitive boolean; otherwise a message is
            // shown and nothing changes.
            val field = c.getDeclaredField("DEBUG")
            val type = field.type
            if (type !== Boolean::class.javaPrimitiveType) {
                message(name + " has a DEBUG field of type " + type + ".")
                return
            }
            val mods = field.modifiers
            if (Modifier.isFinal(mods)) {
                message(name + " has a final DEBUG field.")
                return
            }
            if (!Modifier.isStatic(mods)) {
                message(name + " has a non-static DEBUG field.")
                return
            }
            // The receiver is null because the field is static; access failures land in the catch
            // below.
            field.setBoolean(null, debug)
            if (debug) {
                message("Turned on debugging for " + name + ".")
                // Keyed by class name, so turning the same class on twice keeps one entry.
                debugClasses.put(name, c)
            } else {
                message("Turned off debugging for " + name + ".")
                debugClasses.remove(name)
            }
        } catch (t: Throwable) {
            message(Strings.captureStackTrace(t))
        }
    }

    /**
     * If `name` is the key in `quick`, then interpret this
     * as a command to turn on debugging.
     */
    private fun isShortcut(origName: String): Boolean {
        var name = origName
        if (name == "track") name = "tracks"
        // Returning false lets handleCommand treat the word as "on" or "off".
        val mapping = quick.get(name) ?: return false
        setDebug(mapping, true)
        return true
    }

}//DebugManager
