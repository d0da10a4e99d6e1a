package wyvern.clientlib

/**
 * Where the game's files live. The root folder comes from the `wyvern.root` setting (a system
 * property), else the working directory; it always ends with a slash.
 */
object Wyvern {
  private var rootDir = ""

  fun initialize() {
    val root = System.getProperty("wyvern.root") ?: System.getProperty("user.dir")
    rootDir = root.replace('\\', '/').removeSuffix("/") + "/"
  }

  fun getRootDir(): String = rootDir

  fun isWindows(): Boolean = System.getProperty("os.name").startsWith("Windows")

  /** Set by the `wyvern.test` system property. */
  fun isTestEnvironment(): Boolean = System.getProperty("wyvern.test") != null

  fun joinPaths(first: String, second: String): String = first.removeSuffix("/") + "/" + second.removePrefix("/")

  /** A path under the root, without a trailing slash: "content" gives "<root>/content". */
  fun pathFromRoot(path: String): String = joinPaths(rootDir, path).removeSuffix("/")

  fun getResourceRoot(): String = pathFromRoot("content")

  fun getTestResourceRoot(): String = pathFromRoot("server/src/test/resources")
}
