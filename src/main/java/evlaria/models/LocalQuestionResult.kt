package evlaria.models

/**
 * A question result that is marked as local.
 */
open class LocalQuestionResult(questionId: Long, answerId: Long) :
    QuestionResult(questionId, answerId) {
    /**
     * Always true here. Parceling goes through QuestionResult.CREATOR, which rebuilds a plain
     * QuestionResult and loses this flag.
     */
    override val isLocal: Boolean
        get() = true
}
