/*
 * Builds the style settings panel: a color scheme choice, an HP and mana display choice and a
 * pixel scaling checkbox, stacked vertically. Each control writes straight to its ClientStyle
 * property from its action listener, so a change takes effect with no separate apply step. Both
 * radio groups come from createOptionGroup. It hands its ButtonGroup back through the panel's
 * "buttonGroup" client property, which the caller reads to select the button for the current
 * setting.
 */
package wyvern.client.dialogs

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import java.util.Collections
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import wyvern.client.ClientStyle
import wyvern.client.GameWindow

class StylePane(parent: GameWindow) : JPanel() {

    // Renamed on the JVM side so it does not clash with Component.getParent()
    @get:JvmName("getParent_2")
    val parent: GameWindow = parent

    init {
        // Non-opaque so whatever the container paints behind this pane shows through; the inner
        // panels do the same.
        isOpaque = false
        putClientProperty("name", "StylePane")
        layout = BorderLayout()
        border = Settings.BORDER

        // Built once here; the controls read ClientStyle only while being created, so their
        // initial state shows the settings as they stood at construction.
        add(createOptionsPanel(), BorderLayout.CENTER)
    }

    // ================= UI Panel =================

    private fun createOptionsPanel(): JPanel {
        return JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)

            add(createColorSchemeOption())
            add(Box.createVerticalStrut(15))
            add(createHpDisplayOption())
            add(Box.createVerticalStrut(15))
            add(createMapScalingOption())
        }
    }

    // ================= Color Scheme =================

    private fun createColorSchemeOption(): JPanel {
        // The descriptions are built by walking schemes, so position i in the radio group maps
        // back to schemes[i] both in the listener and in the selection lookup below.
        val schemes = ClientStyle.ColorScheme.values()
        // The when is an expression over the enum, so it must be exhaustive: adding a ColorScheme
        // constant fails to compile until it gets a description here.
        val descriptions = schemes.map { scheme ->
            scheme.label to when (scheme) {
                ClientStyle.ColorScheme.MODERN -> "Dark red and gold theme with dragon-scale background"
                ClientStyle.ColorScheme.CLASSIC_LIGHT -> "Light gray backgrounds with dark text (original 2003 look)"
                ClientStyle.ColorScheme.CLASSIC_DARK -> "Dark gray backgrounds with light text (classic layout, dark colors)"
            }
        }.toTypedArray()

        return createOptionGroup("Color Scheme", descriptions) { index ->
            ClientStyle.colorScheme = schemes[index]
        }.also { panel ->
            val group = panel.getClientProperty("buttonGroup") as ButtonGroup
            // ButtonGroup keeps its buttons in the order they were added, so this list lines up
            // with schemes.
            val buttons = Collections.list(group.elements)
            val currentIndex = schemes.indexOf(ClientStyle.colorScheme)
            // indexOf gives -1 when the current scheme is not in the array, and then the first
            // button keeps its default selection from createOptionGroup. Setting isSelected does
            // not fire an action listener, so this does not write the setting back.
            if (currentIndex >= 0) buttons[currentIndex].isSelected = true
        }
    }

    // ================= HP Display =================

    private fun createHpDisplayOption(): JPanel {
        // Order matters: the listener below maps index 0 to OVERLAY and any other index to BOTTOM.
        val options = arrayOf(
            "Overlay" to "Capsule gauges overlaid on the game map",
            "Bottom" to "Stat bar displayed below the game map"
        )

        return createOptionGroup("HP & Mana Display", options) { index ->
            ClientStyle.hpDisplay = if (index == 0) ClientStyle.HpDisplay.OVERLAY else ClientStyle.HpDisplay.BOTTOM
        }.also { panel ->
            val group = panel.getClientProperty("buttonGroup") as ButtonGroup
            val buttons = Collections.list(group.elements)
            // Only BOTTOM needs handling, because createOptionGroup already selects button 0
            // (Overlay); buttons[1] is the second entry of options.
            if (ClientStyle.hpDisplay == ClientStyle.HpDisplay.BOTTOM) {
                buttons[1].isSelected = true
            }
        }
    }

    // ================= Map Scaling =================

    private fun createMapScalingOption(): JPanel {
        return JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)

            add(JLabel("Map Rendering").apply {
                foreground = GameWindow.textColor
                font = font.deriveFont(Font.BOLD, 14f)
            })
            add(Box.createVerticalStrut(5))

            val checkBox = JCheckBox("Perfect Scaling").apply {
                toolTipText = "Snap tile size to whole-number multiples for sharper pixels"
                // The background is picked once from ClientStyle.isClassic when the box is
                // created, by the same rule as the radio buttons.
                background = if (ClientStyle.isClassic) ClientStyle.CLASSIC_BG else Color.BLACK
                foreground = GameWindow.textColor
                isSelected = ClientStyle.integerScaling
                // Inside the apply block the receiver is the checkbox, so isSelected here is the
                // box's own state after the click.
                addActionListener { ClientStyle.integerScaling = isSelected }
            }
            add(checkBox)
        }
    }

    // ================= Helpers =================

    private fun createOptionGroup(
        title: String,
        options: Array<Pair<String, String>>,
        onChange: (Int) -> Unit
    ): JPanel {
        // A fresh group per call makes buttons exclusive only within this one option, not across
        // options.
        val buttonGroup = ButtonGroup()

        return JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)

            add(JLabel(title).apply {
                foreground = GameWindow.textColor
                font = font.deriveFont(Font.BOLD, 14f)
            })
            add(Box.createVerticalStrut(5))

            options.forEachIndexed { index, (label, description) ->
                val radioButton = JRadioButton(label).apply {
                    toolTipText = description
                    background = if (ClientStyle.isClassic) ClientStyle.CLASSIC_BG else Color.BLACK
                    foreground = GameWindow.textColor
                    // The first option is the default selection; callers that know the current
                    // value override it afterwards through the stored group.
                    isSelected = index == 0
                    // index is captured per button, so the callback receives the clicked button's
                    // position in options.
                    addActionListener { onChange(index) }
                }
                buttonGroup.add(radioButton)
                add(radioButton)
            }

            // Store buttonGroup as property for later access by callers
            putClientProperty("buttonGroup", buttonGroup)
        }
    }
}
