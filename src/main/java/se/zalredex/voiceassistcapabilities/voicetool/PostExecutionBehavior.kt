package se.zalredex.voiceassistcapabilities.voicetool

import kotlinx.serialization.Serializable

/** Defines the screen state after a tool successfully completes its action. */
@Serializable
sealed class PostExecutionBehavior {

    /** Controls merge precedence in combine(). Lower = loses to higher. */
    internal abstract val precedence: Int

    @Serializable
    data object CloseSilently : PostExecutionBehavior() {
        /**
         * combine compares only these numbers, so they must stay distinct and keep this order.
         */
        override val precedence = 0
    }

    @Serializable
    data object CloseWithConfirmation : PostExecutionBehavior() {
        override val precedence = 1
    }

    @Serializable
    data object KeepOpen : PostExecutionBehavior() {
        override val precedence = 2
    }

    @Serializable
    data object KeepOpenNoMic : PostExecutionBehavior() {
        override val precedence = 3
    }

    companion object {
        val default: PostExecutionBehavior = CloseWithConfirmation

        /**
         * Combines two post-execution behaviors, returning the one with the higher precedence.
         * KeepOpenNoMic wins over KeepOpen, which wins over CloseWithConfirmation,
         * which wins over CloseSilently. Null means "no opinion".
         */
        fun combine(a: PostExecutionBehavior?, b: PostExecutionBehavior?): PostExecutionBehavior? {
            // The result is null only when both inputs are null.
            if (a == null) return b
            if (b == null) return a
            // Precedences are all distinct, so a tie means both are the same object. Example:
            // combine(KeepOpen, CloseSilently) gives KeepOpen because 2 > 0.
            return if (a.precedence >= b.precedence) a else b
        }
    }
}
