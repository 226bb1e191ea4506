/*
 * Holds the goods vans' fixed cargo offsets, colour and icon tables, and weighted tables for van
 * type, container design and tank design, all read through WeightedRandomiser.pick(). A pick draws
 * one random integer below the sum of the weights and walks the choices in their declared order.
 * So an entry's chance is its weight over that sum, and reordering entries never changes the odds.
 */
package yo.lib.gl.town.train

import rs.lib.mp.pixi.Point

// The goods vans' cargo: where each load sits on the van, in the landscape's vector units, and the
// choices randomise() picks from.

val BARRELS_POINT = Point(24f, 20f)
val FLAT_CAR_POINT = Point(8f, 36f)
val COAL_POINT = Point(16f, 12f)
val CONTAINER_POINT = Point(12f, 8f)
val NTV_POINT = Point(10f, 4f)
val OPEN_CONTAINER_POINT = Point(12f, 20f)
val SAND_POINT = Point(16f, 14f)
val TANK_POINT = Point(12f, 10f)
val TANK_CENTER_POINT = Point(40f, 16f)
val WOOD_POINT = Point(20f, 16f)
val FLAT_CAR_POLES_POINT = Point(8f, 24f)

val COLORS_CONTAINER = listOf(0x2E6DA4, 0xB03A2E, 0x1E8449, 0xD4AC0D, 0x7D3C98)
val COLORS_NTV = listOf(0x5D6D7E, 0x943126, 0x1A5276)
val COLORS_CHEM = WeightedRandomiser(0xF4F6F7 to 3, 0xF5B041 to 1, 0x85C1E9 to 1)
val COLORS_CHINESE_CONTAINER = WeightedRandomiser(0xC0392B to 2, 0x1F618D to 1)
val COLORS_SUNRISE_CONTAINER = WeightedRandomiser(0xE67E22 to 1, 0x6C3483 to 1)
val COLORS_COLOMBOS_CONTAINER = WeightedRandomiser(0x117A65 to 1, 0x2874A6 to 1)
val COLORS_WHEAT_CONTAINER = WeightedRandomiser(0xB9770E to 2, 0x7E5109 to 1)
val COLORS_BANANAS_CONTAINER = WeightedRandomiser(0x1E8449 to 1, 0x2471A3 to 1)
val COLORS_MILK = WeightedRandomiser(0xFDFEFE to 4, 0xD6EAF8 to 1)
val ICONS_CHEM = WeightedRandomiser("flammable" to 2, "corrosive" to 1, "toxic" to 1)

/**
 * The weights sum to 15, so "container" comes up 4 times in 15 and "barrels" once; these six keys
 * are the types LibraryExample passes to GoodsVan.setType.
 */
val VanTypeRandomiser = WeightedRandomiser(
    "openContainer" to 3, "tank" to 3, "wood" to 2, "barrels" to 1, "ntv" to 2, "container" to 4,
)
val ContainerDesignRandomiser = WeightedRandomiser(
    "plain" to 4, "horizon" to 1, "chinese" to 1, "sunrise" to 1, "colombos" to 1, "wheat" to 1,
    "bananas" to 1, "green" to 1,
)
val TankDesignRandomiser = WeightedRandomiser(
    "oil" to 3, "milk" to 2, "chem" to 2, "sulfuric" to 1, "propane" to 1, "alcohol" to 1, "oink" to 1,
    "vegOil" to 1, "water" to 1, "empty" to 2, "well" to 1,
)
val OpenContainerTypes = listOf("coal", "sand", "empty")

/** Picks one of its choices at random, each as often as its weight says. */
class WeightedRandomiser<T>(private vararg val choices: Pair<T, Int>) {
    fun pick(): T {
        // Math.random() is below 1, so n runs from 0 to total-1. With VanTypeRandomiser and n = 7,
        // the loop passes "openContainer" (n becomes 4) and "tank" (n becomes 1), then stops at
        // "wood" since 1 < 2.
        var n = (Math.random() * choices.sumOf { it.second }).toInt()
        for ((choice, weight) in choices) {
            if (n < weight) return choice
            n -= weight
        }
        // Reached only when no weight caught n, as when every weight is 0; with no choices at all,
        // last() throws NoSuchElementException.
        return choices.last().first
    }
}
