/*
 * Drives the builder dialogs of the connected client the way a player would, and checks the
 * command lines the client sends to the server StandInPlay runs. Each test opens the builder with
 * builder(). It then sends the server's "#builder ..." or "#map ..." lines with send() and waits
 * with shown() for the dialog they bring up. It fills the dialog on the event thread and clicks.
 * heard() then waits for the client's reply. Some tests also open an editor straight from
 * gameWindow with a mostly empty BuilderObject to check how unset fields are sent.
 */
package wyvern.client

import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.JCheckBox
import javax.swing.JSpinner
import javax.swing.JTextField
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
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
import wyvern.client.builder.BuilderTools
import wyvern.client.builder.CreateMap
import wyvern.client.builder.DescEditor
import wyvern.client.builder.ExitEditor
import wyvern.client.builder.ExitProperties
import wyvern.client.builder.LeverEditor
import wyvern.client.builder.MapPropsEditor
import wyvern.client.builder.ResizeMapDialog
import wyvern.client.builder.ResizeWidget
import wyvern.rpc.client.BuilderObject
import wyvern.rpc.client.ExitProps
import wyvern.rpc.client.GateList

class BuilderPlayTest {
    /**
     * Connects, shows the builder dialog on the event thread, and returns it; the !! expects
     * showBuilderDialog to have set the builder field by the time invokeAndWait returns.
     */
    private fun builder(): BuilderDialog {
        val w = connected()
        SwingUtilities.invokeAndWait { w.showBuilderDialog() }
        return w.builder!!
    }

    // Builder mode lifts the VIP limit, which the other tests check, so the builder is closed after each test.
    @AfterEach
    fun closeBuilder() = SwingUtilities.invokeAndWait { ClientHarness.window.builder?.isVisible = false }

    @Test
    fun menuOffersCreateMap() {
        builder()
        send("#builder menu")
        // Entry 2 of the popup titled "Builder" is expected to open CreateMap; entry 3 further
        // down leads to a "#builder props" request instead.
        pick(shown(PopupList::class.java, "Builder"), 2)
        val dialog = shown(CreateMap::class.java)
        SwingUtilities.invokeAndWait {
            // The first two text fields in component order are taken as the name field and the
            // path field.
            val (name, path) = components(dialog, JTextField::class.java)
            name.text = "New Yard"
            path.text = "yard2"
        }
        click(dialog, "Create")
        // The sent line puts the path first, then the size and terrain, and the map name last, so
        // a name with spaces ends the line.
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
        // Clicking Set Props without changing anything still sends a "#map setProps" line.
        click(shown(MapPropsEditor::class.java), "Set Props")
        heard("#map setProps")
        send("#builder resizeinfo")
        val resize = shown(ResizeMapDialog::class.java)
        val (width, height) = components(resize, JSpinner::class.java)
        // Each spinner is raised by one step, so the map first grows by one tile in each
        // direction.
        SwingUtilities.invokeAndWait { width.value = width.nextValue; height.value = height.nextValue }
        val widget = components(resize, ResizeWidget::class.java).first()
        SwingUtilities.invokeAndWait {
            // The old map is dragged one tile right, then the width goes back down.
            widget.dispatchEvent(MouseEvent(widget, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false))
            widget.dispatchEvent(MouseEvent(widget, MouseEvent.MOUSE_DRAGGED, 0, 0, 25, 5, 1, false))
            // This runs after the drag, and it brings the width back down by one step.
            width.value = width.previousValue
        }
        click(resize, "Resize")
        // The last two numbers of the resize line are the offsets of the old map, and they must
        // both be 0.
        assertTrue(heard("#map resize").endsWith(" 0 0"), "the old map stays inside the new one")
    }

    @Test
    fun toolsAndObjectDescription() {
        val b = builder()
        var tool = ""
        // The selected tool is read in a task queued from inside the first one, so it sees
        // whatever the BuilderTools constructor itself queued. flushEdt then waits for that task
        // before tool is checked.
        SwingUtilities.invokeAndWait { val tools = BuilderTools(b); SwingUtilities.invokeLater { tool = tools.selectedTool() } }
        ClientHarness.flushEdt()
        assertEquals("look", tool)
        // With the dropper tool, sendCommand(4, 10) sends the coordinates straight away. With the
        // look tool it opens DescEditor for that spot instead.
        SwingUtilities.invokeAndWait { b.tools.selectTool("dropper"); b.sendCommand(4, 10) }
        heard("#builder dropper 4 10")
        SwingUtilities.invokeAndWait { b.tools.selectTool("look"); b.sendCommand(4, 10) }
        val editor = shown(DescEditor::class.java)
        SwingUtilities.invokeAndWait {
            val field = components(editor, JTextField::class.java).first()
            field.text = null
            // The field is set one character short, and the typed 't' event is expected to append
            // to it, since the sent text is "an oak chest".
            field.text = "an oak ches"
            field.dispatchEvent(KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 't'))
        }
        click(editor, "OK")
        assertEquals("#builder setShortXY 4 10 205 an oak chest", heard("#builder setShortXY"))
        // The same OK also sends a setDescXY line for the same object.
        heard("#builder setDescXY 4 10 205")
        // An object that has only coordinates and a short description set; only the prefix up to
        // "5 10 " is waited for in its setDescXY line.
        SwingUtilities.invokeAndWait { b.gameWindow.editObjDesc(BuilderObject().apply { mapX = 5; mapY = 10; shortDesc = "moss" }) }
        val bare = shown(DescEditor::class.java)
        SwingUtilities.invokeAndWait {
            val field = components(bare, JTextField::class.java).first()
            field.dispatchEvent(KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'y'))
        }
        click(bare, "OK")
        heard("#builder setDescXY 5 10 ")
    }

    @Test
    fun teleporterDestinationAndProperties() {
        val b = builder()
        send("#builder teleporter")
        val editor = shown(ExitEditor::class.java)
        click(editor, "Choose Destination...")
        // Choose Destination asks the server for its destination maps. Picking entry 1 of the
        // "Teleporters" popup then enables OK after the answer arrives, which is why there is a
        // wait.
        heard("#builder destinationMaps")
        pick(shown(PopupList::class.java, "Teleporters"), 1)
        waitFor("OK enabled") { components(editor, javax.swing.AbstractButton::class.java).first { it.text == "OK" }.isEnabled }
        click(editor, "OK")
        heard("#builder setExit ")
        send("#builder exitprops")
        val props = shown(ExitProperties::class.java)
        SwingUtilities.invokeAndWait { components(props, JCheckBox::class.java).first().doClick() }
        click(props, "OK")
        // The coordinates and number come from the server's answer to "#builder exitprops".
        heard("#builder setExitPropsXY 10 3 201 ")
        // Reopens the properties editor with an empty ExitProps, so only the typed 'x' is set.
        SwingUtilities.invokeAndWait { b.gameWindow.editExitProps(BuilderObject().apply { mapX = 10; mapY = 3; exitProps = ExitProps() }) }
        val again = shown(ExitProperties::class.java)
        SwingUtilities.invokeAndWait {
            val field = components(again, JTextField::class.java).first()
            field.dispatchEvent(KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'))
        }
        click(again, "OK")
        // Every line the server has heard is searched, so any setExitPropsXY line that ends in the
        // typed " x" passes.
        waitFor("the typed message") { StandInPlay.server.heard.toList().any { it.startsWith("#builder setExitPropsXY") && it.endsWith(" x") } }
    }

    @Test
    fun leverWiring() {
        val b = builder()
        send("#builder lever")
        val editor = shown(LeverEditor::class.java)
        SwingUtilities.invokeAndWait { components(editor, JCheckBox::class.java).first().doClick() }
        click(editor, "OK")
        // The line gives the lever's three values and then three values for each gate that is
        // wired, here one gate after its box was ticked.
        assertEquals("#builder setLeverTargets 6 8 203 8 8 204 ", heard("#builder setLeverTargets"))
        SwingUtilities.invokeAndWait {
            // A GateList whose lever has only mapX set and whose single gate is unwired.
            b.gameWindow.editLever(GateList().apply { lever = BuilderObject().apply { mapX = 6 }; allGates = listOf(BuilderObject().apply { mapX = 9 }); wiredUp = listOf(false) })
        }
        val bare = shown(LeverEditor::class.java)
        SwingUtilities.invokeAndWait { components(bare, JCheckBox::class.java).first().doClick() }
        click(bare, "OK")
        // Unset coordinates come out as 0, and the lever's unset third value comes out as null.
        heard("#builder setLeverTargets 6 0 null 9 0")
    }
}
