/*
 * Turns DobTree nodes into display objects. A node with a texture rectangle becomes a Sprite over
 * that area of the shared texture; any other node becomes a container, named and placed as the
 * node says. build makes a whole subtree, while buildBase and attachContainer stop at one level so
 * children can be added on demand. Every built object is mapped to its node, which is how attach
 * finds a container's node and the place for a new child.
 */
package rs.lib.mp.pixi

import java.util.WeakHashMap
import rs.lib.mp.texture.GlTexture
import rs.lib.mp.tree.DobTree

/**
 * Builds display objects from a tree's symbols, sprites cut from one texture. A built container
 * remembers its node, so children of that node can be attached to it later by name, in the
 * node's order among the children already there. Disposing the tree disposes the texture.
 */
class SpriteTree(val texture: GlTexture, val dobTree: DobTree) : Disposable {
    /**
     * Weak keys, so objects dropped from the display list can still be collected. DisplayObject
     * keeps identity equality, so each object maps to its own node.
     */
    private val nodes = WeakHashMap<DisplayObject, DobTree.Node>()

    /** The symbol with all its descendants; null when the tree has no such symbol. */
    fun build(symbol: String): DisplayObject? = dobTree.findSymbol(symbol)?.let { build(it, true) }

    /** The symbol without its children, to attach them one by one. */
    fun buildBase(symbol: String): DisplayObject? = dobTree.findSymbol(symbol)?.let { build(it, false) }

    /** Builds the named child of the node parent was built from, with its descendants, into parent. */
    fun attachChild(parent: DisplayObjectContainer, name: String): DisplayObject? = attach(parent, name, true)

    /** The same, without the child's children. */
    fun attachContainer(parent: DisplayObjectContainer, name: String): DisplayObjectContainer? =
        attach(parent, name, false) as DisplayObjectContainer?

    override fun dispose() {
        // Only the texture is released; built display objects must be disposed by their owners.
        if (!texture.isDisposed) texture.dispose()
    }

    private fun attach(parent: DisplayObjectContainer, name: String, full: Boolean): DisplayObject? {
        // A container not built by this tree has no node, so null.
        val parentNode = nodes[parent] ?: return null
        val node = parentNode.findChild(name) ?: return null
        val dob = build(node, full)
        // In front of the first child built from a later node of parentNode, else on top.
        val order = parentNode.children.indexOf(node)
        // Example: the node's children are [A, B, C] and parent holds objects built from A and C.
        // Attaching B gives order 1, the first match is C's object at 1, so the result is [A, B,
        // C]. Children with no node never match.
        val index = parent.children.indexOfFirst { child -> nodes[child]?.let { parentNode.children.indexOf(it) > order } ?: false }
        parent.addChildAt(dob, if (index == -1) parent.children.size else index)
        return dob
    }

    private fun build(node: DobTree.Node, full: Boolean): DisplayObject {
        val rect = node.texture
        val dob = if (rect != null) {
            // Each sprite gets its own region over the shared texture, bounded by the node's
            // rectangle.
            Sprite(TextureRegion(texture, Painter(rect.x, rect.y, rect.width, rect.height)))
        } else {
            // A sprite node's children are never built.
            DisplayObjectContainer().also { container ->
                if (full) node.children.forEach { container.addChild(build(it, true)) }
            }
        }
        dob.name = node.name
        dob.x = node.x
        dob.y = node.y
        // Recorded for containers and sprites alike, so attach can later find this object's node.
        nodes[dob] = node
        return dob
    }
}
