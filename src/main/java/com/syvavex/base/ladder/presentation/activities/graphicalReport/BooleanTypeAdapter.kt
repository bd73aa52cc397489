/*
 * Gson deserializer that reads a JSON number as a Boolean, mapping 0 to false, 1 to true and any
 * other integer to null.
 */
package com.syvavex.base.ladder.presentation.activities.graphicalReport

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class BooleanTypeAdapter : JsonDeserializer<Boolean> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Boolean? {
        return when (json.asInt) {
            0 -> false
            1 -> true
            else -> null
        }
    }
}
