/*
 * Covers the tool model without Android. It checks the schema BaseVoiceTool builds for a parameter
 * class and how PostExecutionBehavior.combine picks between two behaviors. It also checks that
 * VoiceToolDefinition round-trips through VoiceToolJson.
 */
package se.zalredex.voiceassistcapabilities.voicetool

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import se.zalredex.voiceassistcapabilities.voicetool.PostExecutionBehavior.Companion.combine

class VoiceToolModelTest {
    enum class Zone { DRIVER, PASSENGER }

    /**
     * Covers each branch of the schema mapping: a described string, an integer, an enum, a list of
     * strings, and a boolean whose default makes it optional.
     */
    @Serializable
    data class ClimateParams(
        @Description("Name of the preset")
        val preset: String,
        val degrees: Int,
        val zone: Zone,
        val seats: List<String>,
        val fan: Boolean = false,
    ) : VoiceToolParameters

    class ClimateTool : BaseVoiceTool<ClimateParams>() {
        override val name = "set_climate"
        override val description = "Sets the climate"
        override val paramsClass = ClimateParams::class
        override val toolSafetyProfile: ToolSafetyProfile = ToolSafetyProfile.SafeWhileDriving.NoConfirmation
        override suspend fun precondition() = VoiceToolResult.Success("Ready")
        override suspend fun execute(params: ClimateParams) = VoiceToolResult.Success("Done")
    }

    @Test
    fun schemaDescribesEachParameterOfTheTool() {
        val expected = """{"name":"set_climate","parameters":{"type":"object","properties":{
            "preset":{"type":"string","description":"Name of the preset"},
            "degrees":{"type":"integer"},
            "zone":{"type":"string","enum":["DRIVER","PASSENGER"]},
            "seats":{"type":"array","items":{"type":"string"}},
            "fan":{"type":"boolean"}},
            "required":["preset","degrees","zone","seats"]}}"""
        // Both sides are parsed before comparing, so whitespace and key order in expected do not
        // matter.
        assertEquals(Json.parseToJsonElement(expected), Json.parseToJsonElement(ClimateTool().schema))
    }

    @Test
    fun combineTreatsNullAsNoOpinionAndKeepsTheHigherPrecedence() {
        // Null means no preference: with one side null the other side wins, and two nulls give
        // null.
        assertNull(combine(null, null))
        assertEquals(PostExecutionBehavior.KeepOpen, combine(null, PostExecutionBehavior.KeepOpen))
        assertEquals(PostExecutionBehavior.CloseSilently, combine(PostExecutionBehavior.CloseSilently, null))
        // Between two behaviors the one with higher precedence wins: KeepOpenNoMic over KeepOpen,
        // and CloseWithConfirmation over CloseSilently.
        assertEquals(
            PostExecutionBehavior.KeepOpenNoMic,
            combine(PostExecutionBehavior.KeepOpen, PostExecutionBehavior.KeepOpenNoMic),
        )
        assertEquals(
            PostExecutionBehavior.CloseWithConfirmation,
            combine(PostExecutionBehavior.CloseWithConfirmation, PostExecutionBehavior.CloseSilently),
        )
    }

    @Test
    fun definitionRoundTripsAndTakesTheDefaultBehaviorWhenItIsMissing() {
        val definition = VoiceToolDefinition(
            "open_manual", "Opens the manual", "{}",
            ToolSafetyProfile.RestrictedWhileDriving.VoiceConfirmation, PostExecutionBehavior.KeepOpen,
        )
        val encoded = VoiceToolJson.encodeToJsonElement(VoiceToolDefinition.serializer(), definition).jsonObject
        assertEquals(definition, VoiceToolJson.decodeFromJsonElement(VoiceToolDefinition.serializer(), encoded))
        // Decoding with the postExecutionBehavior key removed fills in
        // PostExecutionBehavior.default while every other field matches the original.
        assertEquals(
            definition.copy(postExecutionBehavior = PostExecutionBehavior.default),
            VoiceToolJson.decodeFromJsonElement(VoiceToolDefinition.serializer(), JsonObject(encoded - "postExecutionBehavior")),
        )
    }
}
