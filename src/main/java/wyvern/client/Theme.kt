/*
 * Installs Swing defaults into the process-wide UIManager table for the color scheme held in
 * ClientStyle.colorScheme; load picks one of three loaders, and each writes keys straight into
 * that shared table, which Swing reads when a component's UI is installed or updated. The modern
 * loader sets gold-on-dark-red colors and removes many keys. Both classic loaders pass an
 * eight-color palette to applyClassicColors, and the dark one then overwrites some text and
 * scrollbar keys, so its overrides must run after the shared call. Keys a scheme does not touch
 * keep whatever an earlier call left.
 */
package wyvern.client

import java.awt.Color
import java.awt.Font
import java.awt.Insets
import javax.swing.UIManager
import javax.swing.plaf.ColorUIResource
import javax.swing.plaf.FontUIResource

object Theme {
    /**
     * Reads the scheme once and runs at most one loader; a scheme other than these three leaves
     * every key as it was.
     */
    fun load() {
        val colorScheme = ClientStyle.colorScheme
        if (colorScheme == ClientStyle.ColorScheme.MODERN) {
            loadModern()
        } else if (colorScheme == ClientStyle.ColorScheme.CLASSIC_LIGHT) {
            loadClassic()
        } else if (colorScheme == ClientStyle.ColorScheme.CLASSIC_DARK) {
            loadClassicDark()
        }
    }

    private fun loadModern() {
        val darkRed = ColorUIResource(Client.DARK_RED)
        // All four components are zero, so this color is fully transparent; it is used only as the
        // tabbed pane background.
        val clear = ColorUIResource(Color(0, 0, 0, 0))
        val gold = ColorUIResource(GameWindow.GOLD)
        val black = ColorUIResource(Color.black)

        // The modern tooltip font is 18 points, against 14 in the classic schemes.
        UIManager.put("ToolTip.font", FontUIResource("SansSerif", Font.PLAIN, 18))
        UIManager.put("window", black)
        UIManager.put("text", gold)
        UIManager.put("textText", gold)
        UIManager.put("infoText", gold)
        UIManager.put("control", gold)
        UIManager.put("MenuBar.background", darkRed)
        UIManager.put("MenuBar.foreground", gold)
        UIManager.put("MenuItem.background", darkRed)
        UIManager.put("MenuItem.foreground", gold)
        UIManager.put("Menu.acceleratorForeground", gold)
        UIManager.put("MenuItem.acceleratorForeground", gold)
        UIManager.put("MenuItem.opaque", true)
        UIManager.put("PopupMenu.background", darkRed)
        UIManager.put("PopupMenu.foreground", gold)
        UIManager.put("CheckBoxMenuItem.background", darkRed)
        UIManager.put("CheckBoxMenuItem.foreground", gold)
        UIManager.put("CheckBoxMenuItem.acceleratorForeground", gold)
        UIManager.put("RadioButtonMenuItem.background", darkRed)
        UIManager.put("RadioButtonMenuItem.foreground", gold)
        UIManager.put("MenuItem.foreground", gold)
        // Slider and some button colors come from hex strings through color, unlike the named
        // colors above.
        UIManager.put("Slider.tickColor", color("888888"))
        UIManager.put("Slider.focusColor", color("888888"))
        UIManager.put("Slider.disabledTickColor", color("555555"))
        UIManager.put("Slider.trackValueColor", color("b5af9a"))
        UIManager.put("Slider.trackColor", color("2b2b2b"))
        UIManager.put("Slider.thumbColor", color("b5af9a"))
        UIManager.put("Slider.thumbBorderColor", gold)
        UIManager.put("Slider.thumbBorderColorDisabled", color("444444"))
        UIManager.put("OptionPane.background", darkRed)
        UIManager.put("OptionPane.foreground", gold)
        UIManager.put("OptionPane.messageForeground", gold)
        UIManager.put("TabbedPane.background", clear)
        UIManager.put("TabbedPane.foreground", gold)
        UIManager.put("TabbedPane.inactiveUnderlineColor", gold)
        UIManager.put("Button.foreground", gold)
        UIManager.put("Button.startBackground", color("222222"))
        UIManager.put("Button.endBackground", black)
        UIManager.put("Spinner.background", darkRed)
        UIManager.put("CheckBox.icon.checkmarkColor", gold)
        UIManager.put("TextField.background", black)
        UIManager.put("TextArea.background", black)
        UIManager.put("ComboBox.padding", Insets(0, 0, 0, 0))
        UIManager.put("ComboBox.buttonArrowColor", Color.GRAY)
        UIManager.put("ComboBox.foreground", gold)
        UIManager.put("ComboBox.background", darkRed)
        UIManager.put("ComboBox.popupBackground", darkRed)
        UIManager.put("TextField.foreground", gold)
        UIManager.put("TextArea.foreground", gold)

        // UIManager.put with a null value removes the developer-set entry, so each key below falls
        // back to the look and feel's own default. Most of them are keys the classic loaders set,
        // such as selection, focus, scrollbar, split pane and button arc, so switching from a
        // classic scheme to modern does not keep classic values.
        UIManager.put("ScrollBar.width", null)
        UIManager.put("ScrollBar.thumbArc", null)
        UIManager.put("ScrollBar.thumbInsets", null)
        UIManager.put("ScrollBar.track", null)
        UIManager.put("ScrollBar.thumb", null)
        UIManager.put("ScrollBar.hoverThumbColor", null)
        UIManager.put("ScrollBar.pressedThumbColor", null)
        UIManager.put("ScrollBar.showButtons", null)
        UIManager.put("SplitPane.background", null)
        UIManager.put("SplitPaneDivider.draggingColor", null)
        UIManager.put("SplitPaneDivider.gripDotColor", null)
        UIManager.put("SplitPaneDivider.gripColor", null)
        UIManager.put("Button.arc", null)
        UIManager.put("Button.focusedBorderColor", null)
        UIManager.put("Button.default.focusColor", null)
        UIManager.put("CheckBox.icon.focusedBorderColor", null)
        UIManager.put("TextField.focusedBorderColor", null)
        UIManager.put("TextField.selectionBackground", null)
        UIManager.put("TextField.selectionForeground", null)
        UIManager.put("TextArea.selectionBackground", null)
        UIManager.put("TextArea.selectionForeground", null)
        UIManager.put("List.selectionBackground", null)
        UIManager.put("List.selectionForeground", null)
        UIManager.put("List.selectionInactiveBackground", null)
        UIManager.put("List.selectionInactiveForeground", null)
        UIManager.put("Table.selectionBackground", null)
        UIManager.put("Table.selectionForeground", null)
        UIManager.put("Component.focusColor", null)
        UIManager.put("Component.focusedBorderColor", null)
        UIManager.put("TabbedPane.selectedBackground", null)
        UIManager.put("TabbedPane.underlineColor", null)
        UIManager.put("TabbedPane.focusColor", null)
        UIManager.put("MenuItem.selectionBackground", null)
        UIManager.put("MenuItem.selectionForeground", null)
        UIManager.put("Menu.selectionBackground", null)
        UIManager.put("Menu.selectionForeground", null)
        UIManager.put("CheckBoxMenuItem.selectionBackground", null)
        UIManager.put("CheckBoxMenuItem.selectionForeground", null)
        UIManager.put("RadioButtonMenuItem.selectionBackground", null)
        UIManager.put("RadioButtonMenuItem.selectionForeground", null)
        UIManager.put("ComboBox.selectionBackground", null)
        UIManager.put("ComboBox.selectionForeground", null)
        UIManager.put("ComboBox.focusedBorderColor", null)
    }

    /**
     * Prefixes "0x" so Color.decode reads the six digits as hexadecimal RGB; for example "888888"
     * becomes 0x888888, a gray of (136, 136, 136). A string that is not valid hex makes
     * Color.decode throw NumberFormatException.
     */
    private fun color(spec: String): ColorUIResource {
        return ColorUIResource(Color.decode("0x$spec"))
    }

    /**
     * Light classic Swing theme with flat style
     */
    private fun loadClassic() {
        val gray = ColorUIResource(Color(192, 192, 192))      // Control gray
        val darkGray = ColorUIResource(Color(128, 128, 128))  // Shadow gray
        // Order at the call below: lightGray is the background, black the text, white the
        // highlight, gray the mid tone and darkGray the shadow.
        val lightGray = ColorUIResource(ClientStyle.CLASSIC_BG)
        val black = ColorUIResource(Color.black)
        val white = ColorUIResource(Color.white)
        val accent = ColorUIResource(ClientStyle.CLASSIC_ACCENT)
        // The two accent shades feed accelerators, checkmarks and slider borders (dark) and
        // inactive and text selection (light).
        val accentDark = ColorUIResource(Color(100, 100, 120))
        val accentLight = ColorUIResource(Color(177, 177, 190))

        // Arguments are positional and share one type, so a swapped pair still compiles but paints
        // the wrong roles.
        applyClassicColors(lightGray, black, white, gray, darkGray, accent, accentDark, accentLight)
    }

    /**
     * Dark classic Swing theme
     */
    private fun loadClassicDark() {
        // white is a light gray of 220 here and serves as the highlight, which the shared call
        // also uses for text field and text area backgrounds; the overrides below replace those
        // backgrounds.
        val bg = ColorUIResource(ClientStyle.CLASSIC_BG)
        val fg = ColorUIResource(ClientStyle.CLASSIC_TEXT)
        val white = ColorUIResource(Color(220, 220, 220))
        val midGray = ColorUIResource(Color(72, 72, 78))
        val darkGray = ColorUIResource(Color(36, 36, 40))
        val accent = ColorUIResource(ClientStyle.CLASSIC_ACCENT)
        val accentDark = ColorUIResource(Color(75, 76, 100))
        val accentLight = ColorUIResource(Color(120, 122, 150))

        // The overrides below must come after this call, because applyClassicColors writes the
        // same text and scrollbar keys and would overwrite them.
        applyClassicColors(bg, fg, white, midGray, darkGray, accent, accentDark, accentLight)

        // Dark-specific overrides
        UIManager.put("TextField.background", ColorUIResource(Color(32, 32, 36)))
        // Replaces the light highlight background with a near-black one, and switches text
        // selection from accentLight with fg text to accentDark with the light highlight text.
        UIManager.put("TextArea.background", ColorUIResource(Color(32, 32, 36)))
        UIManager.put("TextField.foreground", fg)
        UIManager.put("TextArea.foreground", fg)
        UIManager.put("TextField.selectionBackground", accentDark)
        UIManager.put("TextField.selectionForeground", white)
        UIManager.put("TextArea.selectionBackground", accentDark)
        UIManager.put("TextArea.selectionForeground", white)
        // The shared call sets the track to midTone and the thumb to shadow; here the roles swap,
        // with darkGray as the track and midGray as the thumb.
        UIManager.put("ScrollBar.track", darkGray)
        UIManager.put("ScrollBar.thumb", midGray)
        UIManager.put("ScrollBar.hoverThumbColor", ColorUIResource(Color(90, 90, 96)))
        UIManager.put("ScrollBar.pressedThumbColor", ColorUIResource(Color(100, 100, 108)))
    }

    /**
     * Roles of the palette: bg backs windows, menus, panes and controls; fg is text; highlight is
     * the text on selected items and the text field background; midTone fills tracks and the
     * button gradient end; shadow marks ticks, the scrollbar thumb and inactive tab underlines;
     * accent marks selection and focus; accentDark marks accelerators and checkmarks; accentLight
     * marks inactive list selection, text selection and secondary focus.
     */
    private fun applyClassicColors(bg: ColorUIResource, fg: ColorUIResource,
                                   highlight: ColorUIResource, midTone: ColorUIResource,
                                   shadow: ColorUIResource, accent: ColorUIResource,
                                   accentDark: ColorUIResource, accentLight: ColorUIResource) {
        UIManager.put("ToolTip.font", FontUIResource("SansSerif", Font.PLAIN, 14))
        UIManager.put("window", bg)
        UIManager.put("text", fg)
        UIManager.put("textText", fg)
        UIManager.put("infoText", fg)
        UIManager.put("control", bg)

        // Menu bar and menu items
        UIManager.put("MenuBar.background", bg)
        UIManager.put("MenuBar.foreground", fg)
        UIManager.put("MenuItem.background", bg)
        UIManager.put("MenuItem.foreground", fg)
        // Selected menu entries use accent as the background with highlight text, and the same
        // pair repeats for checkbox, radio, combo, list and table selections.
        UIManager.put("MenuItem.selectionBackground", accent)
        UIManager.put("MenuItem.selectionForeground", highlight)
        UIManager.put("Menu.selectionBackground", accent)
        UIManager.put("Menu.selectionForeground", highlight)
        UIManager.put("Menu.acceleratorForeground", accentDark)
        UIManager.put("MenuItem.acceleratorForeground", accentDark)
        UIManager.put("MenuItem.opaque", true)
        UIManager.put("PopupMenu.background", bg)
        UIManager.put("PopupMenu.foreground", fg)
        UIManager.put("CheckBoxMenuItem.background", bg)
        UIManager.put("CheckBoxMenuItem.foreground", fg)
        UIManager.put("CheckBoxMenuItem.selectionBackground", accent)
        UIManager.put("CheckBoxMenuItem.selectionForeground", highlight)
        UIManager.put("CheckBoxMenuItem.acceleratorForeground", accentDark)
        UIManager.put("RadioButtonMenuItem.background", bg)
        UIManager.put("RadioButtonMenuItem.foreground", fg)
        UIManager.put("RadioButtonMenuItem.selectionBackground", accent)
        UIManager.put("RadioButtonMenuItem.selectionForeground", highlight)

        // Sliders
        UIManager.put("Slider.tickColor", shadow)
        UIManager.put("Slider.focusColor", accent)
        UIManager.put("Slider.disabledTickColor", midTone)
        UIManager.put("Slider.trackValueColor", accent)
        UIManager.put("Slider.trackColor", midTone)
        // The slider thumb takes the background color and gets an accentDark border so it stays
        // visible against the midTone track.
        UIManager.put("Slider.thumbColor", bg)
        UIManager.put("Slider.thumbBorderColor", accentDark)
        UIManager.put("Slider.thumbBorderColorDisabled", midTone)

        // Option pane
        UIManager.put("OptionPane.background", bg)
        UIManager.put("OptionPane.foreground", fg)
        UIManager.put("OptionPane.messageForeground", fg)

        // Tabbed pane
        UIManager.put("TabbedPane.background", bg)
        UIManager.put("TabbedPane.foreground", fg)
        UIManager.put("TabbedPane.selectedBackground", bg)
        UIManager.put("TabbedPane.underlineColor", accent)
        UIManager.put("TabbedPane.inactiveUnderlineColor", shadow)
        UIManager.put("TabbedPane.focusColor", accentLight)

        // Buttons
        UIManager.put("Button.foreground", fg)
        // Buttons run a gradient from bg to midTone, and an arc of 0 keeps their corners square.
        UIManager.put("Button.startBackground", bg)
        UIManager.put("Button.endBackground", midTone)
        UIManager.put("Button.arc", 0)
        UIManager.put("Button.focusedBorderColor", accent)
        UIManager.put("Button.default.focusColor", accentLight)

        UIManager.put("Spinner.background", bg)
        UIManager.put("CheckBox.icon.checkmarkColor", accentDark)
        UIManager.put("CheckBox.icon.focusedBorderColor", accent)

        // Text fields
        UIManager.put("TextField.background", highlight)
        UIManager.put("TextField.foreground", fg)
        UIManager.put("TextField.focusedBorderColor", accent)
        UIManager.put("TextArea.background", highlight)
        UIManager.put("TextArea.foreground", fg)

        // ComboBox
        UIManager.put("ComboBox.padding", Insets(0, 0, 0, 0))
        UIManager.put("ComboBox.buttonArrowColor", fg)
        UIManager.put("ComboBox.foreground", fg)
        UIManager.put("ComboBox.background", bg)
        UIManager.put("ComboBox.popupBackground", bg)
        UIManager.put("ComboBox.selectionBackground", accent)
        UIManager.put("ComboBox.selectionForeground", highlight)
        UIManager.put("ComboBox.focusedBorderColor", accent)

        // List and Table
        UIManager.put("List.selectionBackground", accent)
        UIManager.put("List.selectionForeground", highlight)
        UIManager.put("List.selectionInactiveBackground", accentLight)
        UIManager.put("List.selectionInactiveForeground", fg)
        UIManager.put("Table.selectionBackground", accent)
        UIManager.put("Table.selectionForeground", highlight)

        // Selection
        UIManager.put("TextField.selectionBackground", accentLight)
        UIManager.put("TextField.selectionForeground", fg)
        UIManager.put("TextArea.selectionBackground", accentLight)
        UIManager.put("TextArea.selectionForeground", fg)

        // Focus
        UIManager.put("Component.focusColor", accent)
        UIManager.put("Component.focusedBorderColor", accent)

        // Scrollbars
        UIManager.put("ScrollBar.width", 18)
        UIManager.put("ScrollBar.thumbArc", 0)
        UIManager.put("ScrollBar.thumbInsets", Insets(0, 0, 0, 0))
        UIManager.put("ScrollBar.track", midTone)
        UIManager.put("ScrollBar.thumb", shadow)
        UIManager.put("ScrollBar.hoverThumbColor", ColorUIResource(Color(100, 100, 100)))
        UIManager.put("ScrollBar.pressedThumbColor", ColorUIResource(Color(80, 80, 80)))
        UIManager.put("ScrollBar.showButtons", true)

        // Split pane
        UIManager.put("SplitPane.background", bg)
        UIManager.put("SplitPaneDivider.draggingColor", midTone)
        UIManager.put("SplitPaneDivider.gripDotColor", shadow)
        UIManager.put("SplitPaneDivider.gripColor", bg)
    }
}
