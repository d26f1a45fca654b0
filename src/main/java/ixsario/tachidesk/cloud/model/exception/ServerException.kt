package ixsario.tachidesk.cloud.model.exception

/** A call that the cloud service refused: its code and message. */
class ServerException(val code: String, message: String) : RuntimeException(message)
