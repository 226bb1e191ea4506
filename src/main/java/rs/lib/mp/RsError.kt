/*
 * Carries an id and a message; details are added to toString only when set, as in
 * RsError(id=error, message=x) without them.
 */
package rs.lib.mp

/** A task's failure: an id such as "error", a message and optional details. */
class RsError(val id: String, val message: String) {
    var details: String? = null

    override fun toString(): String = "RsError(id=$id, message=$message" + (details?.let { ", details=$it" } ?: "") + ")"
}
