package wyvern.client

import java.awt.event.KeyEvent
import javax.swing.JCheckBox
import javax.swing.JSpinner
import javax.swing.JTextField
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import wyvern.client.ClientHarness.waitFor
import wyvern.client.StandInPlay.click
import wyvern.client.StandInPlay.components
import wyvern.client.StandInPlay.connected
import wyvern.client.StandInPlay.heard
import wyvern.client.StandInPlay.pick
import wyvern.client.StandInPlay.send
import wyvern.client.StandInPlay.shown
import wyvern.client.builder.BuilderDialog
import wyvern.client.builder.CreateMap
import wyvern.client.builder.DescEditor
import wyvern.client.builder.ExitEditor
import wyvern.client.builder.ExitProperties
import wyvern.client.builder.LeverEditor
import wyvern.client.builder.MapPropsEditor
import wyvern.client.builder.ResizeMapDialog

class BuilderPlayTest {
    private fun builder(): BuilderDialog {
        val w = connected()
        SwingUtilities.invokeAndWait { w.showBuilderDialog() }
        return w.builder!!
    }

    @Test
    fun menuOffersCreateMap() {
        builder()
        send("#builder menu")
        pick(shown(PopupList::class.java, "Builder"), 2)
        val dialog = shown(CreateMap::class.java)
        SwingUtilities.invokeAndWait {
            val (name, path) = components(dialog, JTextField::class.java)
            name.text = "New Yard"
            path.text = "yard2"
        }
        click(dialog, "Create")
        assertEquals("#map create yard2 15 12 terrain/brick3 New Yard", heard("#map create"))
        send("#builder menu")
        pick(shown(PopupList::class.java, "Builder"), 3)
        heard("#builder props")
        click(shown(MapPropsEditor::class.java), "Cancel")
    }

    @Test
    fun mapPropsAndResize() {
        builder()
        send("#builder props")
        click(shown(MapPropsEditor::class.java), "Set Props")
        heard("#map setProps")
        send("#builder resizeinfo")
        val resize = shown(ResizeMapDialog::class.java)
        SwingUtilities.invokeAndWait { components(resize, JSpinner::class.java).first().let { it.value = it.nextValue } }
        click(resize, "Resize")
        heard("#map resize")
    }

    @Test
    fun toolsAndObjectDescription() {
        val b = builder()
        SwingUtilities.invokeAndWait { b.tools.selectTool("dropper"); b.sendCommand(4, 10) }
        heard("#builder dropper 4 10")
        SwingUtilities.invokeAndWait { b.tools.selectTool("look"); b.sendCommand(4, 10) }
        val editor = shown(DescEditor::class.java)
        SwingUtilities.invokeAndWait {
            val field = components(editor, JTextField::class.java).first()
            field.text = null
            field.text = "an oak ches"
            field.dispatchEvent(KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 't'))
        }
        click(editor, "OK")
        assertEquals("#builder setShortXY 4 10 205 an oak chest", heard("#builder setShortXY"))
        heard("#builder setDescXY 4 10 205")
    }

    @Test
    fun teleporterDestinationAndProperties() {
        builder()
        send("#builder teleporter")
        val editor = shown(ExitEditor::class.java)
        click(editor, "Choose Destination...")
        heard("#builder destinationMaps")
        pick(shown(PopupList::class.java, "Teleporters"), 1)
        waitFor("OK enabled") { components(editor, javax.swing.AbstractButton::class.java).first { it.text == "OK" }.isEnabled }
        click(editor, "OK")
        heard("#builder setExit ")
        send("#builder exitprops")
        val props = shown(ExitProperties::class.java)
        SwingUtilities.invokeAndWait { components(props, JCheckBox::class.java).first().doClick() }
        click(props, "OK")
        heard("#builder setExitPropsXY 10 3 201 ")
    }

    @Test
    fun leverWiring() {
        builder()
        send("#builder lever")
        val editor = shown(LeverEditor::class.java)
        SwingUtilities.invokeAndWait { components(editor, JCheckBox::class.java).first().doClick() }
        click(editor, "OK")
        assertEquals("#builder setLeverTargets 6 8 203 8 8 204 ", heard("#builder setLeverTargets"))
    }
}
