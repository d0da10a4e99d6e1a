package wyvern.client

import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Image
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

/**
 * Bottom status bar. It lays out the name, VIP crown, HP/SP/XP gauges, food, load and gold in a
 * grid, and updates them from StatModel callbacks.
 */
class BottomStatView : JPanel(), StatModel.Observer {

    private var playerName: String? = null
    private var xp = 0
    private var level = 0
    private var xpForCurrentLevel = 0
    private var xpForNextLevel = 0
    private var hpMeter: CapsuleGauge? = null
    private var spMeter: CapsuleGauge? = null
    private var foodMeter: CapsuleGauge? = null
    private var shoutMeter: CapsuleGauge? = null
    private var shoutLabel: JLabel? = null
    private var loadMeter: LoadMeter? = null
    private var xpMeter: CapsuleGauge? = null

    // Every label we apply text colour to. Tracked so refreshColors() and
    // rescale() can update them.
    private val textLabels = mutableListOf<JLabel>()
    // Icon labels with the source image cached, so they can be re-rendered at
    // a different size when the panel is resized.
    private val iconLabels = mutableListOf<Pair<JLabel, java.awt.Image>>()

    /**
     * textLabels and iconLabels are declared above this property on purpose. makeLabel() adds to
     * textLabels while the constructor runs, so the list must already be initialised before this
     * line.
     */
    private val nameDisplay: JLabel = makeLabel(NOT_CONNECTED_MSG)
    /**
     * Not created through makeLabel(), so it is not in textLabels. refreshColors() sets its colour
     * separately, and rescale() leaves its font at 13.
     */
    private val vipDisplay: JLabel
    private var rangeHolder: JPanel? = null
    private var goldDisplay: JLabel? = null
    private var xpLabel: JLabel? = null
    private var poisoned: Boolean = false
    private lateinit var foodImage: Image
    private lateinit var loadImage: Image
    private lateinit var goldImage: Image

    /**
     * The stat grid lives in a JPanel child placed between two vertical-glue
     * fillers in this panel's BoxLayout(Y_AXIS), which centres it vertically.
     */
    private var gridPane: JPanel? = null

    init {
        vipDisplay = JLabel("").apply {
            foreground = getTextColor()
            font = Font("Verdana", Font.PLAIN, 13)
        }

        isOpaque = false
        putClientProperty("name", "BottomStatView")
        // Asymmetric padding: small left edge, larger right edge.
        border = EmptyBorder(0, LEFT_MARGIN, 0, RIGHT_MARGIN)
        // Order matters. addUI() dereferences the gauges with !! and reads the lateinit images, so
        // createGauges() and loadImages() must run first.
        createGauges()
        loadImages()
        addUI()

        isFocusable = false

        // reset() runs after addUI() because it uses rangeHolder!!, goldDisplay!! and the gauges
        // that addUI() has placed.
        reset()

        // Every resize recomputes fonts, icons, gauge heights and grid padding from the base
        // constants.
        addComponentListener(object : java.awt.event.ComponentAdapter() {
            override fun componentResized(e: java.awt.event.ComponentEvent) {
                rescale()
            }
        })
    }

    /**
     * Classic-style text colour on the classic theme, a light tan otherwise.
     * Read on every create, and [refreshColors] re-applies it to the live
     * labels.
     */
    private fun getTextColor(): Color =
        if (ClientStyle.isClassic) ClientStyle.CLASSIC_TEXT else Color(213, 207, 181)

    // Fixed preferred height; the width comes from the layout.
    override fun getPreferredSize(): Dimension {
        val d = super.getPreferredSize()
        // The height is fixed whatever the content asks for. scaleFactor() treats this height as
        // 1.0.
        return Dimension(d.width, PREFERRED_HEIGHT)
    }

    /**
     * Height-derived scale for everything drawn inside this panel.
     * 1.0 at PREFERRED_HEIGHT; clamped so fonts and icons stay readable at
     * small sizes and don't grow without bound on large ones.
     */
    private fun scaleFactor(): Double {
        val panelHeight = height.toDouble()
        // Before the first layout the height is 0. Returning 1.0 keeps the base sizes instead of
        // clamping to 0.5.
        if (panelHeight <= 0) return 1.0
        // Example: height 60 gives 0.5, height 240 gives 2.0, and height 600 gives 5.0, clamped to
        // 4.0.
        return (panelHeight / PREFERRED_HEIGHT).coerceIn(0.5, 4.0)
    }

    /**
     * Push a new scale into everything that draws itself: font sizes, the
     * icons, fixed-height gauges, and the grid's inter-row spacing.
     * Re-runnable: every call recomputes from the base constants, so
     * repeated resizes don't accumulate.
     */
    private fun rescale() {
        val s = scaleFactor()

        // Text: a fresh Verdana font at the scaled size.
        val fontSize = (BASE_FONT_SIZE * s).toInt().coerceIn(MIN_FONT_SIZE, MAX_FONT_SIZE)
        val scaledFont = Font("Verdana", Font.PLAIN, fontSize)
        textLabels.forEach { it.font = scaledFont }

        // Icons: re-render from the cached source at the new target size.
        val iconSize = (BASE_ICON_SIZE * s).toInt().coerceIn(MIN_ICON_SIZE, MAX_ICON_SIZE)
        iconLabels.forEach { (label, source) ->
            label.icon = ImageIcon(source.getScaledInstance(iconSize, iconSize, java.awt.Image.SCALE_SMOOTH))
        }

        // Gauges keep their horizontal fill and only take a scaled height.
        val barH = (CAPSULE_HEIGHT * s).toInt().coerceIn(MIN_CAPSULE_HEIGHT, MAX_CAPSULE_HEIGHT)
        val slimH = (THIN_CAPSULE_HEIGHT * s).toInt().coerceIn(MIN_THIN_HEIGHT, MAX_THIN_HEIGHT)
        // A minimum width of 0 lets GridBagLayout squeeze the gauges horizontally when the panel
        // is narrow.
        hpMeter?.apply { preferredSize = Dimension(preferredSize.width, barH); minimumSize = Dimension(0, MIN_CAPSULE_HEIGHT) }
        spMeter?.apply { preferredSize = Dimension(preferredSize.width, barH); minimumSize = Dimension(0, MIN_CAPSULE_HEIGHT) }
        xpMeter?.apply { preferredSize = Dimension(preferredSize.width, barH); minimumSize = Dimension(0, MIN_CAPSULE_HEIGHT) }
        foodMeter?.apply { preferredSize = Dimension(preferredSize.width, slimH); minimumSize = Dimension(0, MIN_THIN_HEIGHT) }
        shoutMeter?.apply { preferredSize = Dimension(preferredSize.width, slimH); minimumSize = Dimension(0, MIN_THIN_HEIGHT) }
        loadMeter?.apply { preferredSize = Dimension(preferredSize.width, slimH); minimumSize = Dimension(0, MIN_THIN_HEIGHT) }

        // Grid spacing: rewrite each cell's insets with a scaled row pad,
        // following the column rules addUI() used when building.
        val pane = gridPane ?: return
        val gb = pane.layout as? GridBagLayout ?: return
        val colPad = BASE_COL_PAD
        val baseRow = BASE_ROW_PAD * s
        // Example: s = 1.0 gives a pad of 3. s = 4.0 gives 12, capped to 8. s = 0.5 gives 1.5,
        // truncated to 1, which is also the floor.
        val rowPad = baseRow.toInt().coerceIn(1, MAX_ROW_PAD)
        val sectionPad = BASE_SECTION_PAD
        for (component in pane.components) {
            val gbc = gb.getConstraints(component) ?: continue
            val isLabel = component is JLabel
            val isGauge = component is CapsuleGauge || component is LoadMeter
            // The branches are checked in order, and the gridx values must match the columns
            // addUI() assigns. Column 5 gauges get no side padding, and column 2 gauges get the
            // section gap on the right. Labels in column 1 get the column gap. Labels in column 4
            // (the icons) get the section gap on the left and the column gap on the right. Row 0
            // (name and VIP crown) gets only bottom padding. Everything else, such as the gold
            // amount, the spacer and the range row, keeps its existing insets.
            gbc.insets = when {
                gbc.gridx == 5 && isGauge -> java.awt.Insets(rowPad, 0, rowPad, 0)
                gbc.gridx == 2 && isGauge -> java.awt.Insets(rowPad, 0, rowPad, sectionPad)
                isLabel && gbc.gridx == 1 -> java.awt.Insets(rowPad, 0, rowPad, colPad)
                isLabel && gbc.gridx == 4 -> java.awt.Insets(rowPad, sectionPad, rowPad, colPad)
                gbc.gridy == 0 -> java.awt.Insets(0, 0, rowPad, 0)
                else -> gbc.insets
            }
            // GridBagLayout.getConstraints() returns a copy, so the edited insets only take effect
            // once they are written back here.
            gb.setConstraints(component, gbc)
        }
        revalidate()
        repaint()
    }

    /**
     * Re-apply the text colour to all tracked labels and the VIP display.
     * Gauge colours are left alone.
     */
    fun refreshColors() {
        val color = getTextColor()
        textLabels.forEach { it.foreground = color }
        vipDisplay.foreground = color
        repaint()
    }

    fun addUI() {
        // A simple facility that allows us to centre stats elements
        // vertically.

        gridPane = JPanel().apply {
            isOpaque = false
            putClientProperty("name", "BottomStatView holder panel")
            layout = GridBagLayout()
        }
        // Glue above and below the grid pane takes the spare height, keeping the grid vertically
        // centred.
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(Box.createVerticalGlue())
        add(gridPane)
        add(Box.createVerticalGlue())

        // Extend this routine to add any more UI elements, when
        // required.

        addNameDisplay(gridPane!!)
        addVipDisplay(gridPane!!)
        addHPGauge(gridPane!!)
        addFoodGauge(gridPane!!)
        addSPGauge(gridPane!!)
        addLoadGauge(gridPane!!)
        addXPGauge(gridPane!!)
        addGoldGauge(gridPane!!)
        addRangeDisplay(gridPane!!)
    }

    private fun addNameDisplay(panel: JPanel) {
        // Row 0: player name and level.
        playerName = NOT_CONNECTED_MSG
        var constraints = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            // Spans columns 0 to 4. Column 6 of this row holds the VIP crown.
            gridwidth = 5
            gridheight = 1
            insets = java.awt.Insets(0, 0, BASE_ROW_PAD, 0)
            anchor = GridBagConstraints.LINE_START
        }
        // Name + level on the left of row 0, anchored LINE_START.
        panel.add(nameDisplay, constraints)

        // Transparent spacer in column 0 beside the gauge rows.

        val buffer = JPanel().apply {
            isOpaque = false
        }
        constraints = GridBagConstraints().apply {
            gridx = 0
            gridy = 1
            gridwidth = 1
            gridheight = 3
        }
        panel.add(buffer, constraints)
        // The 50 by 50 spacer gives column 0 its width beside gauge rows 1 to 3.
        buffer.preferredSize = Dimension(50, 50)
    }

    private fun addVipDisplay(panel: JPanel) {
        // VIP crown display. The label is added to the panel
        // now, but left empty (no text, null icon) by default.
        // When an icon is set, the label appears.
        val constraints = GridBagConstraints().apply {
            gridx = 6
            gridy = 0
            gridwidth = 1
            gridheight = 1
            anchor = GridBagConstraints.PAGE_START
        }
        panel.add(vipDisplay, constraints)
    }

    private fun addHPGauge(panel: JPanel) {
        // Hit points label.
        var label = makeLabel("HP")
        label.toolTipText = "Hit Points"
        var constraints = GridBagConstraints().apply {
            gridx = 1
            gridy = 1
            anchor = GridBagConstraints.CENTER
            insets = java.awt.Insets(BASE_ROW_PAD, 0, BASE_ROW_PAD, BASE_COL_PAD)
        }
        panel.add(label, constraints)

        // HP value display. Configured for resizeable behavior.
        constraints = GridBagConstraints().apply {
            gridx = 2
            gridy = 1
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            insets = java.awt.Insets(BASE_ROW_PAD, 0, BASE_ROW_PAD, BASE_SECTION_PAD)
        }
        panel.add(hpMeter!!, constraints)
    }

    private fun addSPGauge(panel: JPanel) {
        // Spell points label.
        var label = makeLabel("SP")
        label.toolTipText = "Spell Points"
        var constraints = GridBagConstraints().apply {
            gridx = 1
            gridy = 2
            anchor = GridBagConstraints.CENTER
            insets = java.awt.Insets(BASE_ROW_PAD, 0, BASE_ROW_PAD, BASE_COL_PAD)
        }
        panel.add(label, constraints)

        // SP value display. Configured for resizeable behavior.
        constraints = GridBagConstraints().apply {
            gridx = 2
            gridy = 2
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            insets = java.awt.Insets(BASE_ROW_PAD, 0, BASE_ROW_PAD, BASE_SECTION_PAD)
        }
        panel.add(spMeter!!, constraints)
    }

    private fun addXPGauge(panel: JPanel) {
        // XP label. In QP mode this is swapped to "QP" and the gauge
        // shows quest points.
        var label = makeLabel("XP")
        label.toolTipText = "XP to next level"
        xpLabel = label
        var constraints = GridBagConstraints().apply {
            gridx = 1
            gridy = 3
            anchor = GridBagConstraints.CENTER
            insets = java.awt.Insets(BASE_ROW_PAD, 0, BASE_ROW_PAD, BASE_COL_PAD)
        }
        panel.add(label, constraints)

        // XP value display. Configured for resizeable behavior.
        constraints = GridBagConstraints().apply {
            gridx = 2
            gridy = 3
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            insets = java.awt.Insets(BASE_ROW_PAD, 0, BASE_ROW_PAD, BASE_SECTION_PAD)
        }
        panel.add(xpMeter!!, constraints)
    }

    private fun addFoodGauge(panel: JPanel) {
        // Food icon.
        var label = makeIconLabel(foodImage)
        label.toolTipText = "How full you are"
        var constraints = GridBagConstraints().apply {
            gridx = 4
            gridy = 1
            insets = java.awt.Insets(BASE_ROW_PAD, BASE_SECTION_PAD, BASE_ROW_PAD, BASE_COL_PAD)
        }
        panel.add(label, constraints)

        // Food value display. Configured for resizeable behavior.
        constraints = GridBagConstraints().apply {
            gridx = 5
            gridy = 1
            fill = GridBagConstraints.HORIZONTAL
            weightx = 0.5
            insets = java.awt.Insets(BASE_ROW_PAD, 0, BASE_ROW_PAD, 0)
        }
        panel.add(foodMeter!!, constraints)
    }

    private fun addLoadGauge(panel: JPanel) {
        // Load icon.
        var label = makeIconLabel(loadImage)
        label.toolTipText = "How much you can carry"
        var constraints = GridBagConstraints().apply {
            gridx = 4
            gridy = 2
            insets = java.awt.Insets(BASE_ROW_PAD, BASE_SECTION_PAD, BASE_ROW_PAD, BASE_COL_PAD)
        }
        panel.add(label, constraints)

        // Load value display. Configured for resizeable behavior.
        constraints = GridBagConstraints().apply {
            gridx = 5
            gridy = 2
            fill = GridBagConstraints.HORIZONTAL
            weightx = 0.5
            // REMAINDER lets the gauge run to the last column, under the VIP crown in column 6.
            gridwidth = GridBagConstraints.REMAINDER
            insets = java.awt.Insets(BASE_ROW_PAD, 0, BASE_ROW_PAD, 0)
        }
        panel.add(loadMeter!!, constraints)
    }

    private fun addGoldGauge(panel: JPanel) {
        // One listener is shared by the gold icon and the amount. It does nothing while
        // disconnected.
        val currencySender = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                if (!Client.connected) return
                Client.gameWindow?.clientInput?.sendCommand("currencies")
            }
        }
        // Gold icon; clicking it or the amount sends the currencies command.
        var label = makeIconLabel(goldImage)
        label.toolTipText = GOLD_TOOLTIP
        label.addMouseListener(currencySender)
        var constraints = GridBagConstraints().apply {
            gridx = 4
            gridy = 3
            insets = java.awt.Insets(BASE_ROW_PAD, BASE_SECTION_PAD, BASE_ROW_PAD, BASE_COL_PAD)
        }
        panel.add(label, constraints)

        // Gold amount display. Configured for resizeable behavior.
        label = makeLabel("0 gp")
        label.toolTipText = GOLD_TOOLTIP
        label.addMouseListener(currencySender)
        goldDisplay = label
        constraints = GridBagConstraints().apply {
            gridx = 5
            gridy = 3
            fill = GridBagConstraints.HORIZONTAL
            weightx = 0.5
            gridwidth = GridBagConstraints.REMAINDER
            anchor = GridBagConstraints.LINE_START
        }
        panel.add(goldDisplay!!, constraints)
    }

    private fun addRangeDisplay(panel: JPanel) {
        val rangeDisplay = makeLabel(NO_RANGE_MSG)
        rangeDisplay.toolTipText = RANGE_TOOLTIP
        rangeHolder = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false
            add(rangeDisplay)
        }
        val constraints = GridBagConstraints().apply {
            gridx = 0
            gridy = 4
            // The range row spans the full grid width below the three gauge rows.
            gridwidth = GridBagConstraints.REMAINDER
            anchor = GridBagConstraints.LINE_START
        }
        // LINE_START anchors the row's icon+text to the left of the
        // bottom row.
        panel.add(rangeHolder!!, constraints)
    }

    private fun createGauges() {
        hpMeter = CapsuleGauge(0, 100, 50, HP_COLORS, "hp").apply {
            preferredSize = Dimension(CAPSULE_WIDTH, CAPSULE_HEIGHT)
            // The initial number display comes from the saved setting. MyMouseAdapter toggles it
            // and writes it back.
            drawNumber = Config.isPropertySet("draw.gauge.numbers")
            addMouseListener(MyMouseAdapter())
        }

        spMeter = CapsuleGauge(0, 100, 50, SP_COLORS, "sp").apply {
            preferredSize = Dimension(CAPSULE_WIDTH, CAPSULE_HEIGHT)
            drawNumber = Config.isPropertySet("draw.gauge.numbers")
            addMouseListener(MyMouseAdapter())
        }

        xpMeter = CapsuleGauge(0, 100, 50, XP_COLORS, "xp").apply {
            preferredSize = Dimension(XP_CAPSULE_WIDTH, XP_CAPSULE_HEIGHT)
            drawNumber = Config.isPropertySet("draw.gauge.numbers")
            countdown = true
            isTnl = true  // XP-to-next-level mode
            addMouseListener(MyMouseAdapter())
        }

        foodMeter = CapsuleGauge(0, 100, 50, FOOD_COLORS, "food").apply {
            preferredSize = Dimension(FOOD_CAPSULE_WIDTH, THIN_CAPSULE_HEIGHT)
        }

        shoutMeter = CapsuleGauge(0, 100, 100, SHOUT_COLORS, "shout").apply {
            preferredSize = Dimension(SHOUT_CAPSULE_WIDTH, THIN_CAPSULE_HEIGHT)
        }

        loadMeter = LoadMeter(LOAD_COLORS, "load").apply {
            preferredSize = Dimension(LOAD_CAPSULE_WIDTH, THIN_CAPSULE_HEIGHT)
        }
    }

    private fun loadImages() {
        // A missing image makes !! throw, so the panel cannot be constructed without these three
        // files.
        foodImage = ImageLoader.loadImage("food.png")!!
        goldImage = ImageLoader.loadImage("gold.png")!!
        loadImage = ImageLoader.loadImage("load.png")!!
    }

    private fun makeLabel(text: String): JLabel {
        val result = JLabel(text).apply {
            isOpaque = false
            font = Font("Verdana", Font.PLAIN, 13)
            foreground = getTextColor()
        }
        textLabels.add(result)
        return result
    }

    private fun makeIconLabel(image: Image): JLabel {
        // BASE_ICON_SIZE is the size used at scale 1.0. The unscaled image is kept for
        // rescale().
        val scaled = image.getScaledInstance(BASE_ICON_SIZE, BASE_ICON_SIZE, java.awt.Image.SCALE_SMOOTH)
        return JLabel(ImageIcon(scaled)).apply { isOpaque = false }.also {
            iconLabels.add(it to image)
        }
    }

    override fun onHpChanged(hp: Int, maxHp: Int) {
        // Hp gauge display
        hpMeter!!.apply {
            maximum = maxHp
            value = hp
        }
    }

    override fun onSpChanged(sp: Int, maxSp: Int) {
        // Sp gauge display
        spMeter!!.apply {
            maximum = maxSp
            value = sp
        }
    }

    override fun onFoodChanged(food: Int, maxFood: Int) {
        // Food gauge display
        foodMeter!!.apply {
            setValueAndMax(food, maxFood)
        }
    }

    override fun onXpChanged(xp: Int, xpForCurrentLevel: Int, xpForNextLevel: Int) {
        this.xp = xp
        this.xpForCurrentLevel = xpForCurrentLevel
        this.xpForNextLevel = xpForNextLevel
        updateXpGauge()
    }

    /**
     * Uses the xp stored by the last onXpChanged().
     */
    override fun onLevelChanged(level: Int, xpForNextLevel: Int) {
        this.level = level
        this.xpForNextLevel = xpForNextLevel
        level.let {
            updateXpGauge()

            // Show the player's name and level as text and tooltip.
            val displayName = "$playerName (Level $it)"
            nameDisplay.text = displayName
            nameDisplay.toolTipText = displayName
            revalidate()
        }
    }

    override fun onShoutChanged(shoutPoints: Int, maxShout: Int) {
        shoutMeter!!.apply {
            setValueAndMax(shoutPoints, maxShout)
        }
        revalidate()
    }

    override fun onGoldChanged(gold: Long) {
        goldDisplay!!.apply {
            text = "$gold gp"
        }
        revalidate()
    }

    override fun onVipChanged(vipLevel: Int) {
        vipDisplay.apply {
            // Levels 0 and 1 show the crown alone. From 2 up, the multiplier text such as "x2" is
            // added.
            text = when (vipLevel) {
                0, 1 -> ""
                else -> "x$vipLevel"
            }

            // Each crown covers four levels. Any level outside 1..20 gets no icon, though levels
            // above 1 still show their "x" text.
            icon = when (vipLevel) {
                1, 2, 3, 4 -> VIP1
                5, 6, 7, 8 -> VIP2
                9, 10, 11, 12 -> VIP3
                13, 14, 15, 16 -> VIP4
                17, 18, 19, 20 -> VIP5

                else -> null
            }

            toolTipText = if (vipLevel > 0) "You are a level $vipLevel VIP" else null
        }
    }

    override fun onPlayerNameChanged(name: String) {
        // Record the name here; onLevelChanged() builds the title from it.
        this.playerName = name
        (name + " (Level " + level + ")").let { fullName ->
            nameDisplay.apply {
                text = fullName
                toolTipText = fullName
            }
        }
        revalidate()
    }

    override fun onRangeChanged(tile: Int, name: String) {
        val icon = createIcon(tile)
        // Strip the " (readied)" suffix and the "#spell " prefix so the
        // row reads just the spell or weapon name.
        val displayName = name
            .removeSuffix(" (readied)")
            .removePrefix("#spell ")
        // Labels made here start at the base font size and only pick up the scaled size on the
        // next resize.
        val prelude = makeLabel("Ready: ")
        val pic = JLabel(icon).apply {
            isOpaque = false
            toolTipText = displayName
            border = EmptyBorder(0, 0, 0, 5)
        }

        val label = makeLabel(displayName).apply {
            toolTipText = displayName
        }

        rangeHolder!!.apply {
            // Cleared first so only the latest readied entry is shown.
            removeAll()
            add(prelude)
            add(pic)
            add(label)
        }
        revalidate()
    }

    override fun onLoadChanged(
        current: Int,
        encumbered: Int,
        burdened: Int,
        strained: Int,
        immobilized: Int,
        name: String
    ) {
        loadMeter!!.setValues(current, encumbered, burdened, strained, immobilized, name)
    }

    override fun onPoisonChanged(poisoned: Boolean) {
        this.poisoned = poisoned
        // The poison flag is stored so that clearing petrification can fall back to the right
        // colours.
        hpMeter!!.setColors(if (poisoned) POISON_COLOR else HP_COLORS)
    }

    override fun onPetrificationChanged(petrified: Boolean) {
        // Petrification colours take precedence over poison.
        if (petrified) {
            hpMeter!!.setColors(PETRIFICATION_COLOR)
        } else {
            // Leaving petrification restores poison green if poison is still set, otherwise the
            // normal HP colours.
            hpMeter!!.setColors(if (poisoned) POISON_COLOR else HP_COLORS)
        }
    }

    override fun onBerserkChanged(berserk: Boolean, caveman: Boolean) {
        // Berserk has no HP-gauge colour.
    }

    /**
     * Only the label and colours change. The values arrive through onQpChanged().
     */
    override fun onQpModeChanged(qpMode: Boolean) {
        if (qpMode) {
            xpLabel?.text = "QP"
            xpMeter?.setColors(QP_COLORS)
        } else {
            xpLabel?.text = "XP"
            xpMeter?.setColors(XP_COLORS)
        }
    }

    override fun onQpChanged(qpForLevel: Int) {
        // Only the value changes. The maximum stays whatever the last XP or level update set.
        xpMeter?.value = qpForLevel
    }

    fun reset() {
        level = 0
        xp = 0
        xpForCurrentLevel = 0
        xpForNextLevel = 0
        playerName = null

        nameDisplay.text = NOT_CONNECTED_MSG
        vipDisplay.text = ""
        vipDisplay.icon = null
        rangeHolder!!.removeAll()
        rangeHolder!!.add(makeLabel(NO_RANGE_MSG))
        // Clear the load meter on reset.
        loadMeter!!.reset()
        poisoned = false
        hpMeter!!.setColors(HP_COLORS)

        hpMeter!!.apply {
            // Placeholder half-full gauges until the first real stats arrive.
            setValueAndMax(50, 100)
            toolTipText = "Hit points"
        }

        spMeter!!.apply {
            setValueAndMax(50, 100)
            toolTipText = "Spell points"
        }

        // reset() also leaves QP mode, restoring the XP label and colours.
        xpLabel?.text = "XP"
        xpMeter?.setColors(XP_COLORS)
        xpMeter!!.apply {
            // No next-level threshold is known yet, so the gauge starts at 0 of 0.
            setValueAndMax(0, 0)
            toolTipText = "XP to get to next level"
            value = 0
        }

        foodMeter!!.apply {
            setValueAndMax(110, 100)
            toolTipText = "Food level"
        }
        goldDisplay!!.apply {
            text = "0 gp"
            toolTipText = "Gold amount"
        }

        revalidate()
    }

    override fun onReset() {
        reset()
    }

    fun showShoutPoints(show: Boolean) {
        val meter = shoutMeter ?: return
        // Compared before assigning, so the window is only relaid out when visibility really
        // changes.
        val change = meter.isVisible != show
        meter.isVisible = show
        shoutLabel?.isVisible = show
        // Relayout the game window only when the visibility actually changed.
        if (change) Client.gameWindow?.revalidate()
    }

    private fun updateXpGauge() {
        val meter = xpMeter ?: return

        // No next-level threshold known: show a full gauge.
        if (xpForNextLevel == 0) {
            meter.minimum = 0
            meter.setValueAndMax(xp, xp)
            return
        }

        // Min is the XP at which the current level starts and max is the
        // XP for the next level. The gauge value is the XP still needed.
        meter.minimum = xpForCurrentLevel
        meter.setValueAndMax(xp, xpForNextLevel)
        meter.value = xpForNextLevel - xp
        revalidate()
    }

    private fun createIcon(tile: Int): ImageIcon? {
        // -1 means there is no icon for the readied item or spell.
        if (tile == -1) return null
        var img = ImageCache.getImage(tile) ?: return null
        val size = 18
        // Only images larger than 18 pixels on a side are shrunk, to a square 18 by 18. Smaller
        // ones keep their own size.
        if (img.getWidth(null) > size || img.getHeight(null) > size) {
            img = img.getScaledInstance(size, size, java.awt.Image.SCALE_SMOOTH)
        }
        return ImageIcon(img)
    }

    /**
     * Allow the user to toggle the numbers on the HP and SP gauges.
     */
    inner class MyMouseAdapter : MouseAdapter() {
        override fun mousePressed(e: MouseEvent?) {
            // Both gauges flip together, so the HP gauge's state stands for both when the setting
            // is saved.
            hpMeter!!.toggleNumbers()
            spMeter!!.toggleNumbers()

            // They're always in sync.
            val draw = hpMeter!!.drawNumber
            // Persisted so that createGauges() starts the next session in the same mode.
            Config.setUserProperty("draw.gauge.numbers", draw.toString())
            Config.saveUserSettings()
        }
    }

    companion object {
        const val BERSERK_HP = 54321

        // Fixed preferred height; also the height at which scaleFactor() is 1.0.
        private const val PREFERRED_HEIGHT = 120

        // Horizontal margins around the panel content.
        private const val LEFT_MARGIN = 10
        private const val RIGHT_MARGIN = 20

        // Base spacing/size constants, used as-is at scaleFactor() == 1.0.
        // rescale() multiplies the scaled ones by the current factor and
        // clamps them so widgets stay usable at extremes.
        private const val BASE_FONT_SIZE = 13
        private const val MIN_FONT_SIZE = 9
        private const val MAX_FONT_SIZE = 20

        private const val BASE_ICON_SIZE = 18
        private const val MIN_ICON_SIZE = 12
        private const val MAX_ICON_SIZE = 28

        private const val BASE_COL_PAD = 5
        // Row padding is scaled but capped at MAX_ROW_PAD.
        private const val BASE_ROW_PAD = 3
        private const val MAX_ROW_PAD = 8

        private const val BASE_SECTION_PAD = 15

        // Capsule gauge dimensions for HP and SP.
        private const val CAPSULE_WIDTH = 140
        private const val CAPSULE_HEIGHT = 15

        // Thin gauges (Food, Shout, Load) and the height clamps used when
        // rescaling.
        private const val THIN_CAPSULE_HEIGHT = 9
        private const val MIN_CAPSULE_HEIGHT = 12
        private const val MAX_CAPSULE_HEIGHT = 30
        private const val MIN_THIN_HEIGHT = 7
        private const val MAX_THIN_HEIGHT = 18

        // Gauge preferred widths; not changed by rescale().
        private const val FOOD_CAPSULE_WIDTH = 60
        private const val XP_CAPSULE_WIDTH = 140
        private const val XP_CAPSULE_HEIGHT = CAPSULE_HEIGHT
        private const val SHOUT_CAPSULE_WIDTH = 60
        private const val LOAD_CAPSULE_WIDTH = 100

        // Red and dark red for HP, blue and dark navy for SP.
        val HP_COLORS: List<Color> = listOf(Color(236, 0, 0), Color(100, 0, 0))
        val SP_COLORS: List<Color> = listOf(Color(0, 0, 255), Color(0, 0, 100))

        val XP_COLORS: List<Color> = listOf(Color(27, 97, 27),Color(7,77,7))
        // Colours of the XP gauge while in QP mode.
        val QP_COLORS: List<Color> = listOf(Color(255, 237, 140),Color(0, 0, 0))

        private val FOOD_COLORS: List<Color> = listOf(Color(162, 135, 103),Color(111, 93, 71))

        private val SHOUT_COLORS: List<Color> = listOf(Color(255, 247, 171),Color(165, 160, 111))

        private val LOAD_COLORS: List<Color> = listOf(Color(120, 120, 120),Color(50, 50, 50))

        // Green and dark green HP colours while poisoned. Overrides HP
        // colours while set, snaps back when cleared.
        private val POISON_COLOR: List<Color> = listOf(Color(0, 255, 0),Color(0, 50, 0))

        // HP colours while petrified; applied regardless of poison state.
        private val PETRIFICATION_COLOR: List<Color> = listOf(Color(204, 255, 216),Color(204, 191, 162))

        private const val NOT_CONNECTED_MSG = "You are not connected to the game."
        private const val NO_RANGE_MSG = "You have nothing readied."
        private const val GOLD_TOOLTIP = "How much gold you're carrying"
        private const val RANGE_TOOLTIP = "Readied spell or range weapon"

        /**
         * Loaded once when the class is first initialised and shared by every instance.
         */
        private val VIP1 = ImageIcon(ImageLoader.loadImage("crowns/vip1"))
        private val VIP2 = ImageIcon(ImageLoader.loadImage("crowns/vip2"))
        private val VIP3 = ImageIcon(ImageLoader.loadImage("crowns/vip3"))
        private val VIP4 = ImageIcon(ImageLoader.loadImage("crowns/vip4"))
        private val VIP5 = ImageIcon(ImageLoader.loadImage("crowns/vip5"))
    }
}
