package rs.lib.mp.task

/** Work done on the GL thread: runs [body] when started, or waits for done() when there is none. */
class GlTask(private val body: (() -> Unit)? = null) : Task() {
    override fun doStart() {
        body?.let {
            it()
            done()
        }
    }
}
