/* Stand-in for the maker's persistence library (com.jetbrains.teamsys.dnq.association): raw property access. */
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity

object PrimitiveAssociationSemantics {
    @JvmStatic
    fun get(entity: Entity, name: String, type: Class<*>, default: Any?): Any? = entity.getProperty(name) ?: default

    @JvmStatic
    fun set(entity: Entity, name: String, value: Any?, type: Class<*>) = entity.setProperty(name, value)
}
