/*
 * Shows the player's stats as a transparent Swing panel of capsule gauges and updates them as a
 * StatModel.Observer. The constructor builds every gauge first and then lays them out in two rows:
 * food, XP and load on top, HP and SP below. Each observer callback pushes new values or colors
 * into its gauge. The XP values are kept in fields so that later level or reset events can rebuild
 * the XP gauge. Mouse presses on the gauges are passed on to the map display.
 */
package wyvern.client

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

class StatView(val gameWindow: GameWindow) : JPanel(), StatModel.Observer {
    private var hpMeter: CapsuleGauge? = null
    private var spMeter: CapsuleGauge? = null
    private var foodMeter: CapsuleGauge? = null
    private var shoutMeter: CapsuleGauge? = null
    private var shoutLabel: JLabel? = null
    private var loadMeter: LoadMeter? = null
    private var xpMeter: CapsuleGauge? = null
    private var xpLabel: JLabel? = null
    /**
     * These three values are written by onXpChanged, read by updateXpGauge and zeroed by onReset.
     */
    private var xp = 0
    private var xpForCurrentLevel = 0
    private var xpForNextLevel = 0

    init {
        isOpaque = false
        layout = BorderLayout()
        this.putClientProperty("name", "StatView")
        // createGauges must run before addUI, because the row builders dereference the meter
        // fields with !! and would throw on a null meter.
        createGauges()
        addUI()
        isFocusable = false

        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent?) {
                // handleResize takes a non-null event, so a null event is simply dropped.
                if (e == null) return

                handleResize(e)
            }

        })
    }

    fun handleResize(e: ComponentEvent) {
        // This only reacts when the resized component is this panel. For example, at a width of
        // 800 each of the five gauges gets a preferred size of 200 by CAPSULE_HEIGHT. revalidate
        // then makes the layout pick up the new preferred sizes.
        if (e.component == this) {
            val gaugeSize = Dimension(width / 4, CAPSULE_HEIGHT)
            hpMeter!!.setPreferredSize(gaugeSize)
            spMeter!!.setPreferredSize(gaugeSize)
            foodMeter!!.setPreferredSize(gaugeSize)
            xpMeter!!.setPreferredSize(gaugeSize)
            loadMeter!!.setPreferredSize(gaugeSize)
            revalidate()
        }
    }

    fun addUI() {
        val panel = JPanel()
        panel.isOpaque = false
        panel.putClientProperty("name", "StatView holder panel")
        panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)
        add(panel, BorderLayout.CENTER)

        // The food, XP and load row is added first, so it sits above the HP and SP row in the
        // vertical box.
        addFoodXpAndLoadGauge(panel)

        // The gap between the rows goes through CapsuleGauge.scaled, the same scaling used for the
        // gauge height.
        panel.add(Box.createVerticalStrut(CapsuleGauge.scaled(5)))

        addHPAndSPGauge(panel)
    }

    private fun addHPAndSPGauge(panel: JPanel) {
        val firstRow = JPanel()
        firstRow.isOpaque = false
        firstRow.layout = BoxLayout(firstRow, BoxLayout.X_AXIS)
        // Three glues split the spare width evenly: before HP, between the two gauges, and after
        // SP.
        firstRow.add(Box.createHorizontalGlue())
        firstRow.add(hpMeter!!)
        firstRow.add(Box.createHorizontalGlue())
        firstRow.add(spMeter!!)
        firstRow.add(Box.createHorizontalGlue())
        panel.add(firstRow)
    }

    private fun addFoodXpAndLoadGauge(panel: JPanel) {
        val secondRow = JPanel()
        secondRow.isOpaque = false
        secondRow.layout = BoxLayout(secondRow, BoxLayout.X_AXIS)
        // With no glue at either end, food sits flush left and load flush right, and XP floats
        // between them.
        secondRow.add(foodMeter!!)
        secondRow.add(Box.createHorizontalGlue())
        secondRow.add(xpMeter!!)
        secondRow.add(Box.createHorizontalGlue())
        secondRow.add(loadMeter!!)
        panel.add(secondRow)
    }

    private fun createGauges() {
        addHPMeter()
        addSPMeter()
        addXPMeter()
        addFoodMeter()
        addShoutMeter()
        addLoadMeter()
    }

    private fun addHPMeter() {
        val hpMeter = CapsuleGauge(0, 100, 100, HP_COLORS, "HP")
        // This size is only provisional; handleResize sets the working width once the panel itself
        // has a size.
        hpMeter.preferredSize = Dimension(hpMeter.width / 4, CAPSULE_HEIGHT)
        // The number-drawing setting is read once, when the gauge is created, so later config
        // changes do not reach existing gauges.
        hpMeter.drawNumber = Config.isPropertySet("draw.gauge.numbers")
        hpMeter.addMouseListener(MyMouseAdapter())

        this.hpMeter = hpMeter
    }

    private fun addSPMeter() {
        val spMeter = CapsuleGauge(0, 100, 100, SP_COLORS, "SP")
        spMeter.preferredSize = Dimension(spMeter.width / 4, CAPSULE_HEIGHT)
        spMeter.drawNumber = Config.isPropertySet("draw.gauge.numbers")
        spMeter.addMouseListener(MyMouseAdapter())

        this.spMeter = spMeter
    }

    private fun addXPMeter() {
        // The XP gauge starts at 0 of 100, unlike the other gauges, which start full.
        val xpMeter = CapsuleGauge(0, 100, 0, XP_COLORS, "XP")
        xpMeter.preferredSize = Dimension(xpMeter.width / 4, CAPSULE_HEIGHT)
        xpMeter.drawNumber = Config.isPropertySet("draw.gauge.numbers")
        xpMeter.countdown = true
        xpMeter.isTnl = true
        xpMeter.addMouseListener(MyMouseAdapter())

        this.xpMeter = xpMeter
    }

    private fun addFoodMeter() {
        val foodMeter = CapsuleGauge(0, 100, 100, FOOD_COLORS, "Food")
        foodMeter.preferredSize = Dimension(foodMeter.width / 4, CAPSULE_HEIGHT)
        foodMeter.drawNumber = Config.isPropertySet("draw.gauge.numbers")
        foodMeter.addMouseListener(MyMouseAdapter())

        this.foodMeter = foodMeter
    }

    private fun addShoutMeter() {
        val shoutMeter = CapsuleGauge(0, 100, 100, SHOUT_COLORS, "Shouts")
        shoutMeter.preferredSize = Dimension(shoutMeter.width / 4, CAPSULE_HEIGHT)
        shoutMeter.drawNumber = Config.isPropertySet("draw.gauge.numbers")
        shoutMeter.addMouseListener(MyMouseAdapter())

        this.shoutMeter = shoutMeter
    }

    private fun addLoadMeter() {
        val loadMeter = LoadMeter(LOAD_COLORS, "Lbs")
        loadMeter.preferredSize = Dimension(loadMeter.width / 4, CAPSULE_HEIGHT)
        loadMeter.drawNumber = Config.isPropertySet("draw.gauge.numbers")
        loadMeter.addMouseListener(MyMouseAdapter())

        this.loadMeter = loadMeter
    }

    override fun onHpChanged(hp: Int, maxHp: Int) {
        hpMeter!!.maximum = maxHp
        hpMeter!!.value = hp
    }


    override fun onSpChanged(sp: Int, maxSp: Int) {
        spMeter!!.maximum = maxSp
        spMeter!!.value = sp
    }

    override fun onFoodChanged(food: Int, maxFood: Int) {
        // setValueAndMax sets both numbers in one call, while the HP and SP handlers above assign
        // maximum and then value as two steps.
        foodMeter!!.setValueAndMax(food, maxFood)
    }

    override fun onXpChanged(xp: Int, xpForCurrentLevel: Int, xpForNextLevel: Int) {
        this.xp = xp
        this.xpForCurrentLevel = xpForCurrentLevel
        this.xpForNextLevel = xpForNextLevel
        updateXpGauge()
    }

    /**
     * This reuses the last stored xp and current-level threshold.
     */
    override fun onLevelChanged(level: Int, xpForNextLevel: Int) {
        this.xpForNextLevel = xpForNextLevel
        updateXpGauge()
        repaint()
    }

    override fun onShoutChanged(shoutPoints: Int, maxShout: Int) {
        shoutMeter!!.setValueAndMax(shoutPoints, maxShout)
        repaint()
    }

    override fun onLoadChanged(current: Int, encumbered: Int, burdened: Int, strained: Int,
                               immobilized: Int, name: String) {
        loadMeter!!.setValues(current, encumbered, burdened, strained, immobilized, name)
    }

    override fun onPoisonChanged(poisoned: Boolean) {
        hpMeter!!.setColors(if (poisoned) POISON_COLOR else HP_COLORS)
    }

    /**
     * Petrification colors take priority. When petrification clears, the poison flag is read back
     * from the game window's stat model, so a still-poisoned player returns to poison colors
     * rather than the normal HP colors.
     */
    override fun onPetrificationChanged(petrified: Boolean) {
        if (petrified) {
            hpMeter!!.setColors(PETRIFICATION_COLOR)
        } else {
            val statModel = gameWindow.statModel
            hpMeter!!.setColors(if (statModel.poisoned) POISON_COLOR else HP_COLORS)
        }
    }

    override fun onBerserkChanged(berserk: Boolean, caveman: Boolean) {
        // not relevant
    }

    override fun onQpModeChanged(qpMode: Boolean) {
        if (qpMode) {
            xpLabel?.text = "QP"
            xpMeter?.setColors(QP_COLORS)
        } else {
            xpLabel?.text = "XP"
            xpMeter?.setColors(XP_COLORS)
        }
    }

    /**
     * This writes the raw value straight into the XP gauge and skips updateXpGauge, so the minimum
     * and maximum stay at whatever was last set.
     */
    override fun onQpChanged(qpForLevel: Int) {
        xpMeter?.value = qpForLevel
    }

    /**
     * Resets the gauges to their starting state: HP, SP and food at 100 of 100, and the XP gauge
     * at 0 of 100 with minimum 0 in XP colors. It also clears the cached XP values and the load
     * meter.
     */
    override fun onReset() {
        xp = 0
        xpForCurrentLevel = 0
        xpForNextLevel = 0

        loadMeter!!.reset()

        hpMeter!!.setColors(HP_COLORS)
        hpMeter!!.setValueAndMax(100, 100)
        hpMeter!!.toolTipText = "Hit points"

        spMeter!!.setValueAndMax(100, 100)
        spMeter!!.toolTipText = "Spell points"

        xpLabel?.text = "XP"
        xpMeter?.setColors(XP_COLORS)

        xpMeter!!.minimum = 0
        xpMeter!!.setValueAndMax(0, 100)
        xpMeter!!.toolTipText = "XP to get to next level"

        foodMeter!!.setValueAndMax(100, 100)
        foodMeter!!.toolTipText = "Food level"

        repaint()
    }

    fun showShoutPoints(show: Boolean) {
        val shoutMeter = shoutMeter ?: return

        // alreadyShown is true when the requested visibility matches the current one. The game
        // window is revalidated only on a real change, and only if Client.gameWindow is not null.
        val alreadyShown = shoutMeter.isVisible == show
        shoutMeter.isVisible = show
        shoutLabel?.isVisible = show

        if (!alreadyShown) {
            Client.gameWindow?.revalidate()
        }
    }

    private fun updateXpGauge() {
        val xpMeter = xpMeter ?: return

        // A next-level threshold of 0, as after onReset, makes the gauge show xp out of xp from a
        // minimum of 0 and skips the to-next-level arithmetic.
        if (xpForNextLevel == 0) {
            xpMeter.minimum = 0
            xpMeter.setValueAndMax(xp, xp)
            return
        }

        // Example: with xp 1500, current threshold 1000 and next threshold 2000, the range becomes
        // 1000 to 2000. The value is first set to 1500 and then replaced by 500, the XP still
        // needed.
        xpMeter.minimum = xpForCurrentLevel
        xpMeter.setValueAndMax(xp, xpForNextLevel)

        val tnl = xpForNextLevel - xp
        xpMeter.value = tnl
        repaint()
    }

    /**
     * Clicks on a gauge are converted into the map display's coordinate space and re-dispatched
     * there. If the map display is null, the press is ignored.
     */
    inner class MyMouseAdapter : MouseAdapter() {
        override fun mousePressed(e: MouseEvent) {
            val mapDisplay = gameWindow.mapDisplay ?: return
            val convertedEvent = SwingUtilities.convertMouseEvent(e.component, e, mapDisplay)
            mapDisplay.dispatchEvent(convertedEvent)
        }
    }

    companion object {

        const val BERSERK_HP = 54321

        private val CAPSULE_HEIGHT = CapsuleGauge.scaled(15)

        /**
         * An alpha of 200 out of 255 makes every gauge color partly see-through over what lies
         * behind the panel.
         */
        private const val ALPHA = 200
        /**
         * Each list pairs a brighter color with a darker one and is passed as a whole to
         * setColors.
         */
        val HP_COLORS = listOf(Color(236, 0, 0, ALPHA), Color(100, 0, 0, ALPHA))
        val SP_COLORS = listOf(Color(0, 0, 255, ALPHA), Color(0, 0, 100, ALPHA))
        val XP_COLORS = listOf(Color(27, 97, 27, ALPHA), Color(7, 77, 7, ALPHA))
        val QP_COLORS = listOf(Color(255, 237, 140, ALPHA), Color(0, 0, 0, ALPHA))
        private val FOOD_COLORS = listOf(Color(162, 135, 103, ALPHA), Color(111, 93, 71, ALPHA))
        private val SHOUT_COLORS = listOf(Color(255, 247, 171, ALPHA), Color(165, 160, 111, ALPHA))
        private val LOAD_COLORS = listOf(Color(120, 120, 120, ALPHA), Color(50, 50, 50, ALPHA))
        private val POISON_COLOR = listOf(Color(0, 255, 0, ALPHA), Color(0, 50, 0, ALPHA))
        private val PETRIFICATION_COLOR = listOf(Color(204, 255, 216, ALPHA), Color(204, 191, 162, ALPHA))

        var DEBUG = false
    }
}
