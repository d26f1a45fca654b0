/*
 * Stand-in for kodein-di-conf's global container (that library is not served): one DI that the
 * server's start fills with modules before the first instance() is read.
 */
package org.kodein.di.conf

import org.kodein.di.DI
import org.kodein.di.DIContainer

class ConfigurableDI : DI {
    private val modules = mutableListOf<DI.Module>()
    private val built by lazy { DI { modules.forEach { import(it) } } }

    fun addImport(module: DI.Module) {
        modules += module
    }

    override val container: DIContainer get() = built.container
}

private val instance = ConfigurableDI()

val DI.Companion.global: ConfigurableDI get() = instance
