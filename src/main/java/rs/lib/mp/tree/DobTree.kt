/*
 * Looks up display-object descriptions: findSymbol reads the top-level map by name, and
 * Node.findChild returns the first direct child with that name, or null.
 */
package rs.lib.mp.tree

import rs.lib.mp.pixi.Painter

/**
 * Descriptions of display objects, as symbols found by name. A node with a texture rectangle is a
 * sprite; one without is a container of its children.
 */
open class DobTree(private val symbols: Map<String, Node>) {
    fun findSymbol(name: String): Node? = symbols[name]

    class Node(val name: String?, val x: Float, val y: Float, val texture: Painter?, val children: List<Node>) {
        fun findChild(name: String): Node? = children.firstOrNull { it.name == name }
    }
}
