/*
 * Registers ToolSafetyProfile and PostExecutionBehavior subclasses for polymorphic serialization,
 * and builds the VoiceToolJson instance on that module.
 */
package se.zalredex.voiceassistcapabilities.voicetool

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

/**
 * Polymorphic encoding writes a class discriminator. Decoding fails for any subclass not listed in
 * its block: seven for ToolSafetyProfile and four for PostExecutionBehavior.
 */
val voiceToolSerializersModule = SerializersModule {
    polymorphic(ToolSafetyProfile::class) {
        subclass(ToolSafetyProfile.SafeWhileDriving.NoConfirmation::class)
        subclass(ToolSafetyProfile.SafeWhileDriving.TimeoutConfirmation::class)
        subclass(ToolSafetyProfile.SafeWhileDriving.VoiceConfirmation::class)
        subclass(ToolSafetyProfile.RestrictedWhileDriving.NoConfirmation::class)
        subclass(ToolSafetyProfile.RestrictedWhileDriving.TimeoutConfirmation::class)
        subclass(ToolSafetyProfile.RestrictedWhileDriving.VoiceConfirmation::class)
        subclass(ToolSafetyProfile.RestrictedWhileDriving.ManualConfirmation::class)
    }
    polymorphic(PostExecutionBehavior::class) {
        subclass(PostExecutionBehavior.CloseSilently::class)
        subclass(PostExecutionBehavior.CloseWithConfirmation::class)
        subclass(PostExecutionBehavior.KeepOpen::class)
        subclass(PostExecutionBehavior.KeepOpenNoMic::class)
    }
}

/**
 * All other Json settings keep their defaults, such as the type discriminator key and rejecting
 * unknown keys.
 */
val VoiceToolJson = Json {
    serializersModule = voiceToolSerializersModule
}
