package se.zalredex.voiceassistcapabilities.voicetool

/**
 * Marker for a tool's parameter class. Implementations are @Serializable data classes whose
 * properties may carry a [Description].
 */
interface VoiceToolParameters
