package se.zalredex.voiceassistcapabilities.voicetool

import kotlinx.serialization.SerialInfo

/**
 * Annotation to provide descriptions for parameter properties in voice tool parameter data classes.
 * 
 * This annotation can be applied to any property and is used to generate
 * descriptive parameters for the LLM.
 * 
 * Example usage:
 * ```
 * data class MyParams(
 *     @Description("The name of the artist to search for")
 *     val artistName: String,
 *     
 *     @Description("Maximum number of results to return")
 *     val maxResults: Int
 * ) : VoiceToolParameters
 * ```
 * 
 * @param value The description text to use for this parameter
 */
@SerialInfo
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class Description(val value: String)
