/*
 * Picks a random element with Kotlin's List.random, which throws NoSuchElementException on an
 * empty list.
 */
package rs.lib.util

object RandomUtil {
    fun randomItem(items: List<*>): Any? = items.random()

    fun randomString(items: List<String>): String = items.random()
}
