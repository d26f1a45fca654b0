/*
 * Holds a login flag, plus a name and email that default to empty.
 */
package ixsario.tachidesk.cloud.model.dataclass

data class CloudUserInfoDataClass(
    val login: Boolean,
    val name: String = "",
    val email: String = "",
)
