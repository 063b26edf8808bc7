package io.veltelor.veltelor.api.poko.req

/**
 * The answers to a survey reward, one per question in question order.
 */
data class SurveyRewardAnswers(val answers: ArrayList<SurveyRewardAnswer>, val rewardId: Long) {

    data class SurveyRewardAnswer(var text: String, var type: Int)
}
