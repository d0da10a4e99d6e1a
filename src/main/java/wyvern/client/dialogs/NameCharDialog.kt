/*
 * Shows an undecorated dialog where the player names the character at the given index of
 * Characters, then asks the server to create that character. Every edit to the text field passes
 * through MyDocFilter. The filter rejects non-letters and over-long text, then restarts a
 * one-second debounce job. When that job fires, checkName applies the length rules and runs a
 * background name-taken query, and it enables the create button only when both pass. Pressing
 * create checks the length again, asks for confirmation, queues the dialog's closing and posts the
 * creation request; a reply of ok clears the chooser cache and connects under the new name.
 */
package wyvern.client.dialogs

import com.google.gson.Gson
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.event.KeyEvent
import java.util.concurrent.Executor
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import javax.swing.text.AbstractDocument
import javax.swing.text.AttributeSet
import javax.swing.text.DocumentFilter
import kong.unirest.Unirest
import kong.unirest.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import wyvern.client.GameWindow
import wyvern.client.ImageCache
import wyvern.client.oauth.Connect
import wyvern.client.oauth.SignIn
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton

/**
 * Dialog for name-submittal
 */
class NameCharDialog(val gameWindow: GameWindow, val index: Int) : EscapeDialog(gameWindow, false) {
    companion object {
        private const val RULES_URI = "https://www.game-host.example/rules"
        private const val MIN_NAME_LENGTH = 3
        /**
         * Both limits are inclusive, so a name of 3 to 11 characters passes the length checks in
         * checkName, maybeCreate and the document filter.
         */
        private const val MAX_NAME_LENGTH = 11

        // warnings
        private const val TOO_LONG = "Max length is $MAX_NAME_LENGTH"
        private const val TOO_SHORT = "Min length is $MIN_NAME_LENGTH"
        private const val TRY_AGAIN = "Try another name"
        private const val ALPHA_ONLY = "Only a-z are allowed in names"

        /**
         * Runs each coroutine block by handing it to SwingUtilities.invokeLater, so code launched
         * on this dispatcher runs on the Swing event thread; it lives in the companion, so every
         * dialog shares it.
         */
        private val swing = Executor(SwingUtilities::invokeLater).asCoroutineDispatcher()
    }

    /**
     * These four fields are filled while addUI builds the components, so they are null only during
     * construction; nameTimer holds the pending debounced check, if there is one.
     */
    private var nameStatus: JLabel? = null
    private var nameField: JTextField? = null
    private var createButton: WyvernUIButton? = null
    private var nameTimer: Job? = null

    /**
     * Building, sizing and showing all happen here, so constructing the dialog is enough to
     * display it.
     */
    init {
        isUndecorated = true

        background = Color.black

        val root = SwingUtils.ImageContentPane()
        contentPane = root
        root.layout = BorderLayout()
        root.putClientProperty("name", "Name Character dialog")

        val pane = JPanel()
        pane.border = EmptyBorder(15, 20, 10, 20)
        pane.isOpaque = false
        pane.putClientProperty("name", "outerMostChildOfContentPane")
        pane.layout = BoxLayout(pane, BoxLayout.Y_AXIS)
        root.add(pane, BorderLayout.CENTER)

        addUI(pane)

        // This must follow addUI, because createButton is assigned only inside makeButtonBar; as
        // the default button it lets Enter trigger the create action while the button is enabled.
        rootPane?.defaultButton = createButton
        // Focus is requested on a later event, so the request is made after the window has been
        // shown.
        SwingUtilities.invokeLater {
            nameField?.requestFocus()
        }
        SwingUtils.roundCorners(this)
        showDialog()
    }

    /**
     * Add the ui components to the root component
     */
    private fun addUI(pane: JPanel) {
        // Height in pixels of the rigid gap placed between the sections and after the last one.
        val spacer = 9

        SwingUtils.addTitle(pane, "Name Your Character")

        pane.add(Box.createRigidArea(Dimension(0, spacer)))
        pane.add(makePreviewArea())

        pane.add(Box.createRigidArea(Dimension(0, spacer)))
        pane.add(makeStatusDisplay())

        pane.add(Box.createRigidArea(Dimension(0, spacer)))
        pane.add(makeNameField())

        pane.add(Box.createRigidArea(Dimension(0, spacer)))
        pane.add(makeRulesLink())

        pane.add(Box.createRigidArea(Dimension(0, spacer)))
        pane.add(makeButtonBar())

        pane.add(Box.createRigidArea(Dimension(0, spacer)))
    }

    /**
     * Create the area that displays the character image, race and gender
     */
    private fun makePreviewArea(): JComponent {
        val previewAreaRoot = Box.createVerticalBox()
        previewAreaRoot.isOpaque = false
        previewAreaRoot.putClientProperty("name", "previewArea root")
        previewAreaRoot.add(Box.createVerticalGlue())

        val charHolder = JPanel()
        charHolder.isOpaque = false
        charHolder.putClientProperty("name", "holder")
        charHolder.border = BorderFactory.createEmptyBorder(10, 0, 0, 0)
        val icon = JLabel()
        // The index selects the character whose image, race and gender the preview shows; the
        // image is scaled by a factor of three.
        icon.icon = ImageCache.scaledIcon(Characters[index].image, 3F)
        charHolder.add(icon)
        previewAreaRoot.add(charHolder)

        previewAreaRoot.add(Box.createVerticalGlue())

        val raceGender = Box.createVerticalBox()
        previewAreaRoot.add(raceGender)
        previewAreaRoot.add(Box.createVerticalGlue())
        raceGender.isOpaque = false
        raceGender.putClientProperty("name", "raceGender")
        val raceName = JLabel()
        raceName.text = Characters.raceName(Characters[index].race)
        raceGender.add(raceName)
        raceName.alignmentX = JLabel.CENTER_ALIGNMENT

        val sexLabel = JLabel()
        sexLabel.text = Characters.sexName(Characters[index].gender)
        sexLabel.font = Font(sexLabel.font.name, Font.ITALIC, sexLabel.font.size)
        sexLabel.alignmentX = JLabel.CENTER_ALIGNMENT
        raceGender.add(sexLabel)

        return previewAreaRoot
    }

    /**
     * Create the area that shows pass/warn/fail status
     */
    private fun makeStatusDisplay(): JComponent {
        val result = Box.createHorizontalBox()
        result.putClientProperty("name", "statusDisplay root")
        result.border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
        result.add(Box.createHorizontalGlue())
        val statusLabel = JLabel()
        // A single space instead of empty text keeps the label at its line height, so showing or
        // clearing a warning does not shift the layout; clearStatus restores the same space.
        statusLabel.text = " "
        statusLabel.font = Font(statusLabel.font.name, Font.ITALIC, statusLabel.font.size)
        statusLabel.foreground = Color.RED
        result.add(statusLabel)
        nameStatus = statusLabel
        result.add(Box.createHorizontalGlue())
        return result
    }

    /**
     * Create the text field for the name
     */
    private fun makeNameField(): JComponent {
        val textField = JTextField()
        textField.isEditable = true
        textField.columns = 25
        // Pinning the maximum size to the preferred size stops the vertical BoxLayout from
        // stretching the field to fill the dialog.
        textField.maximumSize = textField.preferredSize
        val doc = textField.document as AbstractDocument
        // Every insert, replace and removal in the field goes through this filter, and it is the
        // filter that starts validation and the server check.
        doc.documentFilter = MyDocFilter()
        nameField = textField
        return textField
    }

    /**
     * Show a warning in the status area
     */
    private fun setStatus(status: String) {
        nameStatus?.text = status
    }

    /**
     * Hide the status warning
     */
    private fun clearStatus() {
        nameStatus?.text = " "
    }

    private fun enableButton() {
        createButton?.isEnabled = true
    }

    private fun disableButton() {
        createButton?.isEnabled = false
    }

    /**
     * When the text is changed start timer to check name with server
     */
    private fun updateTimer() {
        // Cancelling the previous job before launching a new one means only the last edit in a
        // burst reaches checkName; for example, typing three letters 300 ms apart leads to one
        // check, one second after the third letter.
        nameTimer?.cancel()
        nameTimer = null

        // The check runs on the Swing event thread, and only the network call in checkNameTaken
        // runs in the background, so it does not stall typing. A check cancelled by a later edit
        // does not apply its result.
        nameTimer = GlobalScope.launch(swing) {
            delay(1000L)
            if (nameTimer?.isCancelled == false) {
                checkName()
            }
        }
    }

    /**
     * Check the name for validity
     * @return true if validation passes
     */
    private suspend fun checkName(): Boolean {
        // The Boolean reports the outcome, but the visible results are the button's enabled state
        // and the status text.
        val str = nameField?.text ?: return false
        // Length is checked locally first, so no server request is sent for a name the length
        // rules already reject.
        if (str.length < MIN_NAME_LENGTH) {
            disableButton()
            setStatus(TOO_SHORT)
            return false
        } else if (str.length > MAX_NAME_LENGTH) {
            disableButton()
            setStatus(TOO_LONG)
            return false
        }

        // The blocking query runs on the IO dispatcher, and the coroutine then resumes on the
        // Swing dispatcher, so the button and label below are updated on the event thread.
        if (withContext(Dispatchers.IO) { checkNameTaken(str) }) {
            disableButton()
            setStatus(TRY_AGAIN)
            return false
        } else {
            enableButton()
            clearStatus()
            return true
        }
    }

    /**
     * Make a link to naming rules
     */
    private fun makeRulesLink(): JComponent {
        val result = Box.createHorizontalBox()
        result.putClientProperty("name", "rules link")
        result.border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
        result.add(Box.createHorizontalGlue())
        result.add(SwingUtils.makeLink("See naming rules", RULES_URI))
        result.add(Box.createHorizontalGlue())
        return result
    }

    /**
     * Make the create/cancel button bar
     */
    private fun makeButtonBar(): JComponent {

        val connectButton = WyvernUIButton("Create Character")
        // The button starts disabled; only a passing checkName enables it, and a failing check or
        // maybeCreate's own length check disables it again.
        connectButton.isEnabled = false
        connectButton.actionCommand = "connect"
        createButton = connectButton
        connectButton.addActionListener {
            maybeCreate()
        }

        val cancelButton = WyvernUIButton("Cancel")
        cancelButton.actionCommand = "cancel"
        cancelButton.addActionListener {
            closeDialog()
        }
        // Escape closes the dialog whichever component of the window has focus.
        cancelButton.registerKeyboardAction(
            { closeDialog() },
            "cancel",
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW
        )

        val result = Box.createHorizontalBox()
        result.add(Box.createHorizontalGlue())
        result.add(cancelButton)
        result.add(Box.createHorizontalGlue())
        result.add(connectButton)
        result.add(Box.createHorizontalGlue())

        result.putClientProperty("name", "Create/Cancel buttons")

        return result
    }

    private fun maybeCreate() {
        // Length is checked again because edits do not disable the button, so it can still be
        // enabled from a check of earlier text; the server name check is not repeated here.
        if (nameField!!.text.length < MIN_NAME_LENGTH || nameField!!.text.length > MAX_NAME_LENGTH) {
            disableButton()
            return
        }

        // Any answer other than Create returns true, which leaves this dialog open with its text
        // intact.
        val choice = changedMind()
        if (choice) {
            return
        }

        // Closing is queued rather than done now, so it runs on a later event-thread task and not
        // inside this button listener.
        SwingUtilities.invokeLater(::closeDialog)

        createCharacter()
    }

    private fun changedMind(): Boolean {
        val myButtons = arrayOf("Cancel", "Create")
        val choice = WOptionPane.showOptionDialog(
            gameWindow,
            "Create the character '${nameField!!.text}'?",
            "Create Character",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            myButtons,
            myButtons[1]
        )

        // Index 1 is the Create entry of myButtons, so every other result counts as changing one's
        // mind.
        return choice != 1
    }

    /**
     * Show the dialog
     */
    private fun showDialog() {
        pack()

        setLocationRelativeTo(parent)

        isVisible = true
    }

    private fun createCharacter() {
        val signIn = SignIn(gameWindow)
        // Without stored credentials no request is made, and the sign-in screen is shown instead.
        val credentials = signIn.getCredentials()
        if (credentials == null) {
            gameWindow.showGoogleSignInUI()
            return
        }

        val character = Characters[index]
        val name = nameField!!.text

        // The server receives the email and race name in lowercase, the image path without its
        // player/player_ prefix, and M or F for gender; for example, an image path of
        // player/player_abc is sent as abc.
        val request = CreateCharacterRequest(
            name,
            credentials.email.lowercase(),
            Characters.raceName(character.race).lowercase(),
            character.image.removePrefix("player/player_"),
            if (character.gender == Characters.Gender.MALE) "M" else "F",
            Credentials(
                credentials.provider,
                credentials.authToken
            )
        )

        // The post runs on the calling thread; any failure, including a reply that cannot be read
        // as a JSON object, ends in one generic error dialog.
        try {
            val response = Unirest
                .post("$API_SERVICE_URL/createChar")
                .header("content-type", "application/json")
                .body(request)
                .asJson()
            val jsonResult = response.body.`object`
            handleApiResponse(jsonResult, name)
        } catch (t: Throwable) {
            gameWindow.dialogError("An error occurred; please try again later")
        }
    }

    private fun handleApiResponse(json: JSONObject, name: String) {
        // The reply is parsed again with Gson into CreateCharacterReply, and only a result of
        // exactly ok counts as success.
        val response = Gson().fromJson(json.toString(), CreateCharacterReply::class.java)
        if (response.result == "ok") {
            CharChooser.clearCache()

            val connect = Connect(gameWindow)
            connect.tryConnecting("wyvern", name)
        } else {
            // A missing message falls back to a generic error text.
            gameWindow.dialogError(response.message ?: "Error creating character")
        }
    }

    /**
     * Ask the server whether the name is already in use; any failure counts as taken
     */
    private fun checkNameTaken(name: String): Boolean {
        // Only a result equal to TAKEN marks the name as taken; because the catch returns true, a
        // server or network error also leaves the create button disabled in checkName.
        return try {
            Unirest
                .get("$API_SERVICE_URL/nameTaken")
                .header("content-type", "text/plain; charset=UTF-8")
                .queryString("name", name)
                .asJson()
                .body.`object`.get("result") == "TAKEN"
        } catch (x: Exception) {
            x.printStackTrace()
            true
        }
    }

    /**
     * Checks each edit before it reaches the document: the new text must be letters only, and the
     * resulting content must be at most MAX_NAME_LENGTH long. A rejected edit leaves the document
     * unchanged and does not restart the timer.
     */
    inner class MyDocFilter : DocumentFilter() {
        override fun replace(fb: FilterBypass, offset: Int, length: Int, text: String?, attrs: AttributeSet?) {
            if (!checkAlpha(text)) {
                return
            }
            val oldChars = nameField!!.text
            // Builds the text as it would read after the edit so its length can be tested; for
            // example, replacing 2 characters at offset 1 of hello with a gives halo, 4
            // characters, which is accepted.
            val newChars = oldChars.slice(0 until offset) + (text ?: "") + oldChars.substring(offset + length)
            if (checkTooLong(newChars)) {
                return
            }
            super.replace(fb, offset, length, text, attrs)
            updateTimer()
        }

        override fun insertString(fb: FilterBypass?, offset: Int, string: String?, attr: AttributeSet?) {
            if (!checkAlpha(string)) {
                return
            }
            val oldChars = nameField!!.text
            val snip = string ?: ""
            // For example, inserting ab into a 10-character name gives 12 characters, which
            // checkTooLong rejects with the TOO_LONG warning.
            val newChars = oldChars.slice(0 until offset) + snip + oldChars.substring(offset)
            if (checkTooLong(newChars)) {
                return
            }
            super.insertString(fb, offset, string, attr)
            updateTimer()
        }

        override fun remove(fb: FilterBypass?, offset: Int, length: Int) {
            val oldChars = nameField!!.text
            // Removal shortens the text, so when the content is already within the limit this
            // check passes and only clears the status.
            val newChars = oldChars.slice(0 until offset) + oldChars.substring(offset + length)
            if (checkTooLong(newChars)) {
                return
            }
            super.remove(fb, offset, length)
            updateTimer()
        }

        private fun checkTooLong(newChars: String): Boolean {
            return if (newChars.length <= MAX_NAME_LENGTH) {
                clearStatus()
                false
            } else {
                setStatus(TOO_LONG)
                true
            }
        }

        private fun checkAlpha(string: String?): Boolean {
            // A null string passes. The pattern needs at least one character and accepts upper and
            // lower case ASCII letters, so an empty string, or one such as ab1, is rejected with
            // the ALPHA_ONLY warning.
            if (string != null && !("[a-zA-Z]+".toRegex().matches(string))) {
                setStatus(ALPHA_ONLY)
                return false
            }
            clearStatus()
            return true
        }
    }
}
