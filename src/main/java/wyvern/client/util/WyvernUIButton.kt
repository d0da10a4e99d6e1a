package wyvern.client.util

import javax.swing.Icon
import javax.swing.JButton

/** The client's button; subclasses restyle it. */
open class WyvernUIButton : JButton {
    constructor() : super()
    constructor(text: String?) : super(text)
    constructor(icon: Icon?) : super(icon)
}
