/*
 * Builds a DobTree from a Page tree: each child of the root becomes a symbol keyed by its name,
 * and readNode recurses through every descendant.
 */
package rs.lib.mp.tree

import app.atlas.bin.BinValues
import app.atlas.bin.Page

/** The tree of a sprite tree's page (atlas.fbs): the root page's children are the symbols. */
class PageDobTree(root: Page) : DobTree(readSymbols(root)) {
    private companion object {
        fun readSymbols(root: Page): Map<String, Node> {
            val symbols = HashMap<String, Node>()
            for (i in 0 until root.childCount()) {
                val node = readNode(root.getChild(i))
                // Unnamed pages are dropped; a repeated name keeps the later page.
                node.name?.let { symbols[it] = node }
            }
            return symbols
        }

        fun readNode(page: Page): Node {
            val position = BinValues.readFloats(page.path, 2)
            val children = List(page.childCount()) { readNode(page.getChild(it)) }
            // A page with no readable position sits at 0, 0.
            return Node(page.name(), position?.get(0) ?: 0f, position?.get(1) ?: 0f, BinValues.readRect(page.source), children)
        }
    }
}
