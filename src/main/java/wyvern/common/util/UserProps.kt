package wyvern.common.util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Properties
import kotlin.system.exitProcess

import org.apache.commons.lang3.StringUtils

/**
 * Read/write methods for user-configurable settings that are stored as key/value pairs in a disk or cache file.
 * This class maintains these sets of properties, and a method for combining them:
 *   defaultProps -- whatever comes in the jar file.
 *   cachedProps -- user or system configurable settings.  File stored under the FileCache cache dir.
 *   userSettings -- user or system configurable settings.  File stored in the ~ directory.
 *   mergedSettings -- Combined properties from all the above. Use the getProperty methods to access these.
 * The individual properties files read for this class are all named after the resource name (with a leading dot).
 */
open class UserProps(private val resourceName: String) {

    /**
     * Jar defaults are loaded in init. A missing resource ends the process.
     */
    var defaultProps = Properties()

    // Contains local user settings from the ~ dir.
    var userSettings = Properties()
        protected set

    // Contains user/system data and display settings from the cache file.
    private var cachedProps = Properties()

    // Contains combined props from all the above and is used to retrieve properties.
    var mergedSettings = Properties()
        protected set

    init {
        try {
            loadPropsResource(resourceName, defaultProps)
        } catch (x: Exception) {
            x.printStackTrace()
            System.err.println("Exiting.")
            exitProcess(1)
        }

        // See if there are local dev env settings in the home dir.
        loadLocalSettings()

        // load cached dev props, if any
        try {
            // The cache file is optional, and any failure here is ignored. Load order is defaults,
            // then the home file, then the cache file; each putAll overwrites, so the cache wins.
            loadPropsResource(getCachedDataInitfile(), cachedProps)
        } catch (x: Exception) { /* ignored */ }
    }

    /**
     * Open so subclasses can point elsewhere. A null parent makes File resolve the name against
     * the working directory.
     */
    open protected val localInitfilePath: String?
        get() = System.getProperty("user.home")

    private val localInitfile: File
        get() = File(localInitfilePath, ".$resourceName")

    // Contains both data like the level score and display props like screen resolution and color scheme.
    open fun getCachedDataInitfile(): File = File(FileCache.cacheDir, ".$resourceName")

    private fun loadPropsResource(filename: String, props: Properties) {
        // Class.getResourceAsStream treats a path without a leading slash as relative to this
        // package. The slash makes it a classpath-root path.
        val path = StringUtils.prependIfMissing(filename, "/")
        val input = UserProps::class.java.getResourceAsStream(path)
                ?: throw IOException("Failed to load $filename")

        input.use {
            props.load(input)
            println("Loaded jar props from resource path $path")
        }

        mergedSettings.putAll(props)
    }

    /**
     * This file will generally NOT exist. Just want to load it if it does.
     */
    private fun loadPropsResource(file: File, props: Properties) {
        println("Loading props from file: $file")

        FileInputStream(file).use {
            props.load(it)
            println("Loaded first set of user props from $file")
        }

        mergedSettings.putAll(props)
    }

    private fun loadLocalSettings() {
        val f = localInitfile
        // A missing home file is skipped quietly. Read errors are logged and startup continues.
        if (!f.exists()) return

        try {
            loadLocalPropsFile(f, userSettings)
        } catch (x: Exception) {
            println("Couldn't load local settings: $x")
            x.printStackTrace()
        }

    }

    private fun loadLocalPropsFile(path: File, props: Properties) {
        FileInputStream(path).use {
            props.load(it)
            println("Loaded local user properties file from ${path}")
        }

        mergedSettings.putAll(props)
    }


    /**
     * Saves any user props that have been set to the cache file.
     * Doesn't retrieve or merge anything first.  Just dumps the given props to disk.
     * Use `setProperty` to update settings in memory.
     */
    open fun saveUserSettings(props: Properties) {
        val dest = getCachedDataInitfile()
        try {
            // store replaces the whole file with only the given props.
            FileOutputStream(dest).use { output -> props.store(output, null) }
        } catch (x: Exception) {
            println("Couldn't save user settings: $x")
            x.printStackTrace()
        }
    }

    open fun saveUserSettings() {
        // Only cachedProps is persisted. userSettings and the defaults are never written here.
        saveUserSettings(cachedProps)
    }

    /**
     * Rebuilds mergedSettings from defaults and user settings, with priority given to user settings.
     */
    fun mergeUserSettings() {
        // The rebuilt map holds only defaults plus userSettings. Values from the cache file or
        // setProperty are dropped from it.
        mergedSettings = Properties()

        // First, hard-coded props.  Those are the defaults.
        for (key in defaultProps.keys)
            mergedSettings[key] = defaultProps.get(key)

        // last, user settings.
        for (key in userSettings.keys)
            mergedSettings[key] = userSettings.get(key)
    }

    fun getProperty(name: String): String? {
        return mergedSettings.getProperty(name)
    }

    fun isPropertySet(name: String): Boolean {
        // Only the exact string "true" counts; "TRUE" or "yes" give false.
        return "true" == mergedSettings.getProperty(name)
    }

    fun hasProperty(name: String): Boolean {
        return mergedSettings.containsKey(name)
    }

    /**
     * Sets a property in the cached props and in the merged settings.
     */
    fun setProperty(name: String, value: String) {
        // First, set the override setting
        cachedProps[name] = value

        // The value takes effect this run, but it reaches disk only when saveUserSettings() is
        // called.
        mergedSettings[name] = value
    }

    fun setUserProperty(name: String, value: String) {
        cachedProps[name] = value  // save in cache
        mergedSettings[name] = value  // use in game, during this run.
    }

    fun removeUserProperty(name: String?) {
        cachedProps.remove(name)
        mergedSettings.remove(name)
    }

    fun setIntUserProperty(name: String, value: Int) {
        // Stored as a String because Properties.getProperty returns null for non-String values.
        cachedProps[name] = value.toString()
        mergedSettings[name] = value.toString()
    }

    fun getIntProperty(name: String): Int {
        // Returns -1 for both missing and unparsable values, so neither can be told apart from a
        // stored -1.
        val property = getProperty(name) ?: return -1
        return try { Integer.parseInt(property) } catch (x: Exception) { -1 }
    }

}
