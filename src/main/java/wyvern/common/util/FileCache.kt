/*
 * Resolves a per-user directory under the home dir for the current OS, creates it if it is
 * missing, and places a license note inside it. The work runs once, when cacheDir is first read.
 * Any failure ends the process with status 1 instead of returning: a missing user.home, mkdirs
 * returning false, or any exception while checking or creating the directory.
 */
package wyvern.common.util

import java.io.File
import kotlin.system.exitProcess

import org.apache.commons.lang3.SystemUtils

class FileCache {
    companion object {
        /**
         * Evaluated once, on first access to the companion, so the directory checks and console
         * messages happen only once per JVM.
         */
        val cacheDir: File = ensureCacheDir()

        private fun ensureCacheDir(): File {
            val homeDir = System.getProperty("user.home")
            if (homeDir == null) {
                System.err.println("ERROR:  Unable to determine home directory from user.home; exiting")
                exitProcess(1)
            }

            // Prepare a cache dir in the user's home.  Survive if it exists already.

            // Windows:  %LOCALAPPDATA%\<company>.  e.g. C:\Users\<username>\AppData\Local\<company>\Wyvern
            // Mac OSX:  ~/Library/Application Support/<cpname>.  e.g. ~/Library/Application Support/<company>/Wyvern
            // Linux: ~/.config/<cpname>.  e.g. ~/.config/<company>/wyvern
            val cacheFileName = when {
                // The OS checks run in order: Windows, then Linux, then Mac. Any other OS falls
                // through to a hidden folder directly under the home dir.
                SystemUtils.IS_OS_WINDOWS -> File(homeDir, "AppData\\Local\\EmberfallGames\\Wyvern")
                SystemUtils.IS_OS_LINUX -> File(homeDir, ".config/emberfallgames/wyvern")
                SystemUtils.IS_OS_MAC -> File(homeDir, "Library/Application Support/EmberfallGames/Wyvern")
                else -> File(homeDir, ".wyvern")
            }

            try {
                if (cacheFileName.exists())
                    println("Found existing cache dir at $cacheFileName")
                else {
                    println("Installing game cache under $cacheFileName")
                    // mkdirs also creates missing parent folders. A false result makes check throw
                    // IllegalStateException, which the catch below turns into an exit.
                    check(cacheFileName.mkdirs()) { "cannot create $cacheFileName" }
                }
            } catch (t: Throwable) {
                // Throwable covers both the IllegalStateException from check and any error raised
                // by the file calls.
                println("Error creating cache dir: $t")
                exitProcess(1)
            }

            writeReadmeFile(cacheFileName)

            return cacheFileName
        }

        private fun writeReadmeFile(cacheDir: File) {
            val readme = File(cacheDir, "LICENSE.txt")
            // An existing file is left as it is, so it is written only on the first run or after
            // someone deletes it.
            if (readme.exists()) return

            readme.writeText("""Copyright Emberfall Games Inc. All Rights Reserved.
The game assets in this folder tree are copyright Emberfall Games.
Use only with permission.""".trimIndent())
        }
    }
}
