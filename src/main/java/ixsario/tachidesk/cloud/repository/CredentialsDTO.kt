/*
 * The defaults let JSON with missing fields still decode into this class.
 */
package ixsario.tachidesk.cloud.repository

import kotlinx.serialization.Serializable

@Serializable
data class CredentialsDTO(
    val email: String = "",
    val name: String = "",
    val token: String = "",
    val type: String = ""
)
