/*
 * Rotates a list of articles through two stacked cards: while the top card's image zooms and a
 * 5-second progress animation fills heroBar, the card underneath already holds the next article.
 * When progress ends, count advances and a 750 ms crossfade fades the top card out. Its end
 * listener raises the other card, starts that card's AnimatorSet and reloads the faded card with
 * the article after next. The parity of count decides which card is on top, so count, elevations
 * and sets change together. Separately, updateLogoAlpha fades the logo as the view scrolls away.
 */
package com.renvivex.etlive.view.ui.news.menu

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.renvivex.etlive.ArticlesQuery
import com.renvivex.etlive.R
import com.renvivex.etlive.app.GlideApp
import timber.log.Timber

class RotatingNewsHeroView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    private val TAG = "RotatingNewsHeroView"

    private val heroBar: HeroImageProgressbar
    private val rotatingNewsHeroCardOne: RotatingNewsHeroCard
    private val rotatingNewsHeroCardTwo: RotatingNewsHeroCard
    private val logo: ImageView

    /**
     * Setting a list rebinds both cards at once for the current count, without restarting any
     * animation.
     */
    var heroList = emptyList<ArticlesQuery.Item>()
        set(value) {
            field = value
            resetHeroViews()
        }


    /**
     * Progress plus card one's zoom, played while card one is on top (even count).
     */
    var animSetOne : AnimatorSet? = null
    /**
     * The same progress animator with card two's zoom, played for odd counts.
     */
    private var animSetTwo : AnimatorSet? = null
    private var progressAnim: ValueAnimator?=null
    private var heroImageCrossFadeAnim: ValueAnimator?=null
    /**
     * Content height without vertical padding, set in onSizeChanged; visibleHeight is how much of
     * it is still on screen, kept between 0 and viewHeight.
     */
    private var viewHeight = 0
    private var visibleHeight = 0


    init {
        val root = inflate(context, R.layout.news_rotating_hero_view, this)

        heroBar = root.findViewById(R.id.news_hero_progressbar)
        rotatingNewsHeroCardOne = root.findViewById(R.id.news_rotating_card_one)
        rotatingNewsHeroCardTwo = root.findViewById(R.id.news_rotating_card_two)
        logo = root.findViewById(R.id.news_hero_logo)

        rotatingNewsHeroCardOne.author.visibility = View.GONE
        rotatingNewsHeroCardTwo.author.visibility = View.GONE

        // heroList is still the empty list here, so this binds nothing until a list is set.
        resetHeroViews()
    }

    /**
     * Number of completed rotation steps; it is never wrapped, so every lookup reduces it modulo
     * the list size. Each assignment also zeroes heroBar's percentage and hands it the new count.
     */
    private var count = 0
        set(value) {
            heroBar.setPercentage(0F)
            heroBar.setCount(value)
            field = value
        }

    /**
     * The article on the top card, e.g. index 1 when count is 4 and the list holds 3 items.
     */
    val currentlyDisplayedArticle get() = heroList.getOrNull(count % heroList.size)

    /**
     * Returns both cards to the start state: card one on top, opaque and unzoomed, count back to
     * 0, then rebinds the first two articles.
     */
    private fun resetViews() {

        rotatingNewsHeroCardOne.elevation = 1F
        rotatingNewsHeroCardTwo.elevation = 0F

        rotatingNewsHeroCardOne.alpha = 1F
        rotatingNewsHeroCardOne.imageView.scaleX = 1f
        rotatingNewsHeroCardOne.imageView.scaleY = 1f

        rotatingNewsHeroCardTwo.alpha = 1F
        rotatingNewsHeroCardTwo.imageView.scaleX = 1f
        rotatingNewsHeroCardTwo.imageView.scaleY = 1f
        count = 0

        resetHeroViews()
    }

    private fun resetHeroViews() {
        if (heroList.isNotEmpty()) {
            // count keeps growing past the list size, so modulo wraps it. With 3 items and count
            // 4, card one shows item 1 and card two shows item 2; with count 5, card two shows
            // item 2 and card one item 0.
            val currentArticle = heroList.getOrNull(count % heroList.size)
            val currentRotatingHero = currentArticle?.fragments?.rotatingHeroImage

            val nextArticle = heroList.getOrNull((count + 1) % heroList.size)
            val nextRotatingHero = nextArticle?.fragments?.rotatingHeroImage

            // An odd count has card two on top (see the crossfade), so it gets the current article.
            val currentCard = if (count % 2 != 0) rotatingNewsHeroCardTwo else rotatingNewsHeroCardOne
            val nextCard = if (count % 2 != 0) rotatingNewsHeroCardOne else rotatingNewsHeroCardTwo

            currentCard.storyHead.text = currentRotatingHero?.title ?: ""
            currentCard.category.text = currentRotatingHero?.category ?: ""
            nextCard.storyHead.text = nextRotatingHero?.title ?: ""
            nextCard.category.text = nextRotatingHero?.category ?: ""

            // One heroBar segment per article.
            heroBar.numberOfSegments = heroList.size

            // The top card gets the current thumbnail and the hidden card the next one, both
            // cached as fetched source data.
            GlideApp.with(this)
                .load(currentRotatingHero?.thumbnail_url)
                .placeholder(R.drawable.news_hero_placeholder)
                .error(R.drawable.news_hero_error)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(currentCard.imageView)

            GlideApp.with(this)
                .load(nextRotatingHero?.thumbnail_url)
                .placeholder(R.drawable.news_hero_placeholder)
                .error(R.drawable.news_hero_error)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(nextCard.imageView)
        }
    }


    /**
     * Cancelling a set cancels its child animators, whose cancel listeners strip all their
     * listeners, so these animators can't drive another rotation; initAndStartAnim builds new
     * ones.
     */
    fun cancelAnimations() {
        animSetOne?.cancel()
        animSetTwo?.cancel()
        heroImageCrossFadeAnim?.cancel()

        animSetOne=null
        animSetTwo=null
    }

    /**
     * Both sets share one progress animator, so whichever set runs fills heroBar and ends the
     * step. Only animSetOne is started here; every later set is started by the crossfade's end
     * listener.
     */
    fun initAndStartAnim() {
        resetViews()

        progressAnim = initProgressbarAnim()
        val zoomAnimOne = initZoom(rotatingNewsHeroCardOne.imageView)
        val zoomAnimTwo = initZoom(rotatingNewsHeroCardTwo.imageView)

        animSetOne = AnimatorSet()
        animSetOne!!.playTogether(progressAnim, zoomAnimOne)

        animSetTwo = AnimatorSet()
        animSetTwo!!.playTogether(progressAnim, zoomAnimTwo)

        initHeroImageCrossfade()
        animSetOne!!.start()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Timber.tag("RotatingHero").d("size changed")
        // Resetting visibleHeight treats the view as fully on screen after each size change.
        viewHeight = h - (paddingTop + paddingBottom)
        visibleHeight = viewHeight
    }

    /**
     * dy is a scroll delta: positive shrinks the visible part, negative grows it. A delta pushing
     * past a bound already reached is ignored; otherwise the result is clamped, e.g. viewHeight
     * 400, visibleHeight 50, dy 80 gives 0.
     */
    fun updateLogoAlpha(dy: Int) {
        if ((dy > 0 && visibleHeight == 0) || (dy < 0 && visibleHeight == viewHeight)) {
            return
        }
        visibleHeight -= dy

        if (visibleHeight < 0){
            visibleHeight = 0
        }

        if (visibleHeight > viewHeight){
            visibleHeight = viewHeight
        }

        smoothStepHeaderAlpha(visibleHeight)
    }

    // Fades the logo out as the view scrolls away
    private fun smoothStepHeaderAlpha(visibleHeight: Int) {
        // x is the hidden fraction. With edges 1 and 0.1 the logo stays opaque up to 10% hidden,
        // is about 0.58 when half hidden and reaches 0 at 90% hidden.
        logo.alpha = smoothStep(ABOVE, 0.1f, (viewHeight - visibleHeight) / viewHeight.toFloat())
    }

    private fun clamp(value: Float, low: Float, high: Float): Float {
        return Math.min(Math.max(value, low), high)
    }

    /**
     * Maps x linearly between the edges to t in 0..1, then applies 3t² - 2t³ so the change eases
     * in and out; reversed edges, as used here, make the curve fall.
     */
    private fun smoothStep(edge0: Float, edge1: Float, x: Float): Float {
        val t = clamp((x - edge0) / (edge1 - edge0), BELOW, ABOVE)
        return t * t * (3 - 2 * t)
    }

    private fun initProgressbarAnim(): ValueAnimator {
        val anim = ValueAnimator.ofFloat(0f, 1f)
        anim.interpolator = LinearInterpolator()
        anim.duration = CARD_VISIBLE_DURATION
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            // Advancing count resets heroBar and flips the parity that the crossfade reads to pick
            // which card to fade.
            override fun onAnimationEnd(animation: Animator) {
                count ++
                heroImageCrossFadeAnim?.start()
            }
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {}
            // cancel() also reports an end, so removing every listener here keeps the end listener
            // above from advancing count and starting the crossfade after a cancel.
            override fun onAnimationCancel(animation: Animator) {
                anim.removeAllListeners()
                anim.cancel()
            }
            override fun onAnimationRepeat(animation: Animator) {}
        })
        anim.addUpdateListener { heroBar.setPercentage(anim.animatedFraction) }
        return anim
    }

    /**
     * Built once per initAndStartAnim and started again at every progress end.
     */
    private fun initHeroImageCrossfade(){
        val anim = ValueAnimator.ofFloat(1f, 0f)
        anim.interpolator = LinearInterpolator()
        anim.duration = 750
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                // count was just incremented, so an odd value means card one was on top and has
                // now faded. Card two is raised and starts its zoom and progress, and card one,
                // now hidden, is reset and gets the following article; at count 1, card two shows
                // item 1 and card one gets item 2.
                if (count % 2 != 0){
                    rotatingNewsHeroCardOne.elevation = 0F
                    rotatingNewsHeroCardTwo.elevation = 1f
                    animSetTwo?.start()
                    updateHiddenCard(rotatingNewsHeroCardOne)
                }else{
                    rotatingNewsHeroCardOne.elevation = 1f
                    rotatingNewsHeroCardTwo.elevation = 0F
                    animSetOne?.start()
                    updateHiddenCard(rotatingNewsHeroCardTwo)
                }
            }
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {
                anim.removeAllListeners()
                anim.cancel()
            }
            override fun onAnimationRepeat(animation: Animator) {}
        })
        anim.addUpdateListener {
            // Only the card that was on top fades, revealing the opaque card beneath it.
            if (count % 2 != 0){
                rotatingNewsHeroCardOne.alpha = anim.animatedValue as Float
            }else{
                rotatingNewsHeroCardTwo.alpha = anim.animatedValue as Float
            }
        }

        heroImageCrossFadeAnim = anim

    }

    private fun initZoom(imageView: ImageView): ObjectAnimator {
        Timber.tag("zoomAnim").d("hero zoom init")
        // scaleX is animated by property name and the update listener copies each value to scaleY,
        // so the image zooms evenly from 1 to 1.3 while its card is shown.
        val animator =
            ObjectAnimator.ofFloat(imageView, "scaleX", 1f, 1.3f)
                .setDuration(CARD_VISIBLE_DURATION)

        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {
                animator.removeAllListeners()
                animator.cancel()
            }
            override fun onAnimationRepeat(animation: Animator) {}
        })

        animator.addUpdateListener { imageView.scaleY = animator.animatedValue as Float }

        return animator
    }

    /**
     * Restoring alpha and scale is unseen because this card now sits beneath the other one.
     */
    private fun updateHiddenCard(card: RotatingNewsHeroCard) {
        card.alpha = 1F
        card.imageView.scaleX = 1f
        card.imageView.scaleY = 1f
        if (heroList.isNotEmpty()) {

            // count + 1 is the article after the one now on top.
            val nextHeroImage = heroList.getOrNull((count + 1) % heroList.size)?.fragments?.rotatingHeroImage

            GlideApp.with(this)
                .load(nextHeroImage?.thumbnail_url)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(card.imageView)
            card.category.text = nextHeroImage?.category
            card.storyHead.text = nextHeroImage?.title
        }
    }

    companion object {
        private const val BELOW = 0F
        private const val ABOVE = 1F
        /**
         * Both the progress fill and the zoom last this long, so each card stays up 5 s before the
         * 750 ms crossfade.
         */
        private const val CARD_VISIBLE_DURATION = 5000L
    }
}
