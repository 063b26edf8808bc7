/*
 * Drives a survey reward screen. initialize fetches the reward, then its brand, reading each back
 * from DataProcessor, and shows the survey only if neither is missing. submitAnswers wraps the
 * answers with the reward id and sends them. An error text is matched exactly against known
 * messages to choose a specific string, with a general one for anything else. getReward reads
 * without fetching.
 */
package io.veltelor.veltelor.presenter

import io.veltelor.veltelor.R
import io.veltelor.veltelor.api.poko.req.SurveyRewardAnswers
import io.veltelor.veltelor.contract.SurveyRewardContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.Reward

internal class SurveyRewardPresenter(private val mView: SurveyRewardContract.View, private val mRewardId: Long,
                                     private val mDataProcessor: DataProcessor): SurveyRewardContract.Presenter {

    override fun initialize() {

        mDataProcessor.fetchReward(false, mRewardId, object: DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {
                // A missing reward after a successful fetch gets the same error as a failed fetch,
                // and the brand fetch is never started.
                val reward: Reward? = mDataProcessor.getReward(mRewardId)
                if (reward == null) {
                    mView.displayError(R.string.reward_loading_error)
                    return
                }
                // Kept local, unlike the checkout presenter, because nothing else here needs the
                // brand id.
                val brandId: Long = reward.brandId
                mDataProcessor.fetchBrand(false, brandId, object: DataProcessor.LoadingCompleteCallback {
                    override fun onSuccess() {
                        val brand: Brand? = mDataProcessor.getBrand(brandId)
                        // Checked here so showRewardSurvey never gets a null brand.
                        if (brand == null) {
                            mView.displayError(R.string.reward_loading_error)
                            return
                        }
                        mView.showRewardSurvey(reward, brand)
                    }

                    override fun onError(message: String) {
                        mView.displayError(R.string.reward_loading_error)
                    }

                })

            }

            override fun onError(message: String) {
                mView.displayError(R.string.reward_loading_error)
            }

        })

    }

    override fun submitAnswers(answers: java.util.ArrayList<io.veltelor.veltelor.api.poko.req.SurveyRewardAnswers.SurveyRewardAnswer>) {

        // The reward id goes both into the request body and into the call itself.
        val surveyAnswers = SurveyRewardAnswers(answers, mRewardId)
        mDataProcessor.sendSurveyRewardAnswers(mRewardId, surveyAnswers, object: DataProcessor.LoadingCompleteCallback {
            override fun onSuccess() {
                // The completion screen appears only on success.
                mView.showSurveyComplete()
            }

            override fun onError(message: String) {
                // Matching is exact and case-sensitive; for example, "already answered" falls
                // through to the general error.
                when (message) {
                    "Not survey" -> {
                        mView.displayError(R.string.survey_reward_not_survey_error)
                    }
                    "Reward doesnt exist" -> {
                        mView.displayError(R.string.survey_reward_doesnt_exist_error)
                    }
                    "Already answered" -> {
                        mView.displayError(R.string.survey_reward_already_answered_error)
                    }
                    "Types of answers must be same as types of questions" -> {
                        mView.displayError(R.string.survey_reward_answer_types_error)
                    }
                    "Number of answers must be same as number of questions" -> {
                        mView.displayError(R.string.survey_reward_number_answers_error)
                    }
                    "Answers must have text" -> {
                        mView.displayError(R.string.survey_reward_answer_required)
                    }
                    else -> mView.displayError(R.string.error_message_general)
                }
            }

        })
    }

    override fun getReward(): Reward {
        // No fetch is started; this returns whatever DataProcessor gives for mRewardId.
        return mDataProcessor.getReward(mRewardId)
    }
}
