/*
 * Shows a modeless, undecorated dialog that lists six fixed crown packs and lets the player buy
 * one through Steam. The constructor builds the title, a scrollable list and the
 * Purchase/OK/Cancel buttons, makes Purchase the default button and displays the dialog at once.
 * Selecting a row enables Purchase. Pressing it runs maybePurchaseCrowns later on the event
 * thread, which refuses while a Steam transaction is pending, asks for confirmation, closes the
 * dialog and passes the chosen item to Steam. The list rows, renderer and purchase lookup all read
 * the shared DATA catalogue, so a row index is also a DATA index.
 */
package wyvern.client.dialogs

import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.Image
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListModel
import javax.swing.ImageIcon
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import wyvern.client.GameWindow
import wyvern.client.ImageLoader
import wyvern.client.Steam
import wyvern.client.util.SwingUtils
import wyvern.client.util.WyvernUIButton
import wyvern.common.util.SwingListCellRenderer

class CrownsDialog(val gameWindow: GameWindow) : EscapeDialog(gameWindow, "Buy Crowns", false) {
    /**
     * Assigned only in addButtons, which runs after addCrownList, so the list's selection listener
     * reaches it through a safe call.
     */
    private var purchaseButton: WyvernUIButton? = null

    private var crownList: CrownList? = null

    init {
        isUndecorated = true
        background = Color.BLACK
        val pane = SwingUtils.ImageContentPane()
        contentPane = pane
        pane.putClientProperty("name", "Crowns content pane")
        val panel = JPanel()
        panel.border = EmptyBorder(10, 30, 10, 30)
        panel.isOpaque = false
        panel.putClientProperty("name", "outerMostChildOfContentPane")
        panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)
        pane.add(panel)
        addUI(panel)
        SwingUtils.roundCorners(this)
        // Must follow addUI, because purchaseButton is still null until addButtons has run.
        rootPane.defaultButton = this.purchaseButton
        // Creating a CrownsDialog is enough to display it; no separate show call is needed.
        showDialog()
    }

    private fun addUI(pane: JPanel) {
        addVerticalSpacer(pane)
        SwingUtils.addTitle(pane, "Buy Crowns")
        addVerticalSpacer(pane)
        addCrownList(pane)
        addVerticalSpacer(pane)
        addVerticalSpacer(pane)
        addVerticalSpacer(pane)
        addButtons(pane)
        addVerticalSpacer(pane)
    }

    private fun addVerticalSpacer(pane: JPanel) {
        // Each spacer is a zero-width rigid area 9 pixels tall, so the three spacers before the
        // buttons leave a 27-pixel gap.
        val spacer = 9
        pane.add(Box.createRigidArea(Dimension(0, spacer)))
    }

    private fun addCrownList(pane: JPanel) {
        this.crownList = CrownList()
        val scrollPane = JScrollPane(this.crownList,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
        scrollPane.isOpaque = false
        scrollPane.viewport.isOpaque = false
        scrollPane.putClientProperty("name", "Crowns JScrollPane")
        // The maximum height matches the preferred 500, so the vertical BoxLayout cannot stretch
        // the list taller. Width is capped at the game window's width.
        scrollPane.maximumSize = Dimension(gameWindow.width, 500)
        scrollPane.preferredSize = Dimension(350, 500)
        pane.add(scrollPane)
    }

    private fun addButtons(pane: JPanel) {
        val button = WyvernUIButton("Purchase")
        button.apply {
            // invokeLater runs the purchase flow after the current action event finishes, not
            // inside it.
            addActionListener { SwingUtilities.invokeLater { maybePurchaseCrowns() } }
            // Starts disabled; CrownList's selection listener enables it, and nothing here
            // disables it again.
            isEnabled = false
        }
        addOKCancelButtons(pane, button)
        this.purchaseButton = button
    }

    private fun showDialog() {
        SwingUtils.roundCorners(this)
        pack()
        setLocationRelativeTo(this.parent)
        isVisible = true
    }

    private fun maybePurchaseCrowns() {
        // This check returns before closeDialog, so the dialog stays open after this message.
        if (Steam.hasPendingTransaction()) {
            WOptionPane.showMessageDialog(gameWindow,
                                          "You have a pending transaction that needs to clear.",
                                          "Unable to Purchase", 1)
            return
        }

        if (null != crownList) {
            // Rows were added from DATA in order, so the selected index picks the matching DATA
            // entry directly.
            val index = crownList!!.selectedIndex
            val item = CrownsDialog.DATA[index]
            val title = "Purchase Wyvern Crowns"
            // For the 50 pack, 3.99 becomes "$3.99", giving "Buy 50 Crowns for $3.99?".
            val price = String.format("$%.2f", item.price)
            val message = "Buy ${item.numCrows} Crowns for $price?"
            val optionPane = WOptionPane.showConfirmDialog(
                gameWindow, message, title, 3)
            // The dialog closes whichever answer is given, before the purchase starts or the
            // cancellation is reported.
            closeDialog()
            // 0 means the player confirmed the purchase
            if (0 == optionPane) {
                purchaseCrowns(item)
                return
            } else {
                gameWindow.message("Crown purchase cancelled.")
                return
            }
        }

        // Reached only when crownList is null, that is, before addCrownList has run.
        gameWindow.message("Unable to purchase Crowns")
    }

    private fun purchaseCrowns(item: CrownListItem) {
        // This check comes after the confirmation, so without Steam the player confirms first and
        // only then sees this message.
        if (!Steam.isSteamConfigured) {
            gameWindow.message("Crown purchases unavailable - not connected to Steam.")
            return
        }

        Steam.startCrownPurchase(item)
    }

    /**
     * price is in dollars. savings is a whole percentage that the renderer shows only when it is
     * non-zero. sku holds one of the companion's pack identifiers.
     */
    data class CrownListItem(val image: Image,
                             val title: String,
                             val price: Double,
                             val savings: Int,
                             val numCrows: Int,
                             val sku: String)

    companion object {
        private const val CROWNS_10_PACK = "dalrodor.wyvern.crowns10pack"
        private const val CROWNS_50_PACK = "dalrodor.wyvern.crowns50pack"
        private const val CROWNS_150_PACK = "dalrodor.wyvern.crowns150pack"
        private const val CROWNS_400_PACK = "dalrodor.wyvern.crowns400pack"
        private const val CROWNS_1000_PACK = "dalrodor.wyvern.crowns1000pack"
        private const val CROWNS_2500_PACK = "dalrodor.wyvern.crowns2500pack"

        /**
         * The images load once, when the companion is first used. The !! throws there if a
         * resource is missing.
         */
        private val CROWN1 = ImageLoader.loadImage("/wyvern_crown.png")!!
        private val CROWN2 = ImageLoader.loadImage("/wyvern_crown2.png")!!
        private val CROWN3 = ImageLoader.loadImage("/wyvern_crown3.png")!!
        private val CROWN4 = ImageLoader.loadImage("/wyvern_crown4.png")!!
        private val CROWN5 = ImageLoader.loadImage("/wyvern_crown5.png")!!
        private val CROWN6 = ImageLoader.loadImage("/wyvern_crown6.png")!!

        /**
         * List order sets the row order and the row-to-item index mapping. Each savings value
         * matches the discount against buying 10-packs. For example, 50 crowns cost five 10-packs
         * at 0.99, which is 4.95; 3.99 / 4.95 ≈ 0.81, giving 19%.
         */
        val DATA : List<CrownListItem> = listOf(
            CrownListItem(CROWN1, "10 Wyvern Crowns", 0.99, 0, 10, CrownsDialog.CROWNS_10_PACK),
            CrownListItem(CROWN2, "50 Wyvern Crowns", 3.99, 19, 50, CrownsDialog.CROWNS_50_PACK),
            CrownListItem(CROWN3, "150 Wyvern Crowns", 9.99, 33, 150, CrownsDialog.CROWNS_150_PACK),
            CrownListItem(CROWN4, "400 Wyvern Crowns", 24.99, 37, 400, CrownsDialog.CROWNS_400_PACK),
            CrownListItem(CROWN5, "1000 Wyvern Crowns", 49.99, 50, 1000, CrownsDialog.CROWNS_1000_PACK),
            CrownListItem(CROWN6, "2500 Wyvern Crowns", 99.99, 60, 2500, CrownsDialog.CROWNS_2500_PACK)
        )
    }

    class CrownCellRenderer : SwingListCellRenderer() {
        override fun getListCellRendererComponent
            (list: JList<out Any>?, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component
        {
            this.isOpaque = false
            // The cast throws for any value that is not a CrownListItem, so this renderer suits
            // only CrownList.
            val item = value as CrownListItem
            this.icon = ImageIcon(item.image)
            // For the 10 pack, savings is 0, so no savings paragraph is added.
            val savings = if (item.savings == 0) "" else "<p><em>Savings: ${item.savings}%</em></p>"
            // The "$" before "${" is a literal dollar sign. The price appears in Double's default
            // text, not the two-decimal format used in the confirmation.
            val valueMsg = """
                <html>
                  <body>
                    <p>${item.title}</p>
                    <p>$${item.price}</p>
                    ${savings}
                  </body>
                </html>
            """.trimIndent()
            // The HTML string, not the item, goes to the superclass, so its label shows the
            // formatted text. Colour and a one-point larger font are then applied on top of its
            // settings.
            val component = super.getListCellRendererComponent(list, valueMsg, index, isSelected, cellHasFocus)
            component.foreground = if (isSelected) GameWindow.ARTIFACT else GameWindow.textColor
            component.font = Font(component.font.name, component.font.style, component.font.size + 1)
            putClientProperty("name", "CrownListItem cell")
            return component
        }
    }

    /**
     * An inner class, so its selection listener can reach the dialog's purchaseButton.
     */
    inner class CrownList : JList<CrownListItem>() {
        private val listModel = DefaultListModel<CrownListItem>()

        init {
            this.model = listModel
            // Sized to show all six rows, although the scroll pane's preferred size still fixes
            // the viewport at 350×500.
            visibleRowCount = CrownsDialog.DATA.size
            cellRenderer = CrownsDialog.CrownCellRenderer()
            addRows()
            isOpaque = false
            // Any selection event enables Purchase; it is never turned off again.
            addListSelectionListener { _ -> purchaseButton?.isEnabled = true }
            putClientProperty("name", "CrownList (JList)")
        }

        private fun addRows() {
            // Copies every DATA entry in order, which keeps model indices equal to DATA indices.
            for (i in CrownsDialog.DATA.indices) {
                listModel.addElement(CrownsDialog.DATA[i])
            }
        }
    }
}
