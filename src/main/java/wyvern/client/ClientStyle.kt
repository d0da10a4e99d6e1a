/*
 * Holds the client's style settings (colour scheme, HP bar mode and map integer scaling) and
 * derives colours, textured images and font defaults from the active scheme. The settings are
 * stored in Config, and nothing here caches them: every getter reads Config again, so a change
 * shows on the next read. Each setter writes the user property, saves the user settings and then
 * publishes STYLE_CHANGED so that listeners can react. Images are loaded lazily, once for each
 * light or dark variant, and scaled on load; font defaults are looked up first by scheme and then
 * by config key.
 */
package wyvern.client

import java.awt.Color
import java.awt.Image

import wyvern.client.util.SimplePubSub

/** Style settings for the client UI. */
object ClientStyle {

    // Classic theme colors — muted slate gray palette (light and dark variants).

    // Light theme
    private val CLASSIC_LIGHT_BG = Color(0xCC, 0xCC, 0xCC)
    private val CLASSIC_LIGHT_TEXT = Color(0x00, 0x00, 0x00)
    /**
     * These private values are read only through the scheme-aware getters below, which choose
     * light or dark on every access; under MODERN those getters also return the light values,
     * because they test only isClassicDark.
     */
    private val CLASSIC_LIGHT_ACCENT = Color(0x87, 0x88, 0x9D)

    // Dark theme
    private val CLASSIC_DARK_BG = Color(0x30, 0x30, 0x34)
    /**
     * The dark variants are used only while colorScheme is CLASSIC_DARK; any other scheme,
     * including MODERN, gets the light values.
     */
    private val CLASSIC_DARK_TEXT = Color(0xC8, 0xC8, 0xC8)
    private val CLASSIC_DARK_ACCENT = Color(0x64, 0x66, 0x82)

    /** Background color — scheme-aware. */
    val CLASSIC_BG: Color
        get() = if (isClassicDark) CLASSIC_DARK_BG else CLASSIC_LIGHT_BG

    /** Default text color — scheme-aware. */
    val CLASSIC_TEXT: Color
        get() = if (isClassicDark) CLASSIC_DARK_TEXT else CLASSIC_LIGHT_TEXT

    /** Accent color — scheme-aware. */
    val CLASSIC_ACCENT: Color
        get() = if (isClassicDark) CLASSIC_DARK_ACCENT else CLASSIC_LIGHT_ACCENT

    /** Bevel highlight for raised borders — scheme-aware. */
    val CLASSIC_BEVEL_HIGHLIGHT: Color
        get() = if (isClassicDark) Color(0x50, 0x50, 0x55) else Color(0xFF, 0xFF, 0xFF)

    /** Secondary bevel highlight for depth effect — scheme-aware. */
    val CLASSIC_BEVEL_HIGHLIGHT2: Color
        get() = if (isClassicDark) Color(0x40, 0x40, 0x44) else Color(0xCC, 0xCC, 0xCC)

    /** Bevel shadow for sunken borders — scheme-aware. */
    val CLASSIC_BEVEL_SHADOW: Color
        get() = if (isClassicDark) Color(0x14, 0x14, 0x16) else Color(0x40, 0x40, 0x40)

    /** Secondary bevel shadow for depth effect — scheme-aware. */
    val CLASSIC_BEVEL_SHADOW2: Color
        get() = if (isClassicDark) Color(0x20, 0x20, 0x23) else Color(0x80, 0x80, 0x80)

    /**
     * A factor of 1 makes scaleUp return the loaded image unchanged, so background, parchment and
     * brick textures keep their source size.
     */
    private const val BG_SCALE = 1
    /**
     * Rock textures are doubled: a 32x32 source becomes 64x64.
     */
    private const val ROCK_SCALE = 2

    /**
     * The image is loaded and scaled on first access and then kept for the life of the object;
     * lazy's default synchronized mode means it is built at most once. Because of the !!, a null
     * from ImageLoader throws NullPointerException at that first access, not at startup.
     */
    private val lightBgImage: Image by lazy {
        scaleUp(ImageLoader.loadImage("classic_bg")!!, BG_SCALE)
    }
    private val lightParchmentImage: Image by lazy {
        scaleUp(ImageLoader.loadImage("classic_parchment")!!, BG_SCALE)
    }
    private val lightBrickImage: Image by lazy {
        scaleUp(ImageLoader.loadImage("classic_brick")!!, BG_SCALE)
    }
    /**
     * This is the only light image that uses ROCK_SCALE, so this is where it is upscaled.
     */
    private val lightRockImage: Image by lazy {
        scaleUp(ImageLoader.loadImage("classic_rock")!!, ROCK_SCALE)
    }

    /**
     * The dark images have their own lazy holders, so only the images actually used are ever
     * loaded, and switching scheme keeps both variants cached once each has been read.
     */
    private val darkBgImage: Image by lazy {
        scaleUp(ImageLoader.loadImage("classic_dark_bg")!!, BG_SCALE)
    }
    private val darkParchmentImage: Image by lazy {
        scaleUp(ImageLoader.loadImage("classic_dark_parchment")!!, BG_SCALE)
    }
    private val darkBrickImage: Image by lazy {
        scaleUp(ImageLoader.loadImage("classic_dark_brick")!!, BG_SCALE)
    }
    /**
     * This is the dark counterpart of lightRockImage and is doubled the same way.
     */
    private val darkRockImage: Image by lazy {
        scaleUp(ImageLoader.loadImage("classic_dark_rock")!!, ROCK_SCALE)
    }

    /** Scheme-aware background image — light or dark variant. */
    val classicBgImage: Image get() = if (isClassicDark) darkBgImage else lightBgImage

    /** Scheme-aware parchment image — light or dark variant. */
    val classicParchmentImage: Image get() = if (isClassicDark) darkParchmentImage else lightParchmentImage

    /** Scheme-aware brick image — light or dark variant. */
    val classicBrickImage: Image get() = if (isClassicDark) darkBrickImage else lightBrickImage

    /** Scheme-aware rock image — light or dark variant. */
    val classicRockImage: Image get() = if (isClassicDark) darkRockImage else lightRockImage

    /** Scale up a source image by an integer factor using smooth scaling. */
    internal fun scaleUp(img: Image, scale: Int): Image {
        // Factors of 1 or below return the same instance, so no scaled copy is made and zero or
        // negative factors never reach getScaledInstance.
        if (scale <= 1) return img
        // The new size is the source width times the factor; the observer is null, so no image
        // observer is notified.
        val w = img.getWidth(null) * scale
        val h = img.getHeight(null) * scale
        // SCALE_SMOOTH asks AWT to favour quality over speed when it resizes.
        return img.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH)
    }

    /** Returns true if any classic color scheme is active. */
    val isClassic: Boolean get() = colorScheme == ColorScheme.CLASSIC_LIGHT || colorScheme == ColorScheme.CLASSIC_DARK

    /** Returns true if the classic dark color scheme is active. */
    val isClassicDark: Boolean get() = colorScheme == ColorScheme.CLASSIC_DARK

    /** Color scheme options for the client UI. */
    enum class ColorScheme(val key: String, val label: String) {
        /**
         * The key is the string stored under COLOR_SCHEME_KEY, and the label is the display text;
         * existing saved settings depend on the keys staying the same.
         */
        MODERN("modern", "Modern"),
        /**
         * The stored key here is "classic", not "classic_light", so the key and the constant name
         * must not be assumed to match.
         */
        CLASSIC_LIGHT("classic", "Classic Light"),
        CLASSIC_DARK("classic_dark", "Classic Dark");

        companion object {
            /**
             * A null, unknown or misspelled key falls back to MODERN; for example
             * fromKey("classic_dark") gives CLASSIC_DARK, and fromKey(null) gives MODERN.
             */
            fun fromKey(key: String?): ColorScheme =
                entries.firstOrNull { it.key == key } ?: MODERN
        }
    }

    /** HP bar display mode. */
    enum class HpDisplay(val key: String) {
        /**
         * "overlay" and "bottom" are the only values HP_DISPLAY_KEY can meaningfully hold.
         */
        OVERLAY("overlay"),
        BOTTOM("bottom");

        companion object {
            /**
             * A missing or unrecognised stored value reads as OVERLAY, so the getter below never
             * fails.
             */
            fun fromKey(key: String?): HpDisplay =
                entries.firstOrNull { it.key == key } ?: OVERLAY
        }
    }

    /** Pub/sub topic published when any style setting changes. */
    const val STYLE_CHANGED = "style.changed"

    /**
     * These are the config property names; renaming one would stop previously saved values from
     * being found.
     */
    private const val COLOR_SCHEME_KEY = "style.color.scheme"

    private const val HP_DISPLAY_KEY = "style.hp.display"

    /**
     * Stored as the text form of a Boolean and read back by comparing it with "true".
     */
    private const val INTEGER_SCALING_KEY = "style.map.integer.scaling"

    // --- Color scheme ---

    var colorScheme: ColorScheme
        get() = ColorScheme.fromKey(Config.getProperty(COLOR_SCHEME_KEY))
        set(value) {
            // The property is set before the event is published, so a listener that reads
            // colorScheme in response already sees the new value.
            Config.setUserProperty(COLOR_SCHEME_KEY, value.key)
            // This saves the user settings on every assignment, not in batches.
            Config.saveUserSettings()
            // All three setters share one topic, so the scheme key in the payload is what lets a
            // listener tell which change happened.
            SimplePubSub.publish(STYLE_CHANGED, value.key)
        }

    // --- HP display ---

    var hpDisplay: HpDisplay
        get() = HpDisplay.fromKey(Config.getProperty(HP_DISPLAY_KEY))
        set(value) {
            Config.setUserProperty(HP_DISPLAY_KEY, value.key)
            Config.saveUserSettings()
            // The payload is "overlay" or "bottom", and it goes out on the same STYLE_CHANGED
            // topic as scheme changes.
            SimplePubSub.publish(STYLE_CHANGED, value.key)
        }

    // --- Integer scaling ---

    /** Whether integer scaling is enabled for the map. */
    var integerScaling: Boolean
        get() = Config.getProperty(INTEGER_SCALING_KEY) == "true"
        set(value) {
            // toString writes "true" or "false", which matches the getter's comparison; any other
            // stored text, or none at all, reads as false.
            Config.setUserProperty(INTEGER_SCALING_KEY, value.toString())
            Config.saveUserSettings()
            // Unlike the other setters, the payload here is a fixed tag rather than the new value,
            // so listeners have to read integerScaling themselves.
            SimplePubSub.publish(STYLE_CHANGED, "integerScaling")
        }

    // --- Font defaults for color schemes ---

    /** Default font values per color scheme, keyed by config key. */
    val FONT_DEFAULTS: Map<ColorScheme, Map<String, String>> = mapOf(
        ColorScheme.MODERN to mapOf(
            "style.none.font" to "Verdana",
            "style.none.size" to "14",
            "style.none.style" to "plain",
            "style.info.font" to "Verdana",
            "style.info.size" to "12",
            "style.info.style" to "bold",
            "style.echo.font" to "Verdana",
            "style.echo.size" to "14",
            "style.echo.style" to "plain",
            "style.hit.font" to "Verdana",
            "style.hit.size" to "14",
            "style.hit.style" to "plain",
            "style.damage.font" to "Verdana",
            "style.damage.size" to "14",
            "style.damage.style" to "plain",
            "style.talk.font" to "Verdana",
            "style.talk.size" to "14",
            "style.talk.style" to "plain",
            "style.tell.font" to "Verdana",
            "style.tell.size" to "14",
            "style.tell.style" to "plain",
            "style.wiz.font" to "Verdana",
            "style.wiz.size" to "14",
            "style.wiz.style" to "plain",
            "style.system.font" to "Verdana",
            "style.system.size" to "14",
            "style.system.style" to "plain",
            "style.fixed.font" to "Courier",
            "style.fixed.size" to "14",
            "style.fixed.style" to "plain",
            "style.whisper.font" to "Verdana",
            "style.whisper.size" to "14",
            "style.whisper.style" to "plain",
            "style.warning.font" to "Verdana",
            "style.warning.size" to "14",
            "style.warning.style" to "plain",
            "style.iap.font" to "Verdana",
            "style.iap.size" to "14",
            "style.iap.style" to "plain",
            "style.shout.font" to "Verdana",
            "style.shout.size" to "14",
            "style.shout.style" to "plain",
            "inv.font" to "Arial",
            "inv.size" to "14",
            "inv.style" to "plain",
        ),
        ColorScheme.CLASSIC_LIGHT to mapOf(
            "style.none.font" to "Times New Roman",
            "style.none.size" to "14",
            "style.none.style" to "plain",
            "style.info.font" to "Times New Roman",
            "style.info.size" to "13",
            "style.info.style" to "bold",
            "style.echo.font" to "Times New Roman",
            "style.echo.size" to "14",
            "style.echo.style" to "plain",
            "style.hit.font" to "Times New Roman",
            "style.hit.size" to "14",
            "style.hit.style" to "plain",
            "style.damage.font" to "Times New Roman",
            "style.damage.size" to "14",
            "style.damage.style" to "plain",
            "style.talk.font" to "Times New Roman",
            "style.talk.size" to "14",
            "style.talk.style" to "plain",
            "style.tell.font" to "Times New Roman",
            "style.tell.size" to "14",
            "style.tell.style" to "plain",
            "style.wiz.font" to "Times New Roman",
            "style.wiz.size" to "14",
            "style.wiz.style" to "plain",
            "style.system.font" to "Times New Roman",
            "style.system.size" to "14",
            "style.system.style" to "plain",
            "style.fixed.font" to "Courier New",
            "style.fixed.size" to "13",
            "style.fixed.style" to "plain",
            "style.whisper.font" to "Times New Roman",
            "style.whisper.size" to "14",
            "style.whisper.style" to "italic",
            "style.warning.font" to "Times New Roman",
            "style.warning.size" to "14",
            "style.warning.style" to "bold",
            "style.iap.font" to "Times New Roman",
            "style.iap.size" to "14",
            "style.iap.style" to "plain",
            "style.shout.font" to "Times New Roman",
            "style.shout.size" to "14",
            "style.shout.style" to "bold",
            "inv.font" to "Tahoma",
            "inv.size" to "12",
            "inv.style" to "plain",
        ),
        ColorScheme.CLASSIC_DARK to mapOf(
            "style.none.font" to "Times New Roman",
            "style.none.size" to "14",
            "style.none.style" to "plain",
            "style.info.font" to "Times New Roman",
            "style.info.size" to "13",
            "style.info.style" to "bold",
            "style.echo.font" to "Times New Roman",
            "style.echo.size" to "14",
            "style.echo.style" to "plain",
            "style.hit.font" to "Times New Roman",
            "style.hit.size" to "14",
            "style.hit.style" to "plain",
            "style.damage.font" to "Times New Roman",
            "style.damage.size" to "14",
            "style.damage.style" to "plain",
            "style.talk.font" to "Times New Roman",
            "style.talk.size" to "14",
            "style.talk.style" to "plain",
            "style.tell.font" to "Times New Roman",
            "style.tell.size" to "14",
            "style.tell.style" to "plain",
            "style.wiz.font" to "Times New Roman",
            "style.wiz.size" to "14",
            "style.wiz.style" to "plain",
            "style.system.font" to "Times New Roman",
            "style.system.size" to "14",
            "style.system.style" to "plain",
            "style.fixed.font" to "Courier New",
            "style.fixed.size" to "13",
            "style.fixed.style" to "plain",
            "style.whisper.font" to "Times New Roman",
            "style.whisper.size" to "14",
            "style.whisper.style" to "italic",
            "style.warning.font" to "Times New Roman",
            "style.warning.size" to "14",
            "style.warning.style" to "bold",
            "style.iap.font" to "Times New Roman",
            "style.iap.size" to "14",
            "style.iap.style" to "plain",
            "style.shout.font" to "Times New Roman",
            "style.shout.size" to "14",
            "style.shout.style" to "bold",
            "inv.font" to "Tahoma",
            "inv.size" to "12",
            "inv.style" to "plain",
        ),
    )

    /** Get the default font value for a given config key under the current color scheme. */
    fun fontDefault(key: String): String? {
        // The scheme is read from Config once, so both lookups below use the same scheme.
        val scheme = colorScheme
        // Returns null if the scheme has no entry in FONT_DEFAULTS.
        val map = FONT_DEFAULTS[scheme] ?: return null
        // Keys not listed return null; for example "inv.size" gives "14" under MODERN and "12"
        // under either classic scheme, while "style.whisper.style" is "plain" under MODERN and
        // "italic" under the classic schemes.
        return map[key]
    }
}
