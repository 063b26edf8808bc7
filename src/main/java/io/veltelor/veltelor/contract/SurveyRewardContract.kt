/*
 * Pairs a survey reward presenter and its view. The presenter, started through initialize, exposes
 * the reward and submits a list of answers. The view shows the survey with its reward and brand,
 * confirms completion, or reports an error by message id.
 */
package io.veltelor.veltelor.contract

import io.veltelor.veltelor.api.poko.req.SurveyRewardAnswers
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.Reward

interface SurveyRewardContract {

    interface View {
        fun showRewardSurvey(reward: Reward, brand: Brand)
        fun showSurveyComplete()
        fun displayError(messageId: Int)
    }

    interface Presenter {
        /**
         * Answers arrive as an ArrayList of SurveyRewardAnswers.SurveyRewardAnswer entries.
         */
        fun submitAnswers(answers: ArrayList<SurveyRewardAnswers.SurveyRewardAnswer>)
        fun initialize()
        /**
         * getReward returns a non-null Reward.
         */
        fun getReward(): Reward
    }
}
