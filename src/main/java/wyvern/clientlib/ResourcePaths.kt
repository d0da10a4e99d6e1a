/*
 * Turns resource references (absolute, drive-lettered, backslashed, bare or shorthand names) into
 * canonical game paths such as "/arch/…", "/art/game/…" or "/maps/…", and also converts them to
 * absolute and shorthand forms. canonicalize normalizes separators and strips the root, then
 * canonicalizeBase routes the path by context, prefix or extension to a per-kind helper, and
 * ensureExtension adds a missing extension. Several helpers probe the content tree on disk to
 * choose between a file, a sprite variant and a directory. There is one shared instance per
 * ResourceType, each backed by its own static result cache.
 */
package wyvern.clientlib

import java.io.File
import org.apache.commons.io.FilenameUtils
import org.apache.commons.lang3.StringUtils

/**
 * A per-context instance reached through the companion accessors; the private constructor limits
 * it to those five shared instances.
 */
class ResourcePaths private constructor(val context: ResourceType = ResourceType.ARCH) {

  /**
   * Cached by the raw input string before any normalization, so "a\\b" and "a/b" are stored as
   * separate entries; entries are never evicted, and a result found on disk stays cached even if
   * the files change.
   */
  fun canonicalize(input: String): String {
    val cacheMap = cache()
    val maybe = cacheMap[input]
    if (maybe != null) {
      return maybe
    }
    val unixPath = windowsToUnix(input)
    // The prefixes are stripped after the root is removed, so a path under the content or
    // test-resource directories becomes relative to that directory.
    val relPath = toRelativePath(unixPath)
        .removePrefix("content/")
        .removePrefix("server/src/test/resources/")
    // Directory results end in "/" and skip extension handling; every other result must end with
    // an extension or ensureExtension throws.
    val result = canonicalizeUnix(relPath)
    cacheMap[input] = result
    return result
  }

  private fun canonicalizeUnix(absolutePath: String): String {
    val result = canonicalizeBase(absolutePath)
    if (result.endsWith("/")) return result
    return ensureExtension(result)
  }

  /** Do not call this - this should be called only by the {@linkplain #canonicalize(String)} method */
  private fun canonicalizeBase(absolutePath: String): String {
    var path = absolutePath
    // If we have an absolute path, get the relative path from the game root.
    if (isAbsoluteResourcePath(path)) {
      return toRelativePath(path)
    }
    // Paths already under a built-in prefix ("/arch/", "/art/", "/maps/", "/music/", "/py/") or
    // "/wiz/" are returned untouched.
    if (StringUtils.startsWithAny(path, *BUILTIN_CANONICAL_PREFIXES) || path.startsWith("/wiz/")) {
      // Path is canonical, Return early so not to further corrupt
      return path
    }
    // Context and path hints are tested in a fixed order, so image beats map beats music beats
    // arch: "maps/x.png" in any context is treated as an image.
    if (context == ResourceType.IMAGE || path.startsWith("art/") || path.endsWith(".png")) {
      return canonicalizeImageBase(path)
    }
    if (context == ResourceType.MAP || path.startsWith("maps/") || path.endsWith(".map")) {
      return canonicalizeMapBase(path)
    }
    if (context == ResourceType.MUSIC || path.startsWith("music") || path.endsWith(".mp3")) {
      // TODO: fix wiz music path to either all absolute or all relative
      return startSlash(path)
    }
    // Otherwise it should either end with .arch or get a /arch/ prefix
    if (isDirectoryContext(path) || path.startsWith("arch/") || path.endsWith(".arch")) {
      // Apart from the DIRECTORY context, this branch also takes every ARCH-context path without a
      // whitelisted extension, so the branches below are reached only in the ARCH context with
      // such an extension, for example "py/x.py".
      return canonicalizeArchBase(path);
    }
    // TODO: fix py hardcoded prefix
    if (path.startsWith("py/") || path.startsWith("wiz/")) {
      // TODO: Should we just drop the trailing slash for .py files?
      return if (path.endsWith(".py")) startSlash(path) else startSlash(path)
    }
    // Paths such as "notes.txt" fall through unchanged and are accepted later because ".txt" is
    // whitelisted.
    return path
  }

  /**
   * Example: "goblin" in the IMAGE context becomes "art/game/goblin". If
   * content/art/game/goblin.png is missing but goblin.S.png exists, it returns
   * "/art/game/goblin.S.png".
   */
  private fun canonicalizeImageBase(absolutePath: String): String {
    var base = absolutePath
    val haveExt = base.endsWith(".png")
    if (isWizPath(base)) {
      return canonicalizeWizBase(base, ".png", haveExt)
    }
    if (!base.startsWith("art/game/")) {
      base = Wyvern.joinPaths("art/game/", base)
    }
    if (haveExt) return startSlash(base)
    val contentRoot = Wyvern.pathFromRoot("content")
    val hintPath = contentRoot + "/" + base
    // Sprite variants are probed in the order .png, .S.png, .1.png, .S1.png, and the first that
    // exists wins; the DIRECTORY context skips this and only checks for a directory.
    if (context != ResourceType.DIRECTORY) {
      val imgFile = File("$hintPath.png")
      if (imgFile.exists()) {
        return "$hintPath.png".removePrefix(contentRoot);
      }
      val sEdgePlayerFile = File(hintPath + ".S.png")
      if (sEdgePlayerFile.exists()) {
        return (hintPath + ".S.png").removePrefix(contentRoot);
      }
      val numberEdgeFile = File(hintPath + ".1.png")
      if (numberEdgeFile.exists()) {
        return (hintPath + ".1.png").removePrefix(contentRoot);
      }
      val alternateNumberEdgeFile = File(hintPath + ".S1.png")
      if (alternateNumberEdgeFile.exists()) {
        return (hintPath + ".S1.png").removePrefix(contentRoot);
      }
    }
    val maybeDir = File(hintPath)
    if (maybeDir.isDirectory) {
      return canonicalizeDir(base)
    }
    return startSlash(base)
  }

  /**
   * Example: "monsters/goblin" becomes "/arch/monsters/goblin". It returns ".arch" appended if
   * that file exists under content, a trailing slash if it is a directory, and otherwise the bare
   * path, which ensureExtension later gives ".arch".
   */
  private fun canonicalizeArchBase(absolutePath: String): String {
    val base = absolutePath
    val haveExt = base.endsWith(".arch")
    if (isWizPath(base)) {
      return canonicalizeWizBase(base, ".arch", haveExt)
    }
    if (haveExt) return if (base.startsWith("arch/")) "/" + base else "/arch/" + base
    // Just canonicalize without the arch.
    val slash = if (base.startsWith("/arch/")) ""
        else if (base.startsWith("arch/")) "/"
        else if (base.startsWith("/")) ""
        else "/arch/"
    val basePath = "$slash$base";
    // Check if the file is implied by the hint path
    val hintPath = Wyvern.pathFromRoot("content" + basePath)
    if (context != ResourceType.DIRECTORY) {
      val archFile = File("$hintPath.arch")
      if (archFile.exists()) {
        return "$basePath.arch";
      }
    }
    val maybeDir = File(hintPath)
    if (maybeDir.isDirectory) {
      return canonicalizeDir(basePath);
    }
    return basePath;
  }

  /**
   * Wiz paths are probed relative to the game root rather than content. Example: "wiz/x/door.S"
   * with no door.S.png but an existing door.S1.png returns "/wiz/x/door.S1.png".
   */
  private fun canonicalizeWizBase(base: String, ext: String, haveExt: Boolean): String {
    if (haveExt) return startSlash(base);
    val hintPath = Wyvern.pathFromRoot(base)
    if (context != ResourceType.DIRECTORY) {
      // Check if a file is implied by the hint path
      val archFile = File("$hintPath$ext")
      if (archFile.exists()) {
        return startSlash(base);
      }
      // We have a special case for when the eventual paths
      // requires them to end in "1.png".
      if (StringUtils.endsWithAny(hintPath,".S", ".N", ".E", ".W")) {
        val onePng = File(hintPath + "1.png")
        if (onePng.exists()) {
          return startSlash(base + "1.png");
        }
      }
    }
    val maybeDir = File(hintPath);
    if (maybeDir.isDirectory) {
      return canonicalizeDir(base)
    }
    val result = startSlash(base);
    return if (context == ResourceType.DIRECTORY) endSlash(result) else result
  }

  /**
   * Example: "town" becomes "/maps/town" and later "/maps/town.map"; "wiz/a" only gains a leading
   * slash.
   */
  private fun canonicalizeMapBase(absolutePath: String): String {
    var base = absolutePath
    val slash =
      if (base.startsWith("/maps/")) ""
      else if (base.startsWith("maps/") || base.startsWith("wiz/")) "/"
      else if (base.startsWith("/")) ""
      else "/maps/"
    return "$slash$base";
  }

  private fun canonicalizeDir(path: String): String {
    return startSlash(endSlash(path))
  }


  private fun startSlash(path: String) = StringUtils.prependIfMissing(path, "/")

  private fun endSlash(path: String) = StringUtils.appendIfMissing(path, "/")

  private fun isWizPath(path: String) = path.startsWith("wiz/") || path.startsWith("/wiz/")

  /**
   * True for every DIRECTORY-context path, and for every ARCH-context path without a whitelisted
   * extension.
   */
  private fun isDirectoryContext(path: String): Boolean {
    if (context == ResourceType.DIRECTORY) {
      return true
    }
    if (StringUtils.endsWithAny(path, *WHITELISTED_EXTENSIONS)) {
      return false
    }
    // TODO: investigate whether this is necessary
    if (context == ResourceType.ARCH) {
      return true;
    }
    return false;
  }

  /** Ensures a path ends with a valid extension **/
  private fun ensureExtension(path: String): String {
    if (path.endsWith("/")) return path
    if (StringUtils.endsWithAny(path, *WHITELISTED_EXTENSIONS)) {
      return path
    }
    var basePath = path
    if (path.startsWith("/arch/")) {
      basePath += ".arch"
    } else if (context == ResourceType.IMAGE || path.startsWith("/art/")) {
      basePath += ".png"
    } else if (context == ResourceType.MAP || path.startsWith("/maps/")) {
      basePath += ".map"
    } else if (context == ResourceType.MUSIC || path.startsWith("/music/")) {
      basePath += ".mp3"
    } else if (context == ResourceType.ARCH && path.startsWith("/wiz/")) {
      basePath += ".arch"
    }
    if (!hasExtension(basePath)) {
      throw IllegalArgumentException("Resource path with no extension: $basePath")
    }
    return basePath
  }

  /**
   * FilenameUtils looks only after the last separator, so "a.b/c" counts as having no extension.
   */
  private fun hasExtension(path: String): Boolean {
    val extension = FilenameUtils.getExtension(path)
    return extension.isNotEmpty()
  }

  /**
   * Canonicalize, then shorthand a precise path if conforms.
   */
  fun toShorthandPath(inputPath: String): String {
    // Example: "/arch/monsters/goblin.arch" loses ".arch", then its prefix, giving
    // "monsters/goblin"; "/art/game/goblin.png" keeps its extension and gives "goblin.png".
    val absolutePath = windowsToUnix(inputPath)
    val canonicalPath = canonicalize(absolutePath)
    val shortPath = if (StringUtils.endsWithAny(canonicalPath, ".arch", ".map")) {
      FilenameUtils.removeExtension(canonicalPath)
    } else {
      canonicalPath
    }
    return (if (shortPath.startsWith("/arch/")) {
      shortPath.removePrefix("/arch/")
    } else if (shortPath.startsWith("arch/")) {
      shortPath.removePrefix("arch/")
    } else if (shortPath.startsWith("/art/game/")) {
      shortPath.removePrefix("/art/game/")
    } else if (shortPath.startsWith("art/game/")) {
      shortPath.removePrefix("art/game/")
    } else if (shortPath.startsWith("/wiz/") || shortPath.startsWith("/music")) {
      shortPath.removePrefix("/")
    } else if (shortPath.startsWith("maps/")) {
      shortPath.removePrefix("maps/")
    } else if (shortPath.startsWith("/maps/")) {
      shortPath.removePrefix("/maps/")
    } else {
      // Falls back to the normalized input rather than the canonical form, minus any leading
      // slash.
      absolutePath /** File outside of common shorthands, give up **/
    }).removePrefix("/");
  }

  private fun isAbsoluteResourcePath(path: String): Boolean {
    val rootDir = Wyvern.getRootDir()
    return path.startsWith(rootDir)
  }

  /**
   * On Windows the drive letter is dropped from the root, and the comparison ignores case, but the
   * substring keeps the caller's original casing.
   */
  private fun toRelativePath(absolutePath: String): String {
    if (!Wyvern.isWindows()) {
      val rootDir = Wyvern.getRootDir();
      return absolutePath.removePrefix(rootDir)
    }

    val rootDirStripped = stripDrive(Wyvern.getRootDir()).lowercase()
    val absolutePathDownCase = absolutePath.lowercase()
    if (absolutePathDownCase.startsWith(rootDirStripped)) {
      return absolutePath.substring(rootDirStripped.length)
    }
    return absolutePath
  }

  /**
   * Example: "C:/game" becomes "/game"; strings of two characters or fewer are returned unchanged.
   */
  private fun stripDrive(path: String) =
      if (path.length > 2 && path[1] == ':') path.substring(2) else path

  /**
   * Branch order matters: already-absolute paths only gain a missing extension, MAP lookups in
   * tests resolve under the test resource root, wiz paths resolve against the game root, built-in
   * prefixes resolve under the resource root, and anything else returns the slash-normalized
   * input.
   */
  fun toAbsolutePath(path: String): String {
    val unixPath = path.replace('\\', '/')

    if (isAbsoluteResourcePath(unixPath)) {
      return if (hasExtension(unixPath)) unixPath else ensureExtension(unixPath)
    }

    if (Wyvern.isTestEnvironment() && context == ResourceType.MAP) {
      return toAbsoluteTestPath(unixPath)
    }

    var canon = canonicalize(unixPath);
    if (canon.startsWith("/wiz/")) {
      return absolutePath(File(Wyvern.getRootDir(), canon))
    }

    if (StringUtils.startsWithAny(canon, *BUILTIN_CANONICAL_PREFIXES)) {
      return Wyvern.joinPaths(resourceRoot(), canon);
    }

    return unixPath
  }

  fun toAbsoluteTestPath(input: String): String {
    val testResourceRoot = testResourceRoot();
    if (input.startsWith(testResourceRoot)) {
      return ensureExtension(input);
    }
    val canon = canonicalize(input);
    return Wyvern.joinPaths(testResourceRoot(), canon)
  }

  /**
   * Directories get a trailing slash, and backslashes become forward slashes on every platform.
   */
  private fun absolutePath(path: File): String {
    val abs = if (path.isDirectory) {
      "${path.absolutePath}/"
    } else {
      path.absolutePath
    }
    return abs.replace('\\', '/');
  }

  private fun windowsToUnix(absolutePath: String): String {
    return stripDrive(absolutePath.replace('\\', '/'));
  }

  private fun resourceRoot() = Wyvern.getResourceRoot()

  private fun testResourceRoot() = Wyvern.getTestResourceRoot()

  /**
   * The when statement is exhaustive over ResourceType, so adding a type requires adding a cache
   * here.
   */
  private fun cache(): MutableMap<String, String> {
    return when (context) {
      ResourceType.ARCH -> archCache
      ResourceType.MAP -> mapCache
      ResourceType.IMAGE -> imageCache
      ResourceType.DIRECTORY -> dirCache
      ResourceType.MUSIC -> musicCache
    }
  }

  enum class ResourceType {
    ARCH, MAP, IMAGE, MUSIC, DIRECTORY;
  }

  companion object {
    // TODO: fix wiz arch path to match game paths so this list is not needed
    val BUILTIN_CANONICAL_PREFIXES: Array<String> = arrayOf(
        "/arch/",
        "/art/",
        "/maps/",
        "/music/",
        "/py/",
    );

    /**
     * Paths ending in one of these count as already having a valid extension, both when choosing a
     * directory context and in ensureExtension.
     */
    val WHITELISTED_EXTENSIONS: Array<String> = arrayOf(
        ".arch",
        ".list",
        ".map",
        ".mid",
        ".mp3",
        ".png",
        ".py",
        ".txt",
        ".xml",
    )

    private val mapInstance: ResourcePaths = ResourcePaths(ResourceType.MAP)
    private val imgInstance: ResourcePaths = ResourcePaths(ResourceType.IMAGE)
    private val archInstance: ResourcePaths = ResourcePaths(ResourceType.ARCH)
    private val dirInstance: ResourcePaths = ResourcePaths(ResourceType.DIRECTORY)
    private val musicInstance: ResourcePaths = ResourcePaths(ResourceType.MUSIC)

    /**
     * Shared static maps, one per context, that live for the whole process and are written by
     * canonicalize on every cache miss.
     */
    val archCache: MutableMap<String, String> = mutableMapOf()
    val imageCache: MutableMap<String, String> = mutableMapOf()
    val mapCache: MutableMap<String, String> = mutableMapOf()
    val dirCache: MutableMap<String, String> = mutableMapOf()
    val musicCache: MutableMap<String, String> = mutableMapOf()

    /**
     * Runs when the companion is first loaded, so Wyvern is initialized before any accessor
     * returns an instance.
     */
    init {
      Wyvern.initialize()
    }

    @JvmStatic
    fun forMaps(): ResourcePaths = mapInstance

    @JvmStatic
    fun forImages(): ResourcePaths = imgInstance

    @JvmStatic
    fun forDirs(): ResourcePaths = dirInstance

    @JvmStatic
    fun forMusic(): ResourcePaths = musicInstance

    /**
     * The default instance uses the ARCH context.
     */
    @JvmStatic
    fun get(): ResourcePaths = archInstance

  }
}
