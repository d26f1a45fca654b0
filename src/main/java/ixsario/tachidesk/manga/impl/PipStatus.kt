package ixsario.tachidesk.manga.impl

/** The picture-in-picture status, set by the host app and answered by the pip ping. */
object PipStatus {
    @Volatile
    var pipStatus: Int = 0
}
