package rs.lib.mp.task

/** Work finished on the GL thread: it runs until done() is called there. */
class GlTask : Task()
