package wyvern.client

import java.awt.AlphaComposite
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Composite
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.Point
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.InputEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.image.BufferedImage
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import wyvern.client.util.ImageUtils
import wyvern.client.util.SimplePubSub
import wyvern.rpc.client.AmbientLight
import wyvern.rpc.client.BorderRecord
import wyvern.rpc.client.FullScreenUpdate
import wyvern.rpc.client.Light
import wyvern.rpc.client.ObjectEffect
import wyvern.rpc.client.ObjectRecord
import wyvern.rpc.client.PartialScreenUpdate
import wyvern.rpc.client.ResizeViewportInfo
import wyvern.rpc.client.TerrainRecord
import wyvern.rpc.client.TilePosition
import wyvern.rpc.client.ViewRectangle

class MapDisplay constructor(private val gameWin: GameWindow) : JPanel(), ClientMap {
    /** Whether we have a peer -- i.e. whether we're actually visible on-screen. */
    private var havePeer: Boolean = false

    private var zoomedTileSize: Int = BASE_TILE_SIZE
    private var zoom = DEFAULT_ZOOM
    private var lastMouseTile: Point? = null

    /**
     * Width of the displayed map in pixels, after scaling and zooming. Never
     * larger than the panel width.
     */
    private var pixelWidth: Int = 0

    /**
     * Height of the displayed map in pixels, after scaling and zooming. Never
     * larger than the panel height.
     */
    private var pixelHeight: Int = 0

    /**
     * Number of map tiles that don't fit horizontally, after zooming.
     */
    private var tileWidthHidden: Double = 0.0
    /**
     * Number of map tiles that don't fit vertically, after zooming.
     */
    private var tileHeightHidden: Double = 0.0
    private var mapX: Int = 0
    private var mapY: Int = 0
    private var viewImage: Image? = null

    var tileWidth: Int = 0
        private set
    var tileHeight: Int = 0
        private set
    var drawBorders: Boolean = false
    /** Whether grid lines are displayed */
    var isShowingGridlines = false

    // Images
    //
    /**
     * The backing storage for the data displayed onscreen. No drawing ever goes
     * on directly to the screen; we flush bufffer contents to the screen in
     * response to paintComponent().
     */
    private var map: Image? = null

    /**
     * Layer containing the lighting effects.
     */
    private var lightLayer: BufferedImage? = null

    /**
     * Flush in-progress screen updates here until they're complete.
     */
    private var tmpImage: Image? = null

    /**
     * Current terrain array, stored column by column: the record for (x, y)
     * is at index x * tileHeight + y. Null until terrain has been drawn since
     * the buffers were last created.
     */
    private var cachedTerrain: Array<TerrainRecord?>? = null

    private var alphaCache: MutableMap<Int, Composite>
    private var borderImages: MutableMap<String, Image>

    private val lightMask: Image
    private val darkMask: Image
    private val blackImage: Image
    private val lowHealth: Image

    /**
     * Create a new MapDisplay using the default viewport size in tiles.
     */
    init {
        zoomedTileSize = BASE_TILE_SIZE
        zoom = DEFAULT_ZOOM
        drawBorders = Config.getBooleanProperty("terrain.borders")

        borderImages = HashMap()
        lightMask = ImageLoader.loadImage("lightmap")!!
        darkMask = ImageLoader.loadImage("darkmap")!!
        blackImage = ImageLoader.loadImage("ambient")!!
        lowHealth = ImageLoader.loadImage("low-health")!!

        setViewSize(defaultWidth, defaultHeight)

        this.isFocusable = false
        this.isOpaque = false
        layout = BorderLayout()

        addMouseListeners()
        addResizeListener()

        alphaCache = HashMap(150)

        SimplePubSub.subscribe(
            { negotiateViewportSize() },
            "client.connected"
        )

        SimplePubSub.subscribe(
            {
                scaleAndZoomTiles()
                repaint()
            },
            "style.changed"
        )
    }

    @Synchronized
    private fun setViewSize(width: Int, height: Int) {
        tileWidth = width
        tileHeight = height

        // The sizes must be set first because createBuffers and scaleAndZoomTiles both read
        // tileWidth and tileHeight.
        createBuffers()
        saveViewPortSettings(width, height)
        scaleAndZoomTiles()
    }

    private fun saveViewPortSettings(width: Int, height: Int) {
        val oldWidth = Config.getIntProperty("viewport.width")
        val oldHeight = Config.getIntProperty("viewport.height")
        // Writes and saves only when the size differs from the stored one, so repeated identical
        // sizes cause no disk writes.
        if (width != oldWidth || height != oldHeight) {
            Config.setIntUserProperty("viewport.width", width)
            Config.setIntUserProperty("viewport.height", height)

            // Save the settings in the background
            //
            thread {
                Config.saveUserSettings()
            }
        }
    }

    override fun getMinimumSize(): Dimension {
        return Dimension(200, 200)
    }

    override fun addNotify() {
        super.addNotify()
        havePeer = true
        createBuffers()
    }

    @Synchronized
    private fun createBuffers() {
        // Buffers are built only once the panel has a peer; addNotify calls this again at that
        // point.
        if (!havePeer) {
            return
        }

        val w = tileWidth * BASE_TILE_SIZE
        val h = tileHeight * BASE_TILE_SIZE
        // New buffers start blank, and the cache may be sized for the old view, so terrain must
        // arrive again through a full update.
        cachedTerrain = null
        tmpImage = gameWin.createImage(w, h)
        lightLayer = BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR)
        map = gameWin.createImage(w, h)
    }

    private fun addMouseListeners() {

        this.addMouseListener(object : MouseAdapter() {

            override fun mousePressed(e: MouseEvent) {
                handleMouse(e)
            }

            override fun mouseReleased(e: MouseEvent) {
                // Clearing here ends drag tracking for the builder.
                lastMouseTile = null
            }
        })

        this.addMouseMotionListener(object : MouseAdapter() {

            override fun mouseDragged(e: MouseEvent) {
                handleDrag(e)
            }
        })

        this.addMouseWheelListener(object : MouseAdapter() {

            override fun mouseWheelMoved(e: MouseWheelEvent) {
                handleMouseWheel(e)
            }
        })
    }

    private fun addResizeListener() {
        this.addComponentListener(object : ComponentAdapter() {

            override fun componentResized(e: ComponentEvent) {
                handleResize(e)
            }
        })
    }

    override fun paintComponent(g: Graphics) {
        // Nothing is painted until buffers exist, which requires a peer.
        if (map == null) {
            return
        }
        // Until connected, only the title screen (and, in classic style, the rock tiling) is
        // painted.
        if (!gameWin.client.connected()) {
            if (ClientStyle.isClassic) {
                ImageUtils.tileImage(
                    ClientStyle.classicRockImage,
                    g, Rectangle(0, 0, width, height)
                )
            }
            drawTitleBackground(g)
            return
        }

        drawRenderedMap(g)
        maybeDrawLowHealthOverlay(g)
    }

    private fun drawRenderedMap(g: Graphics) {
        // Calculate the size of the hidden out-of-viewport portion of the tile
        // layer, so we don't scale or render unseen content.
        //
        val unscaledWidth = tileWidth * BASE_TILE_SIZE
        val unscaledHeight = tileHeight * BASE_TILE_SIZE
        // Half of the hidden tiles is trimmed from each side. Example: 15 columns with 3 hidden
        // gives trimX = 48, so source x runs from 48 to 480 - 48 = 432.
        val trimX = tileWidthHidden * BASE_TILE_SIZE / 2
        val x1 = trimX.toInt()
        val x2 = unscaledWidth - trimX.toInt()
        val trimY = tileHeightHidden * BASE_TILE_SIZE / 2

        val y1 = trimY.toInt()
        val y2 = unscaledHeight - trimY.toInt()

        val viewImage = this.viewImage!!
        val graphics = viewImage.graphics
        val gg = graphics as Graphics2D

        try {
            if (ClientStyle.integerScaling) {
                gg.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                )
            }
            // Locks the same monitor as flushGraphics, so painting never copies a half-written
            // map.
            synchronized(map!!) {
                gg.drawImage(
                    map, 0, 0, pixelWidth, pixelHeight,
                    x1, y1, x2, y2, null
                )
            }
        } finally {
            gg.dispose()
        }
        g.drawImage(viewImage, mapX, mapY, null)
    }

    private fun maybeDrawLowHealthOverlay(g: Graphics) {
        val model = gameWin.statModel
        if (model.berserk) {
            // Berserk passes 1.0 percent, giving a near-full overlay alpha of 0.95 regardless of
            // hp.
            drawLowHealthOverlay(g, 1.0)
            return
        }

        val hp = model.hp
        val max = model.maxHp
        // A maxHp of 0 would make the ratio meaningless, so no overlay is drawn.
        if (max == 0) {
            return
        }

        // Negative hp is clamped to 0 percent. Overlay alpha is then (20 - percent) / 20: 10
        // percent gives 0.5 and 0 percent gives 1.0.
        val percent = (hp.toDouble() / max).coerceAtLeast(0.0) * 100

        if (percent > 20) {
            return
        }

        drawLowHealthOverlay(g, percent)
    }

    private fun drawLowHealthOverlay(g: Graphics, percent: Double) {
        val alpha = (20 - percent) / 20.0
        val graphics = g.create()
        val gg = graphics as Graphics2D

        try {
            gg.composite = AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER,
                alpha.toFloat()
            )
            gg.drawImage(
                lowHealth, mapX, mapY,
                pixelWidth, pixelHeight, null
            )
        } finally {
            gg.dispose()
        }
    }

    private fun drawTitleBackground(g: Graphics) {

        // Draw the startup image, centered
        //
        try {
            val d = size
            val logo = ImageLoader.loadImage("logo_large.png")
            val w = logo!!.getWidth(null)
            val h = logo.getHeight(null)
            val x = d.width / 2 - w / 2

            val y = d.height / 2 - h / 2
            g.drawImage(logo, x, y, null)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Draw a tile described by `tile` at (x, y).
     *
     * @param clip Clip region for the tile
     * @param tile Wyvern tile number
     */
    private fun drawTile(
        g: Graphics2D, x: Int, y: Int, tile: Int,
        alpha: Int, clip: ViewRectangle? = null, effect: ObjectEffect? = null
    ) {

        val img = getImage(tile, clip, effect)
        // Works on a copy so the composite set here does not leak into later tiles drawn with g.
        val graphics = g.create()
        val gg = graphics as Graphics2D

        try {
            if (img != null) {
                // Both OPAQUE (0) and 100 mean fully opaque; any other value, including negatives
                // and values above 100, goes through getAlpha's clamp.
                if (alpha != OPAQUE && alpha != 100) {
                    gg.composite = getAlpha(alpha)
                } else {
                    gg.composite = g.composite
                }

                gg.drawImage(img, x * BASE_TILE_SIZE, y * BASE_TILE_SIZE, null)
            } else {
                // With no image yet, the tile's mapping is requested and a placeholder is drawn; a
                // later update redraws the cell.
                ImageCache.requestTileMapping(tile)
                gg.drawImage(qMark, x * BASE_TILE_SIZE, y * BASE_TILE_SIZE, null)
            }
        } finally {
            gg.dispose()
        }
    }

    private fun getImage(tile: Int, clip: ViewRectangle?, effect: ObjectEffect?): Image? {
        return ImageCache.getImage(tile, clip, effect)
    }

    @Synchronized
    override fun fullScreenUpdate(update: FullScreenUpdate) {

        // clear the whole buffer explicitly
        //
        val w = BASE_TILE_SIZE * tileWidth
        val h = BASE_TILE_SIZE * tileHeight
        val tmpImage = this.tmpImage!!
        val graphics = tmpImage.graphics
        val g = graphics as Graphics2D
        try {
            // The buffer is cleared to black first so cells with no terrain tile do not show the
            // previous frame.
            g.background = Color.BLACK
            g.clearRect(0, 0, w, h)

            // first, draw all the terrain
            //
            val terrain = update.terrain
            drawAllTerrain(g, terrain)

            // now draw all objects
            //
            val objects = update.objects
            drawObjects(g, objects)
        } finally {
            g.dispose()
        }

        val lights = update.lights
        val ambient = update.ambient
        // Lights are drawn into their own layer after the tile buffer is done; flushGraphics
        // combines the two.
        drawLights(lights, ambient, w, h)

        // now flush to screen
        flushGraphics()
    }

    override fun drawAllTerrain(g: Graphics2D, terrain: List<List<TerrainRecord>>) {

        // cache the terrain
        val width = terrain.size
        val height = terrain[0].size
        // The cache is column-major with each column's length taken from the update, while
        // drawBorders and redrawAffectedTerrain index it with tileHeight. Updates must therefore
        // match the current view size. An empty terrain list throws here.
        cachedTerrain = arrayOfNulls(width * height)

        val cache = cachedTerrain!!
        var spot = 0
        for (x in 0 until width) {
            val col = terrain[x]
            for (y in 0 until height) {
                val record = col[y]
                val tile = record.tile
                cache[spot++] = record
                drawTile(g, x, y, tile, OPAQUE)
            }
        }

        if (drawBorders) {
            drawBorders(g, 0, 0, width, height)
        }
    }

    /**
     * Draw the provided lights onscreen.
     *
     * Lights with a radius of zero or less are darkness and are always drawn.
     * Positive-radius lights are drawn only when there is ambient darkness or
     * some darkness source. Note that the viewport size in pixels is always
     * tileWidth * BASE_TILE_SIZE, tileHeight * BASE_TILE_SIZE.
     */
    private fun drawLights(
        sources: List<Light>,
        ambient: AmbientLight,
        w: Int,
        h: Int
    ) {
        val lightLayer = this.lightLayer!!
        val graphics = lightLayer.graphics
        val g = graphics as Graphics2D
        try {
            // The light layer is composited over the whole map in flushGraphics, so it has to
            // start fully transparent, not black.
            g.background = Color(255, 255, 255, 0) // transparent
            g.clearRect(0, 0, w, h) // clear, in preparation for new light

            // Draw the darkness behind any antilights. Whatever's in lightLayer
            // when we're done is what gets drawn by the Map renderer

            val alpha = ambientToAlpha(ambient)
            if (alpha > 0.0f) {
                g.composite = AlphaComposite.SrcOver.derive(alpha)
                g.drawImage(blackImage, 0, 0, w, h, null)
            }

            // separate dark and light spots
            //
            val pair = sources.fold(Pair<MutableList<Light>, MutableList<Light>>(ArrayList(), ArrayList()), { pair, light ->
                if (light.radius > 0) {
                    pair.first.add(light)
                } else {
                    pair.second.add(light)
                }
                pair
            })
            val lightList: List<Light> = pair.first

            val darkList: List<Light> = pair.second
            val haveDark = darkList.isNotEmpty()

            // Draw light.
            //
            lightList.forEach { light ->
                if (alpha > 0.0f || haveDark) {
                    drawLight(g, light)
                }
            }

            // Now draw darkness over the light.
            //
            darkList.forEach { light -> drawLight(g, light) }
        } finally {
            g.dispose()
        }
    }

    private fun drawLight(g: Graphics2D, light: Light) {
        val dark = light.radius < 0
        val radius = Math.abs(light.radius)
        val mask = if (dark) darkMask else lightMask

        // Calculate light area in pixels
        val width = mask.getWidth(null) * radius / 4
        val height = mask.getHeight(null) * radius / 4
        var x = light.xOffset * BASE_TILE_SIZE
        var y = light.yOffset * BASE_TILE_SIZE

        // Offset the drawing point by 1/2 of the size of a map tile.
        x += BASE_TILE_SIZE / 2
        y += BASE_TILE_SIZE / 2

        // How much alpha to apply? Regular light is opaque; darkness isn't
        val alpha = if (dark) 0.9f else 1.0f
        val mode: Int

        // Darkness is drawn over the layer; light is drawn with SRC_IN
        mode = if (dark) {
            AlphaComposite.SRC_OVER
        } else {
            // Light is drawn with SRC_IN, so the result keeps the mask's colour but takes alpha
            // from the mask times what is already in the layer. A fully transparent spot stays
            // transparent, so a light only shows where darkness was drawn before it.
            AlphaComposite.SRC_IN
        }
        val c = AlphaComposite.getInstance(mode, alpha)
        g.composite = c
        g.drawImage(mask, x, y, width, height, null)
    }

    private fun ambientToAlpha(ambient: AmbientLight): Float {
        return when (ambient) {
            AmbientLight.DARKNESS -> 0.9f

            AmbientLight.TWILIGHT -> 0.8f

            AmbientLight.GLOOM -> 0.6f

            AmbientLight.DUSK -> 0.45f

            AmbientLight.DIM -> 0.25f

            AmbientLight.SHADED -> 0.15f

            else -> 0.0f
        }
    }

    /**
     * Draw the border images for the region of (w x h) tiles starting at (x,
     * y).
     */
    private fun drawBorders(g: Graphics2D, x: Int, y: Int, w: Int, h: Int) {
        val cachedTerrain = this.cachedTerrain ?: return
        val cw = tileWidth
        val ch = tileHeight
        val maxRow = y + h
        val maxCol = x + w

        for (row in y until maxRow) {
            for (col in x until maxCol) {
                // Skip cells outside the view.
                //
                if (col < 0 || row < 0 || col >= cw || row >= ch) {
                    continue
                }
                // Same column-major index as drawAllTerrain: for column 2, row 5 with 13 rows, the
                // index is 2 * 13 + 5 = 31.
                val spot = col * ch + row
                val record = cachedTerrain[spot]

                record?.borders?.let { border ->
                    drawCellBorders(g, col, row, border)
                }
            }
        }
    }

    /**
     * Draw all borders for the terrain tile at (x, y).
     *
     * @param borders The border definition record
     */
    private fun drawCellBorders(g: Graphics2D, x: Int, y: Int, borders: BorderRecord) {
        // -1 marks a missing neighbour; getBorder then asks for a mapping of tile -1 and returns
        // null.
        val west = if (borders.isSetWestNeighbor) borders.westNeighbor else -1
        val north = if (borders.isSetNorthNeighbor) borders.northNeighbor else -1
        val east = if (borders.isSetEastNeighbor) borders.eastNeighbor else -1
        val south = if (borders.isSetSouthNeighbor) borders.southNeighbor else -1
        var group: Byte
        var border: Image?

        // Convert the view coordinates to pixel offsets.
        border = null
        val viewX = x * BASE_TILE_SIZE
        val viewY = y * BASE_TILE_SIZE

        // Every border image is drawn at the cell's top-left, so each image must carry its own
        // placement. The order of these blocks is the layering order.
        if (borders.isSetWestTopBorder) { // northwest corner
            group = borders.westTopBorder
            border = getBorder(west, group)
            if (border != null) {
                g.drawImage(border, viewX, viewY, null)
            }
        }

        if (borders.isSetNorthLeftBorder) {
            group = borders.northLeftBorder
            border = getBorder(north, group)
            if (border != null) {
                g.drawImage(border, viewX, viewY, null)
            }
        }

        if (borders.isSetNorthRightBorder) {
            group = borders.northRightBorder
            border = getBorder(north, group)
            if (border != null) {
                g.drawImage(border, viewX, viewY, null)
            }
        }

        if (borders.isSetEastTopBorder) {
            group = borders.eastTopBorder
            border = getBorder(east, group)
            if (border != null) {
                g.drawImage(border, viewX, viewY, null)
            }
        }

        if (borders.isSetEastBottomBorder) {
            group = borders.eastBottomBorder
            border = getBorder(east, group)
            if (border != null) {
                g.drawImage(border, viewX, viewY, null)
            }
        }

        if (borders.isSetSouthRightBorder) {
            group = borders.southRightBorder
            border = getBorder(south, group)
            if (border != null) {
                g.drawImage(border, viewX, viewY, null)
            }
        }

        if (borders.isSetSouthLeftBorder) {
            group = borders.southLeftBorder
            border = getBorder(south, group)
            if (border != null) {
                g.drawImage(border, viewX, viewY, null)
            }
        }

        if (borders.isSetWestBottomBorder) { // southwest corner
            group = borders.westBottomBorder
            border = getBorder(west, group)
            if (border != null) {
                g.drawImage(border, viewX, viewY, null)
            }
        }
    }

    /**
     * Return the border image for the given neighbouring tile and border
     * group. If the image path for the tile isn't known yet, a tile mapping is
     * requested and the method returns null.
     */
    private fun getBorder(borderingCell: Int, group: Byte): Image? {
        val terrain = ImageCache.imagePathForTileNumber(borderingCell)
        if (terrain == null) {
            ImageCache.requestTileMapping(borderingCell, null)
            return null
        }

        // Paths under "wiz/" or "art/game/" are used as they are; any other path gets "art/game/"
        // added. The group byte is appended in decimal: path p with group 3 gives "art/game/" + p
        // + "Border3".
        val prefix = if (terrain.startsWith("wiz/")) "" else if (terrain.startsWith("art/game/")) "" else "art/game/"

        val borderName = prefix + terrain + "Border" + group
        return ImageCache.getBorderImage(terrain, borderName)
    }

    @Synchronized
    override fun partialScreenUpdate(update: PartialScreenUpdate) {
        // Compile a list of all invalidated regions
        //
        val objects = update.objects
        // Object positions are added to the update's own set when it has one. Each object's cell
        // is invalidated so the terrain there is repainted before the object is drawn on top.
        var regions: MutableSet<TilePosition>? = update.extraInvalRegions
        if (regions == null) {
            regions = HashSet()
        }

        for (o in objects) {
            val loc = TilePosition()
            loc.x = o.viewXOffset
            loc.y = o.viewYOffset
            regions.add(loc)
        }

        val tmpImage = this.tmpImage
        val graphics = tmpImage!!.graphics
        val g = graphics as Graphics2D
        try {
            // Draw the invalidated regions into the buffer
            redrawAffectedTerrain(g, regions)

            // draw objects over the newly-drawn areas
            drawObjects(g, objects)
        } finally {
            g.dispose()
        }

        // now flush to screen
        flushGraphics()
    }

    /**
     * Draw updates resulting from screen invalidations.
     *
     * Each update consists of a TilePosition with a view position for the
     * invalidated tile.
     *
     * If cachedTerrain is null, do nothing. This method is not synchronized;
     * it's called only within other synchronized methods.
     */
    private fun redrawAffectedTerrain(g: Graphics2D, locs: Set<TilePosition>) {
        val cachedTerrain = this.cachedTerrain ?: return
        val w = tileWidth
        val h = tileHeight
        for (pos in locs) {
            val x = pos.x
            val y = pos.y

            // Ignore updates at off-map positions.
            //
            if (x < 0 || y < 0 || x >= w || y >= h) {
                continue
            }

            val tile = cachedTerrain[x * h + y]
            if (tile != null) {
                drawTile(g, x, y, tile.tile, OPAQUE)
            }
            if (drawBorders) {
                // Redrawing the tile wipes the borders drawn on it, so they are drawn again for
                // that single cell.
                drawBorders(g, x, y, 1, 1)
            }
        }
    }

    override fun drawObjects(g: Graphics2D, objects: List<ObjectRecord>) {
        for (o in objects) {
            var alpha = OPAQUE
            if (o.isSetAlpha) {
                alpha = o.alpha
            }
            val x = o.viewXOffset
            val y = o.viewYOffset
            if (o.isSetClip) {
                drawTile(g, x, y, o.tile, alpha, o.clip, o.effect)
            } else {
                drawTile(g, x, y, o.tile, alpha, null, o.effect)
            }
        }
    }

    override fun flushGraphics() {
        synchronized(map!!) {
            val graphics = map!!.graphics
            val g = graphics as Graphics2D
            try {
                g.drawImage(tmpImage, 0, 0, null)
                // The light layer goes on top of terrain and objects so its darkness covers them.
                // Grid lines come after both so they stay visible in the dark.
                g.drawImage(lightLayer, 0, 0, null) // light last!
                if (gameWin.isBuilderMode && isShowingGridlines) {
                    drawGridLines(g)
                }
            } finally {
                g.dispose()
            }
        }

        repaint()
    }

    private fun drawGridLines(g: Graphics) {
        // XOR with white inverts the pixels under each line, so lines show on both light and dark
        // terrain. Lines are drawn at 0..n-1 only, so none appears on the right or bottom edge.
        g.setXORMode(Color.WHITE)
        val step = BASE_TILE_SIZE
        val w = tileWidth
        val h = tileHeight
        val width = step * w
        val height = step * h
        for (i in 0 until w) {
            g.drawLine(i * step, 0, i * step, height)
        }
        for (j in 0 until h) {
            g.drawLine(0, j * step, width, j * step)
        }
    }

    /**
     * Handle a mouse press on the map. When not connected, start signing in.
     * In builder mode without the walk tool, the click goes to the builder;
     * otherwise a "mouse" command with the tile and modifier keys is sent.
     */
    internal fun handleMouse(e: MouseEvent) {
        // Consumed so only the map reacts to this press.
        e.consume() // make sure only the MapDisplay reacts to clicks on the map

        if (!gameWin.client.connected()) {
            gameWin.startSignIn()
            return
        }

        // Clicks outside the map are ignored
        //
        val p = mouseToTile(Point(e.x, e.y))
        if (p == null) {
            return
        }

        // Unless the walk tool is selected, builder clicks go to the builder
        //
        if (gameWin.isBuilderMode) {
            val builder = gameWin.builder
            if (builder == null || !builder.isToolSelected("walk")) {
                sendMouse(p.x, p.y)
                return
            }
        }

        // Send the tile position and the modifier keys
        //
        val modifiers = e.modifiersEx
        // Example command: "mouse 4 7 ctrl shift". Modifiers are always listed in the order ctrl,
        // shift, alt, meta.
        val cmd = StringBuilder(60)
        cmd.append("mouse ")
        cmd.append(p.x)
        cmd.append(" ")
        cmd.append(p.y)

        if (modifiers and InputEvent.CTRL_DOWN_MASK != 0) {
            cmd.append(" ctrl")
        }
        if (modifiers and InputEvent.SHIFT_DOWN_MASK != 0) {
            cmd.append(" shift")
        }
        if (modifiers and InputEvent.ALT_DOWN_MASK != 0) {
            cmd.append(" alt")
        }
        if (modifiers and InputEvent.META_DOWN_MASK != 0) {
            cmd.append(" meta")
        }

        val clientInput = gameWin.clientInput
        if (clientInput != null) {
            clientInput.sendCommand(cmd.toString())
        }
    }

    /**
     * Handler for mouse-drag events on the map. Right now only builders can use
     * these;
     *
     * @param e Mouse event
     */
    private fun handleDrag(e: MouseEvent) {
        if (!gameWin.isBuilderMode) {
            return
        }

        // first send means a mouse-down, which we handle in handleMouse
        val last = this.lastMouseTile
        // Null means no press was sent to the builder (or the button was released), so drags are
        // ignored until the next press.
        if (last == null) {
            return
        }

        val p = mouseToTile(Point(e.x, e.y))
        if (p == null) {
            return
        }
        // Sends only when the drag enters a new tile, so moving within one tile sends nothing.
        if (p.x != last.x || p.y != last.y) {
            sendMouse(p.x, p.y)
            e.consume()
        }
    }

    /**
     * Convert a point in 'mouse' coordinates to a point in 'map' coordinates.
     * Return null if the point falls outside the map image.
     *
     * @param p The mouse position
     * @return The tile position of the mouse, or null
     */
    private fun mouseToTile(p: Point): Point? {
        // The image covers mapX until mapX + pixelWidth, exclusive, and likewise for y.
        if (p.x < mapX || p.x >= mapX + pixelWidth) {
            return null
        }

        if (p.y < mapY || p.y >= mapY + pixelHeight) {
            return null
        }

        // This reverses the trim in drawRenderedMap, working in zoomed pixels. Example: 3 hidden
        // columns at 64 px per tile gives 96, so a click at mapX + 10 lands in tile (10 + 96) / 64
        // = 1.
        val hiddenXOffset = (tileWidthHidden / 2 * zoomedTileSize).roundToInt()
        val hiddenYOffset = (tileHeightHidden / 2 * zoomedTileSize).roundToInt()
        val tileX = (p.x + hiddenXOffset - mapX) / zoomedTileSize
        val tileY = (p.y + hiddenYOffset - mapY) / zoomedTileSize

        return Point(tileX, tileY)
    }

    private fun sendMouse(viewX: Int, viewY: Int) {
        lastMouseTile = Point(viewX, viewY)

        gameWin.builder?.sendCommand(viewX, viewY)
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // Handle GUI events
    //
    /////////////////////////////////////////////////////////////////////////////

    private fun handleMouseWheel(e: MouseWheelEvent) {
        if (e.component != this) {
            return
        }
        e.consume()
        // Wheel rotation away from the user is negative, so the sign is flipped to make that zoom
        // in. A block scroll moves 32 zoom points per notch; a unit scroll moves scrollAmount
        // points per notch.
        val clicks = if (e.scrollType == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
            e.wheelRotation * -BASE_TILE_SIZE
        } else {
            e.wheelRotation * e.scrollAmount * -1
        }
        // Zoom stays between DEFAULT_ZOOM and MAX_ZOOM, so the map can be enlarged up to four
        // times but never shown smaller than it fits.
        zoom = (zoom + clicks).coerceIn(DEFAULT_ZOOM, MAX_ZOOM)
        scaleAndZoomTiles()
    }

    private fun handleResize(e: ComponentEvent) {
        if (e.component != this) {
            return
        }
        scaleAndZoomTiles()
    }

    private fun scaleAndZoomTiles() {
        // Clamped to at least 1 so a panel that has not been laid out yet still gives a positive
        // size.
        val width = this.width.coerceAtLeast(1)
        val height = this.height.coerceAtLeast(1)
        val tileWidth = this.tileWidth
        val tileHeight = this.tileHeight
        // Example: a 960x600 panel with 15x13 tiles gives 64 and 46 px per tile; the smaller, 46,
        // is used. Integer scaling rounds that down to 32.
        val widthPerTile = width / tileWidth
        val heightPerTile = height / tileHeight
        var scaledTileSize = widthPerTile.coerceAtMost(heightPerTile).coerceAtLeast(1)

        if (ClientStyle.integerScaling) {
            val intScale = (scaledTileSize / BASE_TILE_SIZE).coerceAtLeast(1)
            scaledTileSize = intScale * BASE_TILE_SIZE
        }

        // At zoom 200 the 32-px tile becomes 64. The map is then 960x832, so it is capped at
        // 960x600, and 13 - 600 / 64 = 3.625 rows are hidden.
        zoomedTileSize = scaledTileSize * zoom / DEFAULT_ZOOM
        pixelWidth = (tileWidth * zoomedTileSize).coerceAtMost(width)
        pixelHeight = (tileHeight * zoomedTileSize).coerceAtMost(height)

        tileWidthHidden = (tileWidth - width.toDouble() / zoomedTileSize).coerceAtLeast(0.0)
        tileHeightHidden = (tileHeight - height.toDouble() / zoomedTileSize).coerceAtLeast(0.0)
        // Centres the map; the EmptyBorder keeps the same margins in the panel's layout.
        mapX = (width - pixelWidth).coerceAtLeast(0) / 2
        mapY = (height - pixelHeight).coerceAtLeast(0) / 2
        border = EmptyBorder(mapY, mapX, mapY, mapX)

        // The view image is rebuilt on every rescale because it must match pixelWidth x
        // pixelHeight exactly.
        viewImage = gameWin.createImage(pixelWidth, pixelHeight)
        revalidate()
    }

    /** Show the grid lines. */
    @Synchronized
    fun showGridLines() {
        isShowingGridlines = true
        refresh()
    }

    /** Hide grid lines (if onscreen). */
    @Synchronized
    fun hideGridLines() {
        isShowingGridlines = false
        refresh()
    }

    /** Toggle grid lines. */
    @Synchronized
    fun toggleGridLines() {
        isShowingGridlines = !isShowingGridlines
        refresh()
    }

    /** Show terrain borders. */
    @Synchronized
    fun drawTerrainBorders() {

        // Takes effect when the server answers the refresh with new terrain.
        drawBorders = true
        refresh()
    }

    /** Hide terrain borders. */
    @Synchronized
    fun hideTerrainBorders() {

        drawBorders = false
        refresh()
    }

    @Synchronized
    override fun toggleBorders() {
        drawBorders = !drawBorders
        refresh()
    }

    /**
     * Redraw the terrain and objects.
     */
    internal fun refresh() {
        // These toggles change only local flags; the redraw comes from the server's reply to
        // "#refresh".
        gameWin.clientInput?.sendCommand("#refresh")
    }

    fun resetZoom() {
        zoom = DEFAULT_ZOOM
        scaleAndZoomTiles()
        repaint()
    }

    /**
     * Print msg to stdout and to the debug console if the DEBUG flag is
     * turned on.
     */
    fun debug(message: String) {
        var msg = message
        if (DEBUG) {
            msg = "MapDisplay: $msg"
            System.out.println(msg)
            DebugManager.message(msg)
        }
    }

    /**
     * Reset display to pristine state: clear the image caches and recreate
     * the buffers.
     */
    @Synchronized
    override fun reset() {
        ImageCache.resetCaches()
        // The caches are dropped before the buffers are rebuilt, so the next update reloads
        // images.
        borderImages = HashMap()
        createBuffers()
        repaint()
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    // Private methods
    //
    /////////////////////////////////////////////////////////////////////////////

    private fun getAlpha(alpha: Int): Composite {
        // The key is clamped to 1..99: 0 and 100 are handled as opaque by drawTile, and this caps
        // the cache at 99 entries. Example: 50 becomes a SRC_OVER composite with 0.5f.
        val key = alpha.coerceAtLeast(1).coerceAtMost(99)
        val composite = alphaCache[key]

        if (composite != null) {
            return composite
        }

        val value = (key / 100.0).toFloat()
        val c = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, value)
        alphaCache[key] = c
        return c
    }

    private fun negotiateViewportSize() {
        // Sends the current view size as soon as the client connects.
        requestNewCameraSize(tileWidth, tileHeight)
    }

    private fun requestNewCameraSize(width: Int, height: Int) {
        val clientInput = gameWin.clientInput
        clientInput?.sendCommand("#view $width $height")

        // Immediately follow by a #refresh command. This ensures the client
        // gets a full screen update using the new dimensions that were
        // just negotiated.
        //
        clientInput?.sendCommand("#refresh")
    }

    @Synchronized
    fun serverSetViewportSize(info: ResizeViewportInfo) {
        val oldWidth = tileWidth
        val oldHeight = tileHeight

        val newWidth = info.width
        val newHeight = info.height

        // No change in width or height? Do nothing
        if (oldWidth == newWidth && oldHeight == newHeight) {
            return
        }

        // Ignore sizes for which the 4-byte-per-pixel buffers can't be built
        if (!isBufferableViewSize(newWidth, newHeight)) {
            return
        }

        // The size change is applied on the Swing event thread.
        SwingUtilities.invokeLater { setViewSize(newWidth, newHeight) }
    }

    private fun isBufferableViewSize(width: Int, height: Int): Boolean {
        if (width <= 0 || height <= 0) {
            return false
        }
        // Four bytes per pixel, matching the TYPE_4BYTE_ABGR light layer. 15x13 tiles gives 480 *
        // 416 * 4 = 798,720 bytes. Longs keep the product from overflowing before the comparison.
        val bytes = width.toLong() * BASE_TILE_SIZE * height.toLong() * BASE_TILE_SIZE * 4L
        return bytes <= Int.MAX_VALUE
    }

    companion object {
        const val OPAQUE = 0
        const val BASE_TILE_SIZE = 32
        const val MAP_WIDTH = 15
        const val MAP_HEIGHT = 13
        private const val DEFAULT_ZOOM = 100
        private const val MAX_ZOOM = 400
        private const val SMALL_MAP_WIDTH = 13
        private const val SMALL_MAP_HEIGHT = 11

        var DEBUG = false

        internal var defaultWidth = 0
        internal var defaultHeight = 0

        // Images
        /** Unknown tile image: appears while waiting to get tile definitions */
        internal var qMark: Image = ImageLoader.loadImage("waiting")!!

        init {
            initDefaultViewportSize()
        }

        private fun initDefaultViewportSize() {
            defaultWidth = Config.getIntProperty("viewport.width")
            defaultHeight = Config.getIntProperty("viewport.height")

            val small = GameWindow.isSmallScreen
            // -1 means the property is unset; small screens then get 13x11 tiles instead of 15x13.
            if (defaultWidth == -1) {
                defaultWidth = if (small) SMALL_MAP_WIDTH else MAP_WIDTH
            }
            if (defaultHeight == -1) {
                defaultHeight = if (small) SMALL_MAP_HEIGHT else MAP_HEIGHT
            }
        }
    }

}
