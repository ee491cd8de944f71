/*
 * Shows a star rating screen that collects a rating and an optional comment, then reports a
 * FeedbackResult to SEFeedbackModule and closes. onCreate first fills in texts and star drawables,
 * then reads the intent extras, and only then attaches the submit, rating and postpone listeners.
 * Every exit path (submit, postpone, toolbar home, return from the store) changes the shared
 * feedbackResult and ends in finishWithResult. When the store flow is enabled and the rating
 * reaches FeedbackConfig.minStoreRating, a review popup decides whether the user leaves for the
 * store. In that case the result is sent from onResume once the user comes back.
 */
package com.se.module.sefeedback.activities

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import app.feedback.bugfender.BugfenderFeedbackHandler
import androidx.core.content.ContextCompat
import app.feedback.config.FeedbackConfig
import app.feedback.config.SEFeedbackKeys
import databinding.FeedbackBinding
import feedback.request.FeedbackRequest
import app.logging.Logger
import androidx.core.content.res.ResourcesCompat
import com.se.module.seconstants.feedback.SEFeedbackOrigin
import com.se.module.seconstants.feedback.SEFeedbackStatus
import com.se.module.seconstants.feedback.SEStoreReviewStatus
import com.se.eeo.R
import com.se.module.sefeedback.SEFeedbackModule
import com.se.module.semodulemanager.model.mode.SEModuleMode
import drawable.StarDrawableBuilder
import feedback.model.FeedbackItem
import feedback.model.FeedbackResult
import feedback.review.StoreReviewStrings

public class AskForFeedbackActivity : AppCompatActivity() {
    /**
     * Read from the "store_enabled" extra in applyIntent, which defaults to true when the extra is
     * missing; it decides whether submitting can lead to the store review popup.
     */
    private var storeEnabled: Boolean = false
    /**
     * Wait before closing after a submit that skips the store popup; the congratulation text set
     * visible just before stays on screen for this time.
     */
    private val delayMillis = 500L
    private lateinit var binding: FeedbackBinding
    /**
     * Set only in the store popup callback; when true, the next onResume treats the activity as
     * returning from the store and finishes it.
     */
    private var storeRedirected: Boolean = false
    /**
     * Cleared on the first ACTION_DOWN on the rating bar, so the restyling in the touch listener
     * runs once.
     */
    private var firstTouch: Boolean = true
    /**
     * Starts as aborted with the store not reached, so any close path that leaves it untouched
     * reports an abort; each handler edits this one instance before finishWithResult sends it.
     */
    private var feedbackResult: FeedbackResult = FeedbackResult(feedbackItem = null, feedbackStatus = SEFeedbackStatus.ABORTED, storeReviewStatus = SEStoreReviewStatus.NOT_REACHED)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FeedbackBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Order matters: bindTexts sets the configured topic so applyIntent can then override it
        // with the intent's topic. The rating is preset in applyIntent before setUpRatingBar
        // attaches its change listener, so that preset does not open the comment form.
        bindTexts()
        applyIntent()
        setUpClickListenerOnButton()
        setUpRatingBar()
        setUpPostponeButton()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs on first start, and the flag keeps it from finishing then; after a
        // store redirect the item is rebuilt from the views as they stand on return.
        if (storeRedirected) {
            feedbackResult.feedbackItem = buildFeedbackItem()
            finishWithResult()
        }
    }

    // Hands the result to the module and closes the screen
    private fun finishWithResult() {
        SEFeedbackModule.getInstanceOrNull()?.handleResult(Result.success(feedbackResult))
        finish()
    }

    private fun setUpPostponeButton() {
        binding.postponeButton.setOnClickListener {
            feedbackResult.feedbackStatus = SEFeedbackStatus.POSTPONED
            // An existing NOT_REQUIRED status is kept; any other store status is reset to
            // NOT_REACHED.
            if (feedbackResult.storeReviewStatus != SEStoreReviewStatus.NOT_REQUIRED) {
                feedbackResult.storeReviewStatus = SEStoreReviewStatus.NOT_REACHED
            }
            finishWithResult()
        }
    }

    private fun setUpRatingBar() {
        // Each rating change logs the new value and opens the comment form.
        binding.ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
            val message = "Comment field displayed, $rating "
            val module = SEFeedbackModule.getInstanceOrNull()!!
            Logger.debug("sefeedback", message, module)
            showFeedbackForm()
            // A rating below half a star is raised to 0.5, so a change here never leaves the bar
            // at zero.
            if (binding.ratingBar.rating < 0.5) binding.ratingBar.rating = 0.5f
        }
    }

    /**
     * Builds two icon-font star drawables at 48 dp, with filled stars in the given colour and
     * empty stars in the border colour, and installs them as the bar's tiled progress drawable.
     * bindTexts uses the default colour, and the first touch uses the low-status colour.
     */
    private fun styleRatingBar(iconPlainStarColor: Int = R.color.seui_text_placeholder_disable) {
        val iconFont =
            ResourcesCompat.getFont(this, R.font.sefeedback_icon_fonts)
        val plainStar = StarDrawableBuilder(
            this,
            R.string.sefeedback_plain_star,
            true,
            true
        )
        plainStar.setColor(ContextCompat.getColor(this, iconPlainStarColor))
        plainStar.setSize(TypedValue.COMPLEX_UNIT_DIP, 48f)
        plainStar.setTypeface(iconFont)

        val emptyStar = StarDrawableBuilder(
            this,
            R.string.sefeedback_empty_star,
            true,
            true
        )
        emptyStar.setColor(ContextCompat.getColor(this, R.color.seui_border))
        emptyStar.setSize(TypedValue.COMPLEX_UNIT_DIP, 48f)
        emptyStar.setTypeface(iconFont)
        binding.ratingBar.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // The array order matches buildProgressDrawable's layers: the background and secondary
        // progress show empty stars, and the progress layer shows filled stars.
        binding.ratingBar.setProgressDrawableTiled(
            buildProgressDrawable(
                arrayOf(
                    emptyStar,
                    emptyStar,
                    plainStar
                )
            )
        )
    }

    /**
     * Builds a three-layer drawable whose layers carry the ids RatingBar looks up. Index 0 is a
     * plain shape filled with its image. Indices 1 and 2 wrap the shape in a ClipDrawable clipped
     * from the start edge, so the bar reveals only the rated part. For a rating of half the bar's
     * maximum, the progress layer shows the left half of its filled stars over the empty ones.
     */
    private fun buildProgressDrawable(images: Array<Drawable>): Drawable {
        val progressIds = intArrayOf(
            android.R.id.background,
            android.R.id.secondaryProgress,
            android.R.id.progress
        )
        // Eight zero radii give square corners, so the shape is a plain rectangle for the shader
        // to fill.
        val outerRadii: FloatArray = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        val backgroundDrawables = arrayOfNulls<Drawable>(progressIds.size)
        for (i in progressIds.indices) {
            val roundRectShape = RoundRectShape(outerRadii, null, null)
            val backShapeDrawable = ShapeDrawable(roundRectShape)
            val bitmapShader = this.drawableToBitmap(images[i])?.let {
                // REPEAT tiles the star bitmap across the width, while CLAMP extends the edge
                // pixels vertically instead of repeating the image.
                BitmapShader(
                    it, Shader.TileMode.REPEAT,
                    Shader.TileMode.CLAMP
                )
            }
            backShapeDrawable.paint.shader = bitmapShader
            val out = ClipDrawable(backShapeDrawable, Gravity.START, ClipDrawable.HORIZONTAL)
            // The background stays unclipped, so every empty star remains visible at any rating.
            backgroundDrawables[i] = if (i == 0) backShapeDrawable else out
        }
        val layerDrawable = LayerDrawable(backgroundDrawables)
        for (i in progressIds.indices) {
            layerDrawable.setId(i, progressIds[i])
        }
        return layerDrawable
    }

    /**
     * Returns a BitmapDrawable's own bitmap when it has one; otherwise it renders the drawable
     * into a new ARGB_8888 bitmap of its intrinsic size.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap? {
        if (drawable is BitmapDrawable) {
            if (drawable.bitmap != null) {
                return drawable.bitmap
            }
        }
        // Drawables without an intrinsic size report a non-positive width or height, which
        // createBitmap rejects, so a 1×1 bitmap is used instead.
        val bitmap = if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        } else {
            Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
        }
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // The toolbar up or close button counts as an abort whatever was rated, overwriting any
        // status set so far.
        android.R.id.home -> {
            feedbackResult.feedbackStatus = SEFeedbackStatus.ABORTED
            feedbackResult.storeReviewStatus = SEStoreReviewStatus.NOT_REACHED
            finishWithResult()
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Called on every rating change and every touch release, so it must be safe to repeat. It
     * swaps the topic and postpone button for the comment field and an enabled submit button, and
     * hides the keyboard.
     */
    private fun showFeedbackForm() {
        binding.commentLayout.visibility = View.VISIBLE
        binding.submitButton.visibility = View.VISIBLE
        binding.submitButton.isEnabled = true
        binding.topicText.visibility = View.GONE
        binding.postponeButton.visibility = View.GONE
        binding.commentInput.clearFocus()
        val windowInsetsController =
            WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.ime())
    }

    private fun setUpClickListenerOnButton() {
        // Records the item, logs it through the module's service when that is a
        // BugfenderFeedbackHandler, and marks the feedback COMPLETED. It then either closes after
        // delayMillis or hands over to the store review popup.
        binding.submitButton.setOnClickListener {
            val feedback = buildFeedbackItem()
            feedbackResult.feedbackItem = feedback
            val module = SEFeedbackModule.getInstanceOrNull()!!
            val service = module.service
            if (service is BugfenderFeedbackHandler) {
                service.logFeedbackItem(feedback)
            }
            binding.congratsText.visibility = View.VISIBLE
            feedbackResult.feedbackStatus = SEFeedbackStatus.COMPLETED
            if (storeEnabled) {
                // A rating below FeedbackConfig.minStoreRating skips the popup: if that minimum
                // were 4, a rating of 3.5 ends here with NOT_REACHED and the screen closes 500 ms
                // later.
                if (binding.ratingBar.rating < FeedbackConfig.minStoreRating) {
                    feedbackResult.storeReviewStatus = SEStoreReviewStatus.NOT_REACHED
                    // Disabling the button keeps a second tap from posting another delayed finish
                    // during the wait.
                    binding.submitButton.isEnabled = false
                    Handler(Looper.getMainLooper()).postDelayed(
                        { finishWithResult() },
                        delayMillis
                    )
                    return@setOnClickListener
                }
            }
            if (storeEnabled) {
                val message = "Store popup displayed, " +
                        "url: ${SEFeedbackModule.getInstanceOrNull()?.configuration?.storeURL}"
                Logger.debug("sefeedback", message, SEFeedbackModule.getInstanceOrNull())
                // The callback stores the popup status. Unless the user chose the store outside
                // demo mode, it finishes at once; otherwise the store opens and onResume sends the
                // result on return.
                StoreReviewStrings.showStoreReviewPopup(this) { status ->
                    storeRedirected = (status == SEStoreReviewStatus.REDIRECTED)
                    feedbackResult.storeReviewStatus = status
                    if (!storeRedirected || SEFeedbackModule.getInstanceOrNull()?.mode == SEModuleMode.DEMO) {
                        finishWithResult()
                        return@showStoreReviewPopup
                    }
                    // Redirected outside demo mode: open the store
                    StoreReviewStrings.goToGooglePlayStore(this)
                }
            } else {
                // With the store flow off, the result reports the store review as not required.
                feedbackResult.storeReviewStatus = SEStoreReviewStatus.NOT_REQUIRED
                // As above, a second submission is blocked during the delay.
                binding.submitButton.isEnabled = false
                Handler(Looper.getMainLooper()).postDelayed(
                    { finishWithResult() },
                    delayMillis
                )
            }
        }
    }

    /**
     * Reads the bar, comment and topic at call time, so the call from onResume captures the views
     * as they are after the store visit.
     */
    private fun buildFeedbackItem(): FeedbackItem {
        val rateValue = FeedbackItem.toRating(binding.ratingBar.rating)
        val message = binding.commentInput.text.toString()
        val topic = binding.topicText.text.toString()
        return FeedbackItem(rateValue, message, topic)
    }

    @Suppress("DEPRECATION")
    private fun applyIntent() {
        // An empty topic extra is ignored, so the configured or layout topic remains.
        intent.getStringExtra("topic")?.let {
            if (it.isNotEmpty()) {
                binding.topicText.text = it
            }
        }
        storeEnabled = intent.getBooleanExtra("store_enabled", true)
        val origin =
            intent.getStringExtra("button_text")
        // The "button_text" extra holds an SEFeedbackOrigin name; only the EVENT origin shows the
        // postpone button and swaps the up arrow for a close icon.
        if (origin == SEFeedbackOrigin.EVENT.name) {
            binding.postponeButton.visibility = View.VISIBLE
            binding.toolbar.navigationIcon =
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.sefeedback_action_close,
                    theme
                )
        } else {
            binding.postponeButton.visibility = View.GONE
        }
        feedbackResult.updateStoreReview(storeEnabled)
        binding.iconImage.clipToOutline = true
        val drawableId = SEFeedbackModule.getInstanceOrNull()!!.configuration.drawableId
        binding.iconImage.setImageResource(drawableId)
        binding.commentLayout.visibility = View.GONE
        binding.submitButton.visibility = View.INVISIBLE
        binding.congratsText.visibility = View.INVISIBLE
        val ratingBar = binding.ratingBar
        // The configured rating is halved into stars: a configured 7 shows 3.5 stars.
        ratingBar.rating = SEFeedbackModule.getInstanceOrNull()!!.configuration.rating.toFloat() / 2
        ratingBar.setOnTouchListener { view, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    // First touch recolours the filled stars
                    if (firstTouch) {
                        val colorId = R.color.seui_status_low
                        styleRatingBar(colorId)
                        val background = binding.ratingBar.progressDrawable
                        (background as LayerDrawable).getDrawable(1)
                            .setColorFilter(ContextCompat.getColor(this, colorId), PorterDuff.Mode.SRC_ATOP)
                        firstTouch = false
                    }
                }

                MotionEvent.ACTION_UP -> {
                    // Releasing the bar opens the form even when the rating did not change, which
                    // the change listener alone would not catch.
                    showFeedbackForm()
                }
            }
            // Passing the event on to the bar keeps its own drag-to-rate handling; when there is
            // no view, returning true consumes the event.
            view?.onTouchEvent(event) ?: true
        }
    }

    /**
     * Applies the configured texts when the module has them, then styles the bar with its default
     * colour, so the stars exist before applyIntent sets the preset rating.
     */
    private fun bindTexts() {
        val textKeys = SEFeedbackModule.getInstanceOrNull()?.configuration?.texts
        if (textKeys != null) {
            setTexts(textKeys)
        }
        styleRatingBar()
    }

    /**
     * Each configured text replaces the layout's text only when it is non-empty; the page title
     * instead falls back to the sefeedback_title string.
     */
    private fun setTexts(textKeys: SEFeedbackKeys?) {
        textKeys?.let {
            title = textKeys.sefeedbackPageTitle.ifEmpty {
                resources.getString(R.string.sefeedback_title)
            }
            if (textKeys.sefeedbackTopic.isNotEmpty()) {
                binding.topicText.text = textKeys.sefeedbackTopic
            }
            if (textKeys.sefeedbackSubmit.isNotEmpty()) {
                binding.submitButton.text = textKeys.sefeedbackSubmit
            }
            if (textKeys.sefeedbackCongrats.isNotEmpty()) {
                binding.congratsText.text = textKeys.sefeedbackCongrats
            }
            if (textKeys.sefeedbackComment.isNotEmpty()) {
                binding.commentLayout.hint = textKeys.sefeedbackComment
            }
            if (textKeys.sefeedbackPostpone.isNotEmpty()) {
                binding.postponeButton.text = textKeys.sefeedbackPostpone
            }
        }
    }

    companion object {

        /// Puts topic, origin and store flag into the intent which will start the activity
        fun createIntent(context: Context, data: FeedbackRequest): Intent {
            val intent = Intent(context, AskForFeedbackActivity::class.java)
            // Null or empty topics are left out, matching applyIntent, which keeps the existing
            // topic in that case.
            if (!data.topic.isNullOrEmpty()) {
                intent.putExtra("topic", data.topic)
            }
            // The origin name goes under the "button_text" key, which applyIntent compares against
            // SEFeedbackOrigin.EVENT.
            intent.putExtra("button_text", data.origin.name)
            intent.putExtra("store_enabled", data.storeFlowEnabled)
            // Started from an application context on API 28+
            if (context is Application && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Android 9 and later reject starting an activity from a non-activity context
                // without this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }

}
