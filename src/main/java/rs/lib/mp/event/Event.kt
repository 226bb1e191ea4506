/*
 * Base event that carries only a type string, which listeners can compare.
 */
package rs.lib.mp.event

open class Event(val type: String)
