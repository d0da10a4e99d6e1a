package wyvern.client

import java.awt.Graphics2D
import wyvern.rpc.client.FullScreenUpdate
import wyvern.rpc.client.ObjectRecord
import wyvern.rpc.client.PartialScreenUpdate
import wyvern.rpc.client.TerrainRecord

/**
 * This receives full and partial screen updates and draws terrain, which arrives as nested lists,
 * along with objects.
 */
interface ClientMap {
  fun fullScreenUpdate(update: FullScreenUpdate)

  /**
   * Partially update the screen with new information.
   */
  fun partialScreenUpdate(update: PartialScreenUpdate)

  /**
   * Draw all terrain.
   */
  fun drawAllTerrain(g: Graphics2D, terrain: List<List<TerrainRecord>>)

  /**
   * Draw all supplied objects.
   */
  fun drawObjects(g: Graphics2D, objects: List<ObjectRecord>)

  fun flushGraphics()
  fun reset()
  fun toggleBorders()
}
