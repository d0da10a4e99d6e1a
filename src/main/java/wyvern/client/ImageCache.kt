/*
 * Keeps the client's images in memory under both server tile numbers and paths, backed by a disk
 * cache under FileCache.cacheDir and an HTTP content service. Tile numbers map to paths through a
 * bulk set given by setInitialTileMappings or single answers to #tile requests handled by
 * setMappingForTile. A lookup tries the memory maps, then disk (checked once against a known MD5
 * where one was supplied), and otherwise sends at most one async GET per path. Download results
 * pass through sendImage onto the Swing event thread, where they are stored in memory and on disk
 * and any tile and path callbacks waiting on them are run, each through invokeLater. resetCaches
 * empties all of this state and puts the waiting image back at tile -1.
 */
package wyvern.client

import java.awt.Image
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import javax.imageio.ImageIO
import javax.swing.ImageIcon
import javax.swing.SwingUtilities
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils
import org.asynchttpclient.AsyncCompletionHandler
import org.asynchttpclient.AsyncHttpClient
import org.asynchttpclient.DefaultAsyncHttpClient
import org.asynchttpclient.Response
import wyvern.common.util.FileCache
import wyvern.rpc.client.ObjectEffect
import wyvern.rpc.client.StringMap
import wyvern.rpc.client.TileMappings
import wyvern.rpc.client.ViewRectangle

object ImageCache {

    /**
     * content.service.url (a base URL, e.g. a stand-in on this machine) wins, then the local
     * setting, then staging.
     */
    val FILE_SERVICE_URL = when {
        Config.hasProperty("content.service.url") -> Config.getProperty("content.service.url")!!
        Config.isPropertySet("local.content.service") -> "https://content-local.example"
        Config.isPropertySet("staging.content.service") -> "https://content-staging.example"
        else -> "https://content.example"
    }

    /**
     * Two-way tile/path mapping; every write in this object updates both maps together, and paths
     * arriving through setMappingForTile have any .png suffix stripped first.
     */
    private val imagePathToTileNumber: MutableMap<String, Int> = mutableMapOf()
    private val tileNumberToImagePath: MutableMap<Int, String> = mutableMapOf()
    /**
     * Expected MD5 per path from the initial mappings; getImageForTileNumber removes the entry on
     * first use, so a disk copy is checked against it at most once per reset.
     */
    private val imagePathToMd5: MutableMap<String, String> = mutableMapOf()
    private val pendingBorderMd5Requests: MutableSet<String> = mutableSetOf()  // terrain paths whose border MD5s were already requested
    /**
     * An image loaded or downloaded for a path that has a tile number goes into cacheByTile,
     * otherwise into cacheByName keyed by the path without .png; getImageForPath looks in both.
     */
    private val cacheByTile: MutableMap<Int, TiledImage> = mutableMapOf()
    private val cacheByName: MutableMap<String, TiledImage> = mutableMapOf()
    /**
     * Outstanding-request sets; a tile leaves tileRequests when its mapping arrives, but a path
     * stays in imageRequests until resetCaches, so each path is fetched from the service at most
     * once per reset, even if that fetch failed.
     */
    private val tileRequests: MutableSet<Int> = mutableSetOf()
    private val imageRequests: MutableSet<String> = mutableSetOf()
    /**
     * Callbacks waiting for a tile's image; each tile's list is removed whole when it is
     * delivered.
     */
    private val imageCallbacks: MutableMap<Int, MutableList<ImageCallback>> = mutableMapOf()
    private val imageCallbacksByPath: MutableMap<String, MutableList<ImageCallback>> = mutableMapOf()
    private var asyncHttpClient: AsyncHttpClient = DefaultAsyncHttpClient()

    /**
     * resetCaches and unknownImage put this at tile -1 with !!, so both throw if waiting.png
     * cannot be loaded.
     */
    val qmark: Image? = ImageLoader.loadImage("waiting.png")
    /**
     * Loaded only by resetCaches; until that first runs it is null, so a failed download delivers
     * no image at all.
     */
    private var noImage: Image? = null
    var gamewin: GameWindow? = null

    /**
     * Both sides scale by the same factor and truncate toward zero, e.g. 32x48 at 1.5f gives
     * 48x72.
     */
    fun getScaledImage(img: Image, scale: Float): Image {
        val width = (img.getWidth(null) * scale).toInt()
        val height = (img.getHeight(null) * scale).toInt()
        return getScaledImage(img, width, height)
    }

    fun getScaledImage(img: Image, width: Int, height: Int): Image {
        return img.getScaledInstance(width, height, Image.SCALE_SMOOTH)
    }

    /**
     * The !! throws NullPointerException when the resource cannot be loaded.
     */
    fun scaledIcon(path: String, scale: Float): ImageIcon {
        return ImageIcon(getScaledImage(localImage(path)!!, scale))
    }

    private fun localImage(path: String): Image? = ImageLoader.loadImage(path)

    fun localIcon(path: String): ImageIcon = ImageIcon(localImage(path))

    /**
     * Registered callbacks are dropped here and never run, even if their downloads later complete;
     * the disk cache is left untouched, and tile -1 is reseeded so lookups for it still hit.
     */
    fun resetCaches() {
        cacheByTile.clear()
        cacheByName.clear()
        noImage = ImageLoader.loadImage("noimage.png")
        cacheByTile[-1] = TiledImage(qmark!!)
        tileRequests.clear()
        imageRequests.clear()
        imageCallbacks.clear()
        imageCallbacksByPath.clear()
        imagePathToMd5.clear()
        pendingBorderMd5Requests.clear()
        imagePathToTileNumber.clear()
        tileNumberToImagePath.clear()
        ImageEffects.clearCaches()
    }

    fun unknownImage(): TiledImage {
        return cacheByTile.getOrPut(-1) {
            TiledImage(qmark!!)
        }
    }

    fun disconnect() {
        resetCaches()
    }

    /**
     * A failure part-way through clears the MD5s and both tile maps, so no half-applied set
     * remains; paths are stored as given, without .png stripping.
     */
    fun setInitialTileMappings(mapOfPathsToTiles: TileMappings) {
        try {
            mapOfPathsToTiles.mappings.forEach { (path, tm) ->
                if (tm.isSetMd5)
                    imagePathToMd5[path] = tm.md5
                if (tm.isSetTile) {
                    imagePathToTileNumber[path] = tm.tile
                    tileNumberToImagePath[tm.tile] = path
                }
            }
        }
        catch (t: Throwable) {
            imagePathToMd5.clear()
            clearMappings()
        }
    }

    /**
     * If the first write throws, every cache is reset through handleLowMemory and the write is
     * tried once more; a second failure is swallowed, leaving the mapping unset.
     */
    private fun setTileInCache(tile: Int, path: String) {
        try {
            imagePathToTileNumber[path] = tile
            tileNumberToImagePath[tile] = path
        }
        catch (t: Throwable) {
            handleLowMemory()
            try {
                imagePathToTileNumber[path] = tile
                tileNumberToImagePath[tile] = path
            }
            catch (t: Throwable) {
            }
        }
    }

    private fun handleLowMemory() {
        resetCaches()
    }

    private fun clearMappings() {
        imagePathToTileNumber.clear()
        tileNumberToImagePath.clear()
    }

    /**
     * Handles the answer to a #tile request; clearing tileRequests lets a later requestTileMapping
     * send #tile again. A missing or differing disk copy triggers a download whose arrival runs
     * the callbacks; otherwise they run now, and with none registered the game window is
     * repainted.
     */
    fun setMappingForTile(tile: Int, imagePath: String, md5: String) {
        val path = removePngExtension(imagePath)
        setTileInCache(tile, path)
        tileRequests.remove(tile)
        if (needNewVersion(path, md5)) {
            requestImage(path)
        }
        else {
            // needNewVersion's getImageForPath has already loaded the disk copy into cacheByTile,
            // since the tile mapping was set just above, so this normally hits.
            val img = getImageFromCache(tile) ?: getImageFromCacheByName(path)
            if (img != null) {
                if (!callTileMappingCallbacks(tile, img)) {
                    ImageCache.gamewin?.requestRefresh()
                }
            }
        }
    }

    fun imagePathForTileNumber(tile: Int) : String? {
        return tileNumberToImagePath[tile]
    }

    private fun tileNumberForImagePath(path: String) : Int? {
        return imagePathToTileNumber[path]
    }

    /**
     * When an expected MD5 is known, a disk copy that fails the check is deleted and null is
     * returned; bytes that do not decode fall through to the plain disk load below.
     */
    private fun getImageForTileNumber(tile: Int) : Image? {
        var image = getImageFromCache(tile)
        if (image != null)
            return image
        val relPath = imagePathForTileNumber(tile) ?: return null
        val md5 = imagePathToMd5[relPath]
        if (md5 != null) {
            imagePathToMd5.remove(relPath)
            val data = readFileFromDisk(relPath)
            if (data != null) {
                if (md5 != md5Hex(data)) {
                    deleteImageFromDisk(relPath)
                    return null
                }
                image = byteArrayToImage(data)
                if (image != null) {
                    storeImageInCache(image, tile)
                    return image
                }
            }
        }
        image = loadImageFromDisk(relPath)
        if (image != null) {
            storeImageInCache(image, tile)
        }
        return image
    }

    /**
     * Looks in the name cache, then the tile cache, then disk, and never starts a download; a disk
     * hit is stored under the tile if the path has one, otherwise under the path.
     */
    fun getImageForPath(relPath: String) : Image? {
        var image = getImageFromCacheByName(relPath)
        if (image != null) {
            return image
        }
        val tile = tileNumberForImagePath(relPath)
        if (tile != null) {
            val cached = getImageFromCache(tile)
            if (cached != null) {
                return cached
            }
        }
        image = loadImageFromDisk(relPath)
        if (image != null) {
            if (tile != null) {
                storeImageInCache(image, tile)
            }
            else {
                storeImageInCache(image, relPath)
            }
        }
        return image
    }

    /**
     * Stores by name only and writes a PNG re-encoding of the image, not the original bytes, to
     * disk.
     */
    fun saveImageForPath(relPath: String, image: Image) {
        storeImageInCache(image, relPath)
        writeImageToDisk(relPath, image)
    }

    // Area border images are cached by name and read straight from disk when present.
    fun getBorderImage(terrainPath: String, borderPath: String) : Image? {
        var image = getImageFromCacheByName(borderPath)
        if (image != null) {
            return image
        }

        // Check if border file exists on disk
        val data = readFileFromDisk(borderPath)
        if (data != null) {
            // Request MD5s only once per terrain, then proceed with local image loading
            maybeRequestBorderMd5s(terrainPath)
            image = byteArrayToImage(data)
            if (image != null) {
                // Stored under borderPath exactly as given, bypassing the .png stripping done by
                // storeImageInCache.
                cacheByName[borderPath] = TiledImage(image)
                return image
            }
        }

        // Not on disk or read failed - request from server (fire and forget)
        requestImage(borderPath)
        // Null tells the caller to ask again later; the download reaches cacheByName through
        // receivedImageWithData.
        return null
    }

    // Request MD5s for all border images of a terrain (so they can be validated next time)
    private fun maybeRequestBorderMd5s(terrainPath: String) {
        if (!pendingBorderMd5Requests.contains(terrainPath)) {
            pendingBorderMd5Requests.add(terrainPath)
            val sb = StringBuilder(2500)
            sb.append("#md5 ")
            // Note: wiz/ paths don't get the art/game/ prefix
            val prefix = if (terrainPath.startsWith("wiz/")) "" else "art/game/"
            for (i in 1..20) {
                val borderName = prefix + terrainPath + "Border" + i
                sb.append(borderName)
                sb.append(" ")
            }
            ImageCache.gamewin?.clientCommand(sb.toString())
        }
    }

    /**
     * Yields null for paths that resolve outside the cache directory; otherwise the decoding is
     * left to ImageLoader.loadImageFromCache with the unmodified relPath.
     */
    private fun loadImageFromDisk(relPath: String) : Image? {
        val file = cacheFileForRelPath(relPath) ?: return null
        if (file.exists())
            return ImageLoader.loadImageFromCache(relPath)
        return null
    }

    private fun storeImageInCache(image: Image, tile: Int) {
        cacheByTile[tile] = TiledImage(image)
    }

    /**
     * The name is normalised, so "a/b.png" and "a/b" share one slot.
     */
    fun storeImageInCache(image: Image, name: String) {
        cacheByName[removePngExtension(name)] = TiledImage(image)
    }

    private fun getImageFromCache(tile: Int) : Image? {
        return cacheByTile[tile]?.image
    }

    private fun getImageFromCacheByName(name: String) : Image? {
        return cacheByName[removePngExtension(name)]?.image
    }

    /**
     * Memory entries are removed only when the path has a tile number; the disk file is deleted
     * either way, so the next lookup misses on disk.
     */
    fun uncacheImage(relPath: String) {
        val path = removePngExtension(relPath)
        val tile = tileNumberForImagePath(path)
        if (tile != null) {
            cacheByTile.remove(tile)
            cacheByName.remove(path)
        }
        val file = cacheFileForRelPath(path)
        if (file != null && file.exists()) {
            file.delete()
        }
    }

    /**
     * Sends #tile at most once until the mapping arrives or a reset, while callbacks keep
     * accumulating so every caller is notified.
     */
    fun requestTileMapping(tile: Int, callback: ImageCallback? = null) {
        if (!tileRequests.contains(tile)) {
            tileRequests.add(tile)
            ImageCache.gamewin?.clientCommand("#tile " + tile)
        }
        if (callback != null) {
            var list = imageCallbacks[tile]
            if (list == null) {
                list = mutableListOf()
                imageCallbacks[tile] = list
            }
            list.add(callback)
        }
    }

    /**
     * The callback is registered before the lookup so a cache hit and a later download both
     * deliver through callPathCallbacks; if a GET for the path is already outstanding, no new one
     * is sent and the callback waits for it.
     */
    fun requestImage(relPath: String, callback: (Image) -> Unit) {
        val path = removePngExtension(relPath)
        addPathCallback(path, callback)

        val image = getImageForPath(path)
        if (image != null) {
            callPathCallbacks(path, image)
        }
        else {
            requestImage(path)
        }
    }

    /**
     * Expects a name already stripped of .png; only the first request per name reaches the file
     * service.
     */
    private fun requestImage(name: String) {
        if (!imageRequests.contains(name)) {
            imageRequests.add(name)
            requestImageFromFileService(name)
        }
    }

    /**
     * Non-2xx status, an undecodable body, an exception in the handler, a transport failure and an
     * exception while preparing the request all end in sendImage with nulls, so waiting callers
     * are released rather than left hanging.
     */
    private fun requestImageFromFileService(path: String) {
        val imageURL = imageUrlForPath(path)
        try {
            asyncHttpClient.prepareGet(imageURL).execute(object : AsyncCompletionHandler<Response>() {
                // The body is decoded here on the HTTP client's thread; only the cache update is
                // moved to the event thread.
                override fun onCompleted(response: Response?): Response? {
                    try {
                        if (response == null || response.statusCode !in 200..299) {
                            sendImage(path, null, null)
                        }
                        else {
                            val data = response.getResponseBodyAsBytes()
                            val image = byteArrayToImage(data)
                            if (image != null) {
                                sendImage(path, data, image)
                            }
                            else {
                                sendImage(path, null, null)
                            }
                        }
                    }
                    catch (t: Throwable) {
                        sendImage(path, null, null)
                    }
                    return response
                }

                override fun onThrowable(t: Throwable) {
                    sendImage(path, null, null)
                }
            })
        }
        catch (t: Throwable) {
            sendImage(path, null, null)
        }
    }

    // Hands a downloaded image to the cache on the Swing event thread, which the cache is used
    // on; a failed download falls back to noImage.
    internal fun sendImage(path: String, data: ByteArray?, image: Image?) = SwingUtilities.invokeLater {
        // Only OutOfMemoryError is caught; any other failure propagates on the event thread.
        try {
            if (data == null) {
                receivedImageWithData(path, null, noImage)
            }
            else {
                receivedImageWithData(path, data, image)
            }
        }
        catch (t: OutOfMemoryError) {
            handleLowMemory()
        }
    }

    /**
     * Bytes pushed in from elsewhere; if they fail to decode, nothing is cached but the bytes are
     * still written to disk.
     */
    fun receivedImage(path: String, data: ByteArray) {
        receivedImageWithData(path, data, byteArrayToImage(data))
    }

    /**
     * Order is memory store, disk write, tile callbacks, then path callbacks. With a null image
     * nothing is cached, tile callbacks stay registered and a refresh is requested, while path
     * callbacks are removed without being called.
     */
    private fun receivedImageWithData(relPath: String, data: ByteArray?, image: Image?) {
        val path = removePngExtension(relPath)
        val tile = tileNumberForImagePath(path)
        if (tile != null && image != null)
            storeImageInCache(image, tile)
        else if (image != null) {
            storeImageInCache(image, path)
        }
        // Data is null for failures, so noImage is kept only in memory under the tile or path, and
        // later lookups return it until a reset.
        if (data != null) {
            writeImageToDisk(path, data) // this is the image as sent from the file server
        }

        if (tile != null) {
            if (!callTileMappingCallbacks(tile, image)) {
                ImageCache.gamewin?.requestRefresh()
            }
        }

        // Notify callers waiting on this path
        callPathCallbacks(path, image)
    }

    private fun callPathCallbacks(path: String, image: Image?) {
        imageCallbacksByPath[path]?.let { callbacks ->
            imageCallbacksByPath.remove(path)
            image?.let { callCallbacks(callbacks, it) }
        }

    }
    private fun addPathCallback(path: String, callback: (Image) -> Unit) {
        var list = imageCallbacksByPath[path]
        if (list == null) {
            list = mutableListOf()
            imageCallbacksByPath[path] = list
        }
        list.add(ImageCallback(callback))
    }

    /**
     * Returns true only when callbacks existed and an image was given; false tells the caller to
     * request a refresh itself.
     */
    private fun callTileMappingCallbacks(tile: Int, image: Image?) : Boolean {
        val callbacks = imageCallbacks[tile]
        if (callbacks != null) {
            if (image != null) {
                imageCallbacks.remove(tile)
                val ground = callbacks.size == 1 && callbacks[0].updateMap
                callCallbacks(callbacks, image)
                // A lone ground callback still needs the map repainted
                if (ground) {
                    ImageCache.gamewin?.requestRefresh()
                }
                return true
            }
        }
        return false
    }

    /**
     * Each callback is posted separately, so all run after the current event in registration
     * order.
     */
    private fun callCallbacks(callbacks: List<ImageCallback>, image: Image) {
        for (entry in callbacks) {
            SwingUtilities.invokeLater {
                entry.callback(image)
            }
        }
    }

    /**
     * Each check runs on the event thread; a disk copy whose MD5 differs is deleted and uncached
     * so the next lookup downloads it again, while paths with no disk copy are ignored.
     */
    fun processMD5List(md5s: StringMap) {
        if (md5s.mappings == null) return
        md5s.mappings.forEach { (path, md5checksum) ->
            SwingUtilities.invokeLater {
                val fileMd5 = fileMd5(path)
                if (fileMd5 != null && fileMd5 != md5checksum) {
                    ImageCache.deleteImageFromDisk(path)
                    ImageCache.uncacheImage(path)
                }
            }
        }
    }

    /**
     * "art/game/tree" becomes FILE_SERVICE_URL + "/art/game/tree.png"; unlike disk paths, no
     * art/game/ prefix is added here.
     */
    private fun imageUrlForPath(path: String) : String {
        val sb = StringBuilder()
        if (!path.startsWith("/")) {
            sb.append("/")
        }
        sb.append(path)
        if (!path.endsWith(".png")) {
            sb.append(".png")
        }
        return FILE_SERVICE_URL + sb.toString()
    }

    private fun getCacheDir() : File {
        return FileCache.cacheDir
    }

    private fun deleteCache() {
        val dir = getCacheDir()
        if (dir.exists()) {
            dir.deleteRecursively()
        }
    }

    /**
     * "tree" maps to <cache>/art/game/tree.png, "wiz/foo" to <cache>/wiz/foo.png and "/x" to
     * <cache>/x.png.
     */
    private fun imageFullPathFromRelPath(relPath: String) : String {
        // Add .png extension if not already present
        var path = if (!relPath.endsWith(".png")) "$relPath.png" else relPath
        // Wiz area paths use the wiz/ prefix and are not prefixed with art/game/.
        if (path.startsWith("wiz/")) {
            path = "/" + path
        } else if (!path.startsWith("/") && !path.startsWith("/art/game/")) {
            path = "/art/game/" + path
        }
        return File(getCacheDir(), path).toString()
    }

    /**
     * Canonicalising resolves ".." segments, so "../../etc/x" lands outside the base and yields
     * null; every disk read, write and delete goes through this check.
     */
    private fun cacheFileForRelPath(relPath: String) : File? {
        val base = getCacheDir().canonicalFile.toPath()
        val file = File(imageFullPathFromRelPath(relPath)).canonicalFile
        return if (file.toPath().startsWith(base)) file else null
    }

    /**
     * True unless an MD5 is given and equals the disk copy's, and even then true when the image
     * cannot be loaded; as a side effect a successful getImageForPath leaves the image in memory.
     */
    private fun needNewVersion(relPath: String, md5: String?) : Boolean {
        val diskMd5 = fileMd5(relPath)
        if (md5 != null && diskMd5 != null && md5 == diskMd5) {
            return getImageForPath(relPath) == null
        }
        return true
    }

    /**
     * Without an effect the cacheByTile entry is used, which getImageForTileNumber has just
     * filled; the clip selects a piece only by x and y, and only when the image has tiles.
     */
    fun getImage(tile: Int, clip: ViewRectangle? = null, effect: ObjectEffect? = null) : Image? {
        val bmp = getImageForTileNumber(tile) ?: return null
        val tiled = if (effect != null) {
            ImageEffects.renderImage(bmp, tile, effect)
        }
        else {
            cacheByTile[tile]!!
        }
        if (clip != null && tiled.hasTiles()) {
            return tiled.getPiece(clip.x.toInt(), clip.y.toInt())
        }
        else {
            return tiled.image
        }
    }

    /**
     * Coordinates are narrowed to Byte, so values outside -128..127 wrap, e.g. 130 becomes -126.
     */
    fun extractImage(tile: Int, x: Int, y: Int) : Image? {
        val clip = ViewRectangle().apply {
            this.x = x.toByte()
            this.y = y.toByte()
            this.width = 1
            this.height = 1
        }
        return getImage(tile, clip)
    }

    private val INDEX_PNG = Regex("^.*arch/.+/index.png\$")

    private fun fileMd5(relPath: String) : String? {
        val data = readFileFromDisk(relPath)
        return data?.let { md5Hex(it) }
    }

    private fun readFileFromDisk(relPath: String) : ByteArray? {
        val file = cacheFileForRelPath(relPath) ?: return null
        if (file.exists())
            return file.readBytes()
        return null
    }

    private fun writeImageToDisk(path: String, data: ByteArray) {
        val filename = imageFullPathFromRelPath(path)
        // Matching is done on the full cache path, so such files are skipped before any directory
        // is created.
        if (INDEX_PNG.matches(filename)) return
        val file = cacheFileForRelPath(path) ?: return
        val dir = file.parentFile
        if (!dir.exists()) {
            dir.mkdirs()
        }
        BufferedOutputStream(FileOutputStream(file)).use {
            it.write(data)
        }
    }

    /**
     * Re-encodes through ImageEffects.toBufferedImage, so the file may differ byte-wise from what
     * the service sent.
     */
    private fun writeImageToDisk(path: String, image: Image) {
        val file = cacheFileForRelPath(path) ?: return
        val dir = file.parentFile
        if (!dir.exists()) {
            dir.mkdirs()
        }
        ImageIO.write(ImageEffects.toBufferedImage(image), "png", file)
    }

    private fun deleteImageFromDisk(relPath: String) {
        val file = cacheFileForRelPath(relPath) ?: return
        if (file.exists())
            file.delete()
    }

    /**
     * Any throwable during decoding yields null.
     */
    internal fun byteArrayToImage(data: ByteArray): Image? = try {
        ImageIcon(data).image
    } catch (t: Throwable) {
        null
    }

    /**
     * Only a lowercase suffix is removed, e.g. "a.png" gives "a" and "a.PNG" is unchanged.
     */
    private fun removePngExtension(path: String) : String {
        if (path.endsWith(".png")) {
            return path.dropLast(4) // strip the .png
        }
        return path
    }

    /**
     * Lowercase hex of the 16-byte digest, 32 characters, compared by exact string equality with
     * MD5s from the server.
     */
    private fun md5Hex(data: ByteArray): String {
        return String(Hex.encodeHex(DigestUtils.md5(data)))
    }
}
