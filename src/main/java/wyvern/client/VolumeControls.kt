/*
 * Builds a vertical panel holding a mute toggle and two volume sliders, and keeps them tied to the
 * audio system and saved settings. Each slider has a SliderListener that pushes its value to
 * AudioManager as a global music or sound gain and then saves user settings. The mute button sends
 * its state to AudioManager and also follows "settings.audio" messages from SimplePubSub. Slider
 * values are loaded from Config only after the listeners are attached, so the first load can
 * itself apply a gain and save.
 */
package wyvern.client

import java.awt.Dimension
import java.awt.Graphics
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSlider
import javax.swing.JToggleButton
import javax.swing.border.EmptyBorder
import javax.swing.event.ChangeEvent
import javax.swing.event.ChangeListener

import wyvern.client.dialogs.Settings
import wyvern.client.music.AudioManager
import wyvern.client.util.SimplePubSub

class VolumeControls(val gameWindow: GameWindow) : JPanel() {
    enum class SoundType { Music, Sound }

    /**
     * Set in addUI before any listener can fire, so setMusicGain and setSoundGain can read them.
     */
    private lateinit var musicSlider: JSlider
    private lateinit var soundSlider: JSlider

    companion object {
        const val SPACING = 10
        const val MUTE_CONTROL_HEIGHT = 25
        const val MUTE_CONTROL_PADDING = 8
    }

    init {
        isOpaque = false
        isFocusable = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = Settings.BORDER
        addUI()
    }

    private fun addUI() {
        // The sliders must exist before setInitialSettings runs at the end of this method.
        musicSlider = makeSlider(SoundType.Music)
        soundSlider = makeSlider(SoundType.Sound)

        add(makeMuteControl())
        add(Box.createVerticalStrut(SPACING))
        add(createControl(musicSlider, "Music"))
        add(Box.createVerticalStrut(SPACING))
        add(createControl(soundSlider, "Sound"))

        setInitialSettings()
    }

    private fun makeSlider(type: SoundType): JSlider {
        val slider = JSlider()
        slider.isFocusable = false
        slider.isOpaque = false
        slider.addChangeListener(SliderListener(type))
        return slider
    }

    private fun createControl(slider: JSlider, text: String): JPanel {
        val panel = JPanel()
        panel.isOpaque = false
        panel.isFocusable = false
        panel.layout = BoxLayout(panel, BoxLayout.X_AXIS)
        panel.add(makeLabel("$text:"))
        panel.add(slider)
        panel.putClientProperty("name", "$text volume panel")
        return panel
    }

    private fun makeLabel(text: String): JLabel {
        val label = JLabel(text)
        label.isFocusable = false
        label.foreground = GameWindow.textColor
        return label
    }

    private inner class MuteButton : JToggleButton() {
        init {
            isOpaque = false
            isFocusable = false
            border = EmptyBorder(0, 0, 0, 0)
            alignmentX = LEFT_ALIGNMENT

            // Selected means muted, so the sound option is passed the inverse of the toggle state.
            addActionListener {
                AudioManager.instance.setSoundOption(!isSelected)
            }
            // A message whose body is exactly "false" selects (mutes) the button; any other body
            // unselects it.
            SimplePubSub.subscribe({ setSelected(it.body == "false") }, "settings.audio")
            // Starts muted when the "audio" property is not set.
            setSelected(!Config.isPropertySet("audio"))
        }

        /**
         * Draws only the current icon, centred, with no button background or border; the casts
         * rely on setSelected having installed ImageIcons during init.
         */
        override fun paintComponent(g: Graphics) {
            val image =
                if (isSelected) (selectedIcon as ImageIcon).image else (icon as ImageIcon).image
            val x = width / 2 - image.getWidth(null) / 2
            val y = height / 2 - image.getHeight(null) / 2

            g.drawImage(image, x, y, null)
        }

        /**
         * Both icons are reloaded and the tooltip is recomputed on every selection change.
         */
        override fun setSelected(b: Boolean) {
            super.setSelected(b)
            icon = ImageIcon(ImageLoader.loadImage("volume_on.png"))
            selectedIcon = ImageIcon(ImageLoader.loadImage("volume_off.png"))
            toolTipText = if (isSelected) "Un-mute audio" else "Mute audio"
        }

    }

    private fun makeMuteControl(): JPanel {
        val panel = JPanel()
        panel.isOpaque = false
        panel.isFocusable = false
        panel.layout = BoxLayout(panel, BoxLayout.X_AXIS)
        panel.putClientProperty("name", "Mute button panel")
        panel.add(makeLabel("Mute:  "))
        panel.add(Box.createRigidArea(Dimension(MUTE_CONTROL_PADDING, MUTE_CONTROL_HEIGHT)))
        panel.add(MuteButton())
        panel.add(Box.createHorizontalGlue())
        return panel
    }

    fun setMusicGain() {
        AudioManager.instance.setGlobalMusicGain(musicSlider.value)
        // Note: be sure to set gain before doing this
        Config.saveUserSettings()
    }

    fun setSoundGain() {
        AudioManager.instance.setGlobalSoundGain(soundSlider.value)
        Config.saveUserSettings()
    }

    /**
     * Every change event, including each step of a drag, applies the gain and saves settings.
     */
    inner class SliderListener(val type: VolumeControls.SoundType) : ChangeListener {
        override fun stateChanged(e: ChangeEvent) {
            if (type == VolumeControls.SoundType.Music) setMusicGain() else setSoundGain()
        }
    }

    private fun setInitialSettings() {
        // A missing or non-numeric property falls back to 50 for music and 30 for sound. A JSlider
        // starts at 50 on a 0 to 100 range, so only a value that differs from 50 fires the
        // listener. For example, sound at 30 applies its gain and saves at startup, while music at
        // 50 triggers nothing.
        Config.getProperty("music.gain")?.toIntOrNull().let { musicSlider.value = it ?: 50 }
        Config.getProperty("sound.gain")?.toIntOrNull().let { soundSlider.value = it ?: 30 }
    }
}
