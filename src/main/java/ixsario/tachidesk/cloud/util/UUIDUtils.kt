/*
 * Produces random version 4 UUIDs in their standard string form.
 */
package ixsario.tachidesk.cloud.util

import java.util.UUID

object UUIDUtils {
    fun generateUUID(): String = UUID.randomUUID().toString()
}
