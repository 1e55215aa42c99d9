/*
 * Defines the fixed tag strings a call outcome can carry, plus a default ordering for presenting
 * them.
 */
package com.example.data.model

object CallTags {
    const val INTERESTED = "Interested"
    const val FOLLOW_UP = "Follow Up"
    const val NOT_INTERESTED = "Not Interested"
    const val CALL_BACK_LATER = "Call Back Later"
    const val NO_ANSWER_BUSY = "No Answer / Busy"
    const val WRONG_NUMBER = "Wrong Number"
    const val DEAL_CLOSED = "Deal Closed"
    /**
     * Its value differs in case from ContactStatus.COMPLETED, so the two strings never compare
     * equal.
     */
    const val COMPLETED = "Completed"

    /**
     * Holds all eight tags once each, but puts CALL_BACK_LATER before NOT_INTERESTED, unlike the
     * declaration order.
     */
    val DEFAULT_TAGS = listOf(
        INTERESTED,
        FOLLOW_UP,
        CALL_BACK_LATER,
        NOT_INTERESTED,
        NO_ANSWER_BUSY,
        WRONG_NUMBER,
        DEAL_CLOSED,
        COMPLETED
    )
}
