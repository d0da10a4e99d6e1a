package wyvern.client

import wyvern.rpc.client.Charm
import wyvern.rpc.client.InvResend
import wyvern.rpc.client.Rarity

/** An item list that the server fills: the inventory or the ground. */
interface ClientInventory {
    fun add(name: String, itemId: Int, pic: Int, index: Short, x: Int, y: Int, rarity: Rarity, charm: Charm)
    fun remove(index: Short)
    fun modify(name: String, itemId: Int, pic: Int, index: Short, x: Int, y: Int, rarity: Rarity, charm: Charm)
    fun resend(info: InvResend)
    fun removeAll()
}
