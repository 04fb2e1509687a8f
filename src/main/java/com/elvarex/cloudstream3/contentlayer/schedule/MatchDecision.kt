package com.elvarex.cloudstream3.contentlayer.schedule

sealed class MatchDecision {
    /**
     * The only outcome that carries an identity; the others carry only a reason.
     */
    data class Matched(val identity: ScheduleIdentity) : MatchDecision()

    /** No candidate could be matched; [reason] says why. */
    data class NoMatch(val reason: String) : MatchDecision()

    /** Several candidates, none of which can be picked with certainty. */
    data class Ambiguous(val reason: String) : MatchDecision()
}
