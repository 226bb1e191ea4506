/*
 * Holds a landscape's identity: its id, which decides where its files come from, its manifest and
 * the local folder. Landscape only wraps its info.
 */
package yo.lib.gl.stage.landscape

/** A landscape, which its views show. */
class Landscape(val info: LandscapeInfo)

/**
 * Where a landscape's files are. The id of a landscape from the landscape server is the base URL of
 * its files, which are downloaded into the local folder, localPath; that of a landscape from a
 * content provider is a content URI, under which its files are read.
 */
class LandscapeInfo(val id: String, val manifest: LandscapeManifest) {
    var localPath: String? = null

    val isContentUri: Boolean
        get() = id.startsWith("content:")

    override fun toString() = "LandscapeInfo(id=$id, localPath=$localPath, name=${manifest.name})"
}

class LandscapeManifest(val name: String)
