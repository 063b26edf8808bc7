/*
 * Shows a reward survey as a list of questions, collects one answer per question and hands the
 * full set to the presenter for submission. The presenter is built in onCreate from the rewardID
 * argument and supplies the question list for the adapter. Through the view contract it calls back
 * into showRewardSurvey, showSurveyComplete and displayError. answerList holds one entry per
 * question position, and the adapter's row listeners write into it through AnswerChangeListener.
 * Each write re-checks whether every answer is filled, and the submit button's activated flag
 * records the result. The host activity must implement SurveyRewardListener; the isPublic argument
 * selects the brand header, the transparent status bar and which done callback runs.
 */
package io.veltelor.veltelor.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.shimmer.ShimmerFrameLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import io.veltelor.veltelor.R
import io.veltelor.veltelor.ViewIds
import io.veltelor.veltelor.activities.AppActivity
import io.veltelor.veltelor.api.poko.req.SurveyRewardAnswers
import io.veltelor.veltelor.contract.SurveyRewardContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.url.ImageUrls
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.pojo.Reward
import io.veltelor.veltelor.presenter.SurveyRewardPresenter
import io.veltelor.veltelor.util.NumberFormatUtil

import java.util.Objects

class SurveyRewardFragment : Fragment(), SurveyRewardContract.View {
    companion object
    private lateinit var mPresenter: SurveyRewardContract.Presenter
    /**
     * Set in onAttach, which throws for any context that does not implement SurveyRewardListener,
     * so later calls can rely on it being set.
     */
    private lateinit var mListener: SurveyRewardListener
    private lateinit var mSurveyRewardListener: AnswerChangeListener
    private lateinit var mAdapter: SurveyRewardAdapter
    /**
     * Copied from the reward in showRewardSurvey and shown in the completion dialog; it stays 0 if
     * the survey was never shown.
     */
    private var pointsRewarded = 0
    /**
     * One entry per question, indexed by adapter position. showRewardSurvey rebuilds it with empty
     * text and type -1, onAnswerChanged fills it in, and submitAnswers receives it as a whole.
     */
    private val answerList = ArrayList<SurveyRewardAnswers.SurveyRewardAnswer>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments; a missing
        // rewardID key yields 0.
        val rewardID = requireArguments().getLong("rewardID")
        mPresenter = SurveyRewardPresenter(this, rewardID, DataProcessor(activity as Activity?))
        this.mSurveyRewardListener = object : AnswerChangeListener {
            // answerList is indexed by position, so this relies on showRewardSurvey having sized
            // the list to the question count; an earlier call would throw
            // IndexOutOfBoundsException.
            override fun onAnswerChanged(answer: String, questionType: Int, position: Int) {
                val a = answerList[position]
                a.text = answer
                a.type = questionType
                updateSubmitButton()
                // Any change, even one that empties the answer, clears both error marks on the
                // row. The holder lookup returns null for a row that is not laid out, and then
                // nothing is hidden.
                val childView = requireView().findViewById<RecyclerView>(ViewIds.QUESTION_RECYCLER).findViewHolderForLayoutPosition(position)
                if (childView != null) {
                    val boxErrorView = childView.itemView.findViewById<View>(R.id.fragment_survey_reward_box_error)
                    boxErrorView.visibility = View.GONE
                    val multipleAnswersErrorView = childView.itemView.findViewById<View>(R.id.fragment_survey_reward_multiple_answers_error)
                    multipleAnswersErrorView.visibility = View.GONE
                }
            }
        }
        // The question list is read once here. showRewardSurvey later only notifies the adapter,
        // so the rows come from this reward object rather than from the one passed to
        // showRewardSurvey.
        val questions = mPresenter.getReward().additionalData.questions
        mAdapter = SurveyRewardAdapter(mSurveyRewardListener, questions)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_survey_reward, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(ViewIds.QUESTION_RECYCLER).layoutManager = LinearLayoutManager(this.context)
        requireView().findViewById<RecyclerView>(ViewIds.QUESTION_RECYCLER).adapter = mAdapter
        // With nested scrolling off, the list moves with the surrounding ScrollView instead of
        // scrolling on its own.
        requireView().findViewById<RecyclerView>(ViewIds.QUESTION_RECYCLER).isNestedScrollingEnabled = false
        requireView().findViewById<Button>(ViewIds.SUBMIT_BUTTON).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // isActivated serves as a flag instead of isEnabled, so taps still arrive. An
                // activated button submits, while an inactive one points the user at the first
                // unanswered question.
                if (v.isActivated) {
                    mPresenter.submitAnswers(answerList)
                } else {
                    // Because of the break, only the first empty answer is marked and scrolled to;
                    // with answers ["Red", "", ""], only position 1 gets the error marks.
                    for (answer in answerList) {
                        if (answer.text == "") {
                            val position = answerList.indexOf(answer)
                            val childView = requireView().findViewById<RecyclerView>(ViewIds.QUESTION_RECYCLER).findViewHolderForLayoutPosition(position)
                            if (childView != null) {
                                val boxErrorView = childView.itemView.findViewById<View>(R.id.fragment_survey_reward_box_error)
                                boxErrorView.visibility = View.VISIBLE
                                val multipleAnswersErrorView = childView.itemView.findViewById<View>(R.id.fragment_survey_reward_multiple_answers_error)
                                multipleAnswersErrorView.visibility = View.VISIBLE
                            }
                            val scrollView = requireView().findViewById<ScrollView>(ViewIds.SCROLL_VIEW)
                            // The row's y within the RecyclerView is the scroll target. getChildAt
                            // counts laid-out children, so this relies on those children lining up
                            // with adapter positions.
                            val child = requireView().findViewById<RecyclerView>(ViewIds.QUESTION_RECYCLER).getChildAt(position)
                            scrollView.smoothScrollTo(0, child.y.toInt())
                            break
                        }
                    }
                }
            }
        })
        // The button starts inactive so that a first tap shows errors; only updateSubmitButton
        // activates it. initialize runs last, so presenter callbacks find the list and the button
        // already set up.
        requireView().findViewById<Button>(ViewIds.SUBMIT_BUTTON).isActivated = false
        mPresenter.initialize()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host of the wrong type fails here with a RuntimeException, instead of later when
        // mListener is first read.
        if (context is SurveyRewardListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onResume() {
        super.onResume()
        // Public surveys draw behind a transparent status bar while resumed, and onPause undoes
        // it, so the two must stay paired.
        if (requireArguments().getBoolean("isPublic")) {
            (requireActivity() as AppActivity).setStatusBarTransparent(true)
        }
    }

    override fun onPause() {
        super.onPause()
        // Any open keyboard is hidden before the fragment leaves the screen.
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
        if (requireArguments().getBoolean("isPublic")) {
            (requireActivity() as AppActivity).setStatusBarTransparent(false)
        }
    }

    override fun displayError(errorId: Int) {
        // Errors are passed to the host rather than shown here.
        mListener.displayError(errorId)
    }

    override fun showRewardSurvey(reward: Reward, brand: Brand) {
        // A callback that arrives while the fragment is not added changes nothing, and answerList
        // is not reset either.
        if (isAdded) {
            val pointsText = view?.findViewById<TextView>(ViewIds.POINTS_TEXT)
            pointsText?.let { it.text = NumberFormatUtil.formatNumber(reward.additionalData.pointsRewarded) }
            if (requireArguments().getBoolean("isPublic")) {
                val layout = view?.findViewById<RelativeLayout>(ViewIds.BRAND_HEADER_LAYOUT)
                layout?.let { it.visibility = View.VISIBLE }
                val backText = view?.findViewById<TextView>(ViewIds.BACK_TEXT)
                backText?.let { it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        requireActivity().onBackPressed()
                    }
                })}
                requireView().findViewById<TextView>(ViewIds.BRAND_LINK_TEXT).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        mListener.openBrand(brand.brandId, R.id.fragment_survey_reward_framelayout)
                    }
                })
                val brandNameText = view?.findViewById<TextView>(ViewIds.BRAND_NAME_TEXT)
                brandNameText?.let { it.text = brand.name }
                val shimmer = view?.findViewById<ShimmerFrameLayout>(ViewIds.SHIMMER_LAYOUT)
                shimmer?.startShimmer()
                // The shimmer runs while the cover loads and stops in both onSuccess and onError,
                // so a failed load also ends the animation.
                val picasso = Picasso.get().load(ImageUrls.resolve(brand.coverUrl)).noFade()
                picasso?.into(view?.findViewById<ImageView>(ViewIds.COVER_IMAGE), object : Callback {
                    override fun onSuccess() {
                        val shimmer = view?.findViewById<ShimmerFrameLayout>(ViewIds.SHIMMER_LAYOUT)
                        shimmer?.stopShimmer()
                    }

                    override fun onError(e: Exception?) {
                        val shimmer = view?.findViewById<ShimmerFrameLayout>(ViewIds.SHIMMER_LAYOUT)
                        shimmer?.stopShimmer()
                    }
                })
            } else {
                val layout = view?.findViewById<RelativeLayout>(ViewIds.BRAND_HEADER_LAYOUT)
                layout?.let { it.visibility = View.GONE }
            }
            // Each question gets an empty answer with type -1, so any earlier answers are dropped
            // and every question counts as missing until its row reports text.
            val numQuestions = reward.additionalData.questions.size
            pointsRewarded = reward.additionalData.pointsRewarded
            mAdapter.notifyDataSetChanged()
            answerList.clear()
            for (q in 0 until numQuestions) {
                answerList.add(SurveyRewardAnswers.SurveyRewardAnswer("", -1))
            }
        }
    }

    /**
     * The button ends active only when no answer text is empty, because the first empty one
     * deactivates it and returns. With ["a", "", "c"], the loop sets it active on "a", then
     * inactive on "" and stops. An empty list leaves the flag untouched.
     */
    private fun updateSubmitButton() {
        for (answer in answerList) {
            if (answer.text == "") {
                requireView().findViewById<Button>(ViewIds.SUBMIT_BUTTON).isActivated = false
                return
            }
            requireView().findViewById<Button>(ViewIds.SUBMIT_BUTTON).isActivated = true
        }
    }

    override fun showSurveyComplete() {
        val layoutInflater = this.layoutInflater
        val dialogView = layoutInflater.inflate(R.layout.success_dialog_layout, null)

        val dialogBuilder = AlertDialog.Builder(requireContext())
        val alertDialog = dialogBuilder.create()
        // requireNonNull throws if the dialog has no window; otherwise the transparent background
        // leaves only the inflated layout drawing one.
        Objects.requireNonNull(alertDialog.window)?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setView(dialogView)

        val message = dialogView.findViewById<TextView>(R.id.success_dialog_message)
        message.setText(R.string.survey_reward_message)

        val secondMessage = dialogView.findViewById<TextView>(R.id.success_dialog_second_message)
        val pointsText = requireContext().getString(R.string.survey_reward_points)
        // The points string is a format pattern, filled with pointsRewarded from the last
        // showRewardSurvey call after it passes through NumberFormatUtil.
        secondMessage.text = String.format(pointsText, NumberFormatUtil.formatNumber(pointsRewarded))

        dialogView.findViewById<TextView>(R.id.success_dialog_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                alertDialog.dismiss()
                // isPublic picks which done callback the host receives after the dialog is
                // dismissed.
                if (requireArguments().getBoolean("isPublic")) {
                    mListener.onPublicDone()
                } else {
                    mListener.onPrivateDone()
                }
            }
        })

        // The dialog is not shown here but handed to the host with a delay argument of 500. The
        // fragment is popped straight after, so the done callbacks run only from the dialog's
        // button.
        mListener.showDialog2(alertDialog, 500)
        requireActivity().onBackPressed()
    }

    /**
     * Implemented by the host activity and enforced in onAttach.
     */
    interface SurveyRewardListener {
        fun onPrivateDone()
        fun onPublicDone()
        fun openBrand(brandID: Long?, frameId: Int)
        fun showDialog2(dialog: AlertDialog, delay: Int)
        fun displayError(errorId: Int)
    }

    /**
     * Receives every answer edit with its question position: type 0 for free text, and type 1 for
     * a choice or its typed Other text.
     */
    fun interface AnswerChangeListener {
        fun onAnswerChanged(answer: String, questionType: Int, position: Int)
    }

    /**
     * One row per question, all inflated from the same layout; a bind shows either the text box or
     * the choice group. Each listener reports through AnswerChangeListener using the position
     * captured at bind time.
     */
    inner class SurveyRewardAdapter(
        private val mListener: SurveyRewardFragment.AnswerChangeListener,
        private var questions: List<Reward.SurveyRewardQuestion>
    ) : RecyclerView.Adapter<SurveyRewardFragment.SurveyRewardAdapter.AnswerViewHolder>() {
        inner class AnswerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * These fields keep the watchers added at the last bind, so the next bind of a
             * recycled holder can remove them before adding its own.
             */
            var otherWatcher: TextWatcher? = null
            var textWatcher: TextWatcher? = null
            init {
                itemView.findViewById<EditText>(ViewIds.TEXT_ANSWER_INPUT)?.let { it.imeOptions = EditorInfo.IME_ACTION_DONE }
                // setRawInputType changes only the content type, so the keyboard shows the Done
                // action set just above without any other state being changed.
                itemView.findViewById<EditText>(ViewIds.TEXT_ANSWER_INPUT)?.let { it.setRawInputType(InputType.TYPE_CLASS_TEXT) }
                itemView.findViewById<EditText>(ViewIds.OTHER_ANSWER_INPUT)?.let { it.imeOptions = EditorInfo.IME_ACTION_DONE }
                itemView.findViewById<EditText>(ViewIds.OTHER_ANSWER_INPUT)?.let { it.setRawInputType(InputType.TYPE_CLASS_TEXT) }
                // The Other input stays hidden until an Other choice is checked.
                itemView.findViewById<EditText>(ViewIds.OTHER_ANSWER_INPUT)?.let { it.visibility = View.GONE }
                itemView.findViewById<EditText>(ViewIds.TEXT_ANSWER_INPUT)?.let { it.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        // While a finger is on the box, the parent is told not to intercept, so
                        // drags scroll the box's text instead of the list; ACTION_UP releases the
                        // parent again. Returning false leaves the rest of touch handling to the
                        // EditText.
                        if (v.id == R.id.fragment_survey_reward_box_answer) {
                            v.parent.requestDisallowInterceptTouchEvent(true)
                            if ((event.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                                v.parent.requestDisallowInterceptTouchEvent(false)
                            }
                        }
                        return false
                    }
                })}
                itemView.findViewById<EditText>(ViewIds.OTHER_ANSWER_INPUT)?.let { it.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        // Same touch handling as the text box, applied to the Other input.
                        if (v.id == R.id.fragment_survey_reward_other_answer) {
                            v.parent.requestDisallowInterceptTouchEvent(true)
                            if ((event.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                                v.parent.requestDisallowInterceptTouchEvent(false)
                            }
                        }
                        return false
                    }
                })}
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SurveyRewardFragment.SurveyRewardAdapter.AnswerViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.survey_reward_text_question, parent, false)
            return AnswerViewHolder(view)
        }

        override fun onBindViewHolder(itemView: SurveyRewardFragment.SurveyRewardAdapter.AnswerViewHolder, position: Int) {
            val question = questions[position]
            // Local to this bind and captured by the radio listener, so every bind starts with no
            // Other choice remembered.
            var selectedOtherID = -1
            // Types other than 0 and 1 leave both layouts as they were inflated.
            when (question.type) {
                0 -> {
                    itemView.itemView.findViewById<LinearLayout>(ViewIds.CHOICE_LAYOUT)?.let { it.visibility = View.GONE }
                    itemView.itemView.findViewById<LinearLayout>(ViewIds.TEXT_BOX_LAYOUT)?.let { it.visibility = View.VISIBLE }
                    itemView.itemView.findViewById<TextView>(ViewIds.TEXT_QUESTION)?.let { it.text = question.text }
                }
                1 -> {
                    itemView.itemView.findViewById<LinearLayout>(ViewIds.TEXT_BOX_LAYOUT)?.let { it.visibility = View.GONE }
                    itemView.itemView.findViewById<LinearLayout>(ViewIds.CHOICE_LAYOUT)?.let { it.visibility = View.VISIBLE }
                    itemView.itemView.findViewById<TextView>(ViewIds.CHOICE_QUESTION)?.let { it.text = question.text }
                    // A row may be bound more than once, so the buttons of an earlier bind go first.
                    itemView.itemView.findViewById<RadioGroup>(ViewIds.CHOICE_GROUP)?.removeAllViews()
                    for (c in question.answers) {
                        // Buttons are inflated with no parent and then added to the group, which
                        // gives each one an id if it has none.
                        val radioButton = layoutInflater.inflate(R.layout.survey_radio_button, null) as RadioButton
                        radioButton.text = c
                        itemView.itemView.findViewById<RadioGroup>(ViewIds.CHOICE_GROUP)?.addView(radioButton)
                    }
                }
            }
            // Set on every row, including text rows. setOnCheckedChangeListener replaces the
            // previous listener, so listeners do not stack across binds.
            itemView.itemView.findViewById<RadioGroup>(ViewIds.CHOICE_GROUP)?.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                    val button = group.findViewById<RadioButton>(checkedId)
                    // Only the exact text Other or other counts. With choices Red and Other,
                    // checking Other stores its id, shows the input and reports "Other". Typing
                    // "Blue" then renames the button to Blue and reports "Blue". Checking Red
                    // renames the button back to Other, hides the input and reports "Red".
                    if (button.text == "Other" || button.text == "other") {
                        selectedOtherID = checkedId
                        itemView.itemView.findViewById<EditText>(ViewIds.OTHER_ANSWER_INPUT)?.let { it.visibility = View.VISIBLE }
                    } else {
                        if (selectedOtherID != -1) {
                            val otherButton = group.findViewById<RadioButton>(selectedOtherID)
                            otherButton.text = "Other"
                            itemView.itemView.findViewById<EditText>(ViewIds.OTHER_ANSWER_INPUT)?.let { it.visibility = View.GONE }
                        }
                    }
                    // The answer is the checked button's current text, so a renamed Other button
                    // reports the typed text.
                    mListener.onAnswerChanged(button.text.toString(), 1, position)
                }
            })

            // The previous watcher is removed first; otherwise a recycled holder would keep
            // reporting edits to the position of its earlier bind.
            itemView.itemView.findViewById<EditText>(ViewIds.OTHER_ANSWER_INPUT)?.let { input -> itemView.otherWatcher?.let { old -> input.removeTextChangedListener(old) }
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    itemView.itemView.findViewById<RadioGroup>(ViewIds.CHOICE_GROUP)?.let {
                        // The typed text becomes the checked button's label, which carries the
                        // Other answer until another choice resets it.
                        val selectedId = it.checkedRadioButtonId
                        val selectedAnswer = itemView.itemView.findViewById<RadioGroup>(ViewIds.CHOICE_GROUP)?.findViewById<RadioButton>(selectedId)
                        if (selectedAnswer != null) selectedAnswer.text = s
                    }
                    // This is reported even when the text is empty, which makes the question count
                    // as unanswered again.
                    mListener.onAnswerChanged(s.toString(), 1, position)
                }
                override fun afterTextChanged(s: Editable) { }
            }
            itemView.otherWatcher = watcher
            input.addTextChangedListener(watcher)
            }
            itemView.itemView.findViewById<EditText>(ViewIds.OTHER_ANSWER_INPUT)?.let { it.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    // Done clears focus. Unless Shift is held, any action hides the keyboard and
                    // is consumed; with Shift held, returning false lets the default handling run.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        itemView.itemView.findViewById<EditText>(ViewIds.OTHER_ANSWER_INPUT)?.clearFocus()
                    }
                    if (event != null && event.isShiftPressed) {
                        return false
                    } else {
                        val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(v.windowToken, 0)
                    }
                    return true
                }
            })}
            // Same watcher swap as for the Other input; free-text answers are reported as type 0.
            itemView.itemView.findViewById<EditText>(ViewIds.TEXT_ANSWER_INPUT)?.let { input -> itemView.textWatcher?.let { old -> input.removeTextChangedListener(old) }
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    mListener.onAnswerChanged(s.toString(), 0, position)
                }
                override fun afterTextChanged(s: Editable) { }
            }
            itemView.textWatcher = watcher
            input.addTextChangedListener(watcher)
            }
            // Same Done and Shift handling as the Other input.
            itemView.itemView.findViewById<EditText>(ViewIds.TEXT_ANSWER_INPUT)?.let { it.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        itemView.itemView.findViewById<EditText>(ViewIds.TEXT_ANSWER_INPUT)?.clearFocus()
                    }
                    if (event != null && event.isShiftPressed) {
                        return false
                    } else {
                        val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(v.windowToken, 0)
                    }
                    return true
                }
            })}
        }

        /**
         * The row count follows the question list taken in onCreate, not answerList.
         */
        override fun getItemCount(): Int {
            return questions.size
        }
    }
}
