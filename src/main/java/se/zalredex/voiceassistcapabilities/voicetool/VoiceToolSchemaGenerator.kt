/*
 * Turns a tool's parameter class into a JSON object schema by walking its kotlinx.serialization
 * descriptor. generateSchema fetches the descriptor. objectSchema emits one property per element
 * plus a required list. typeSchema maps each element's kind to a JSON type, recursing through
 * objectSchema for nested classes and through itself for list items. No state is kept between
 * calls.
 */
package se.zalredex.voiceassistcapabilities.voicetool

import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.elementNames
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import kotlin.reflect.KClass

/**
 * Builds a tool's JSON schema from the serial descriptor of its @Serializable parameter class:
 * the tool's name and a "parameters" object schema with one property per element.
 */
object VoiceToolSchemaGenerator {

    fun generateSchema(name: String, paramsClass: KClass<*>): JsonObject = buildJsonObject {
        put("name", name)
        // serializer(Class) looks the serializer up at runtime, so paramsClass must be
        // @Serializable; only its descriptor is used, never an instance.
        put("parameters", objectSchema(serializer(paramsClass.java).descriptor))
    }

    private fun objectSchema(descriptor: SerialDescriptor): JsonObject = buildJsonObject {
        put("type", "object")
        put("properties", buildJsonObject {
            for (i in 0 until descriptor.elementsCount) {
                // Only the first Description annotation on an element counts, and an element
                // without one gets no description key.
                val description = descriptor.getElementAnnotations(i)
                    .filterIsInstance<Description>().firstOrNull()?.value
                put(descriptor.getElementName(i), typeSchema(descriptor.getElementDescriptor(i), description))
            }
        })
        // An element is required unless the descriptor marks it optional, which for a data class
        // property means it has a default value; ClimateParams' fan = false is therefore left out.
        put("required", JsonArray((0 until descriptor.elementsCount)
            .filterNot { descriptor.isElementOptional(it) }
            .map { JsonPrimitive(descriptor.getElementName(it)) }))
    }

    private fun typeSchema(descriptor: SerialDescriptor, description: String?): JsonObject {
        // Any kind not matched below falls to the else branch and is described as an object built
        // from its own elements.
        val schema = when (descriptor.kind) {
            PrimitiveKind.STRING, PrimitiveKind.CHAR -> buildJsonObject { put("type", "string") }
            PrimitiveKind.INT, PrimitiveKind.LONG, PrimitiveKind.SHORT, PrimitiveKind.BYTE ->
                buildJsonObject { put("type", "integer") }
            PrimitiveKind.FLOAT, PrimitiveKind.DOUBLE -> buildJsonObject { put("type", "number") }
            PrimitiveKind.BOOLEAN -> buildJsonObject { put("type", "boolean") }
            SerialKind.ENUM -> buildJsonObject {
                put("type", "string")
                put("enum", JsonArray(descriptor.elementNames.map { JsonPrimitive(it) }))
            }
            StructureKind.LIST -> buildJsonObject {
                put("type", "array")
                // Items take element 0's descriptor and never carry a description, since
                // annotations are read only for properties.
                put("items", typeSchema(descriptor.getElementDescriptor(0), null))
            }
            else -> objectSchema(descriptor)
        }
        // The description is added after the type keys, so a described enum yields type, enum and
        // then description.
        return if (description == null) schema else JsonObject(schema + ("description" to JsonPrimitive(description)))
    }
}
