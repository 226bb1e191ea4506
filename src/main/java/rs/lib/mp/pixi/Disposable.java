/*
 * Lets display objects and sprite trees be released through one call.
 */
package rs.lib.mp.pixi;

/** Something that holds resources until it is disposed. */
public interface Disposable {
    void dispose();
}
