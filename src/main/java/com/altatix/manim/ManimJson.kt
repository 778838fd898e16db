/*
 * Builds one Jackson mapper, with Kotlin support, that the settings store uses to read and write
 * its JSON.
 */
package com.altatix.manim

import com.fasterxml.jackson.annotation.JsonInclude
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinFeature
import tools.jackson.module.kotlin.KotlinModule

/** Shared JSON codec: ignores unknown properties and omits null values. */
internal object ManimJson {
    /**
     * An explicit JSON null for a constructor parameter that has a default takes the default, and
     * a null collection is read as empty.
     */
    val mapper: JsonMapper = JsonMapper.builder()
        .addModule(
            KotlinModule.Builder()
                .configure(KotlinFeature.NullIsSameAsDefault, true)
                .configure(KotlinFeature.NullToEmptyCollection, true)
                .build(),
        )
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .changeDefaultPropertyInclusion { it.withValueInclusion(JsonInclude.Include.NON_NULL) }
        .build()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
