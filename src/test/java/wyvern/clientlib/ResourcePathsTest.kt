/*
 * Tests how ResourcePaths converts between shorthand, canonical and absolute paths for archetypes,
 * images and maps, using a temporary root that holds one archetype file and one monster image.
 */
package wyvern.clientlib

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class ResourcePathsTest {
  /**
   * Companion properties are initialized when the test class loads, so wyvern.root and the files
   * exist before any test calls ResourcePaths.
   */
  companion object {
    // The root is read once, when ResourcePaths is first used.
    private val root: File = Files.createTempDirectory("wyvern-root").toFile().also { root ->
      System.setProperty("wyvern.root", root.path)
      File(root, "content/arch/items").mkdirs()
      File(root, "content/arch/items/sword.arch").writeText("")
      File(root, "content/art/game/monster").mkdirs()
      File(root, "content/art/game/monster/orc.S.png").writeText("")
    }
    /**
     * Backslashes become slashes and a slash is appended, so a root like C:\t\wyvern-root1 becomes
     * "C:/t/wyvern-root1/" and matches the forward-slash paths asserted below.
     */
    private val rootPath = root.path.replace('\\', '/') + "/"
  }

  @Test
  fun canonicalizeFindsFilesAndPrefixesPaths() {
    val arch = ResourcePaths.get()
    assertEquals("/arch/items/sword.arch", arch.canonicalize("items/sword"))
    assertEquals("/arch/items/sword.arch", arch.canonicalize(rootPath + "content/arch/items/sword"))
    assertEquals("/arch/items/", arch.canonicalize("items"))
    // There is no shield.arch, but the test still expects the slash conversion and the .arch
    // extension.
    assertEquals("/arch/items/shield.arch", arch.canonicalize("items\\shield"))
    assertEquals("/art/game/monster/orc.S.png", ResourcePaths.forImages().canonicalize("monster/orc"))
    assertEquals("/art/game/monster/", ResourcePaths.forImages().canonicalize("monster"))
    // The root has no maps folder, so the .map extension here cannot come from a file on disk.
    assertEquals("/maps/town/inn.map", ResourcePaths.forMaps().canonicalize("town/inn"))
  }

  @Test
  fun shorthandAndAbsolutePaths() {
    val arch = ResourcePaths.get()
    assertEquals("items/sword", arch.toShorthandPath("/arch/items/sword.arch"))
    assertEquals("monster/orc.S.png", ResourcePaths.forImages().toShorthandPath("monster/orc"))
    assertEquals("wiz/bob/pet", arch.toShorthandPath("/wiz/bob/pet.arch"))
    assertEquals(rootPath + "content/arch/items/sword.arch", arch.toAbsolutePath("items/sword"))
    assertEquals(rootPath + "content/art/game/x.png", ResourcePaths.forImages().toAbsolutePath(rootPath + "content/art/game/x"))
  }

  @Test
  fun pathWithNoExtensionIsRefused() {
    assertThrows(IllegalArgumentException::class.java) { ResourcePaths.get().canonicalize("/py/thing") }
  }
}
