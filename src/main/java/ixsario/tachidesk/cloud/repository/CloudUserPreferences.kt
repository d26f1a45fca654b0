/*
 * Holds the cloud user's credentials in memory, backed by JSON rows in the settings table.
 * Initializing the object reads the newest stored row once into a cache, and the three getters
 * read only that cache. Saving inserts a new row and then replaces the cache, so later reads see
 * the new values without reloading.
 */
package ixsario.tachidesk.cloud.repository

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.jetbrains.exposed.sql.SortOrder
import org.jetbrains.exposed.sql.insert
import org.jetbrains.exposed.sql.select
import org.jetbrains.exposed.sql.transactions.transaction
import org.kodein.di.DI
import org.kodein.di.conf.global
import org.kodein.di.instance
import ixsario.tachidesk.manga.model.table.SettingTable

/**
 * User Preferences
 *
 * Keeps the cloud user's credentials, stored in [SettingTable] under the key "UserCredentials".
 */
object CloudUserPreferences {
    private val logger = KotlinLogging.logger {}
    /**
     * Resolved from the global DI container on first use; because init decodes stored rows, a Json
     * binding must exist before this object is first touched.
     */
    private val json by DI.global.instance<Json>()

    /**
     * Stays null when no row exists, so name, email and token all return null.
     */
    private var credentialsCache: CredentialsDTO? = null

    val name: String? get() = credentialsCache?.name
    val email: String? get() = credentialsCache?.email
    val token: String? get() = credentialsCache?.token

    init {
        loadCredentials()
    }

    private fun loadCredentials() {
        // Read the stored credentials JSON and keep the latest saved in memory
        val credentials = transaction {
            SettingTable
                .slice(SettingTable.value)
                .select { SettingTable.key eq "UserCredentials" }
                .orderBy(SettingTable.id, SortOrder.DESC)
                .map { json.decodeFromString<CredentialsDTO>(it[SettingTable.value]) }
                .firstOrNull()
        }
        // The token is masked before logging.
        logger.info { "loadCredentials:${credentials?.copy(token = "***")}" }

        credentialsCache = credentials
    }

    fun saveCredentials(email: String, type: String, token: String, name: String? = null) {
        logger.info { "saveCredentials: email=$email, type=$type" }

        val now = System.currentTimeMillis()
        val credentials = CredentialsDTO(
            email = email,
            name = name ?: "",
            token = token,
            type = type,
        )
        val content = json.encodeToString(credentials)

        // save to db
        transaction {
            // Each call inserts another row rather than updating one; loading keeps the latest.
            SettingTable.insert {
                it[key] = "UserCredentials"
                it[value] = content
                it[createAt] = now
                it[updateAt] = now
            }
        }

        // This runs only after the transaction returns, so if the insert throws, the cache keeps
        // the old credentials.
        credentialsCache = credentials
    }
}
