package yo.lib.gl.town.train

/** A train on a landscape: the vans that run together. */
class Train
