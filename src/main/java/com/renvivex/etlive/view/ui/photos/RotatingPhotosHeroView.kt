/*
 * Rotates a hero banner through a list of photo stories by stacking two cards and a segmented
 * progress bar. A five-second progress animation fills the bar, then advances the count and starts
 * a 750 ms crossfade that fades the top card out. When the fade ends, the cards swap elevation,
 * the hidden card is refilled with the story after the visible one, and the progress animation
 * starts again. Both init methods must run before progressAnimator is started, because each
 * animator's end callback starts the other through its nullable field. Cancelling either animator
 * nulls both fields and resets the display to the first story, which stops the loop.
 */
package com.renvivex.etlive.view.ui.photos

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.view.animation.LinearInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.renvivex.etlive.R
import com.renvivex.etlive.app.GlideApp
import com.renvivex.etlive.model.photos.PhotosHeroModel
import com.renvivex.etlive.view.ui.news.menu.HeroImageProgressbar
import timber.log.Timber

class RotatingPhotosHeroView(context: Context):ConstraintLayout(context){
    private val TAG = "RotatingPhotosHeroView"
    private val heroBar: HeroImageProgressbar
    /**
     * Nullable so resetViews can drop it; the progress animator's end callback starts it only
     * while it is non-null.
     */
    var heroImageCrossFadeAnim: ValueAnimator? = null
    var progressAnimator: ValueAnimator? = null

    private val rotatingPhotosHeroCardOne: RotatingPhotosHeroCard
    private val rotatingPhotosHeroCardTwo: RotatingPhotosHeroCard

    /**
     * Number of advances since the last reset. The visible story is count%size and the hidden card
     * holds (count+1)%size. Even counts leave card one on top, and odd counts leave card two on
     * top.
     */
    private var count=0
    private val BELOW=0f
    private val ABOVE=1f

    /**
     * Holds three hard-coded entries. Every index is taken modulo size, so an empty list would
     * make the modulo throw ArithmeticException.
     */
    var modelPhotos:List<PhotosHeroModel> = listOf(
            PhotosHeroModel("News","Duane 'Dog' Chapman Breaks Down Talking About Beth Almost 8 Months After Her Death (Exclusive)",
                "https://media.example/sites/default/files/images/2020-02/dogvp.jpg","18 photos"),
            PhotosHeroModel("This is the song that never ends; It goes on and on my friends. Some people started singing it not knowing what it was and now they just keep singing it forever just because...",
                "Anthony Davis Says Lakers Will Make Kobe Bryant Proud (Exclusive)",
                "https://media.example/sites/default/files/images/2020-02/eto_trend_demi_lovato_ashley_graham_podcast_021820.jpg","10 photos"),
            PhotosHeroModel("MUSIC","Monsta X Teases Joohoney's Return to the Group After Mental Health Break (Exclusive)",
                "https://media.example/sites/default/files/images/2020-02/etl_download_monsta_x_021420.jpg","9 photos")
            )
   /**
    * With count at 0, card one shows entry 0 and card two is preloaded with entry 1, so the first
    * crossfade already has its target loaded.
    */
   init{
       val heroContainer= inflate(context,R.layout.photos_rotating_hero_view,this)
       heroBar = heroContainer.findViewById(R.id.photos_hero_progressbar)
       rotatingPhotosHeroCardOne= heroContainer.findViewById(R.id.photos_rotating_card_one)
       rotatingPhotosHeroCardTwo= heroContainer.findViewById(R.id.photos_rotating_card_two)

       rotatingPhotosHeroCardOne.storyHead.text= modelPhotos[count%modelPhotos.size].storyHead
       rotatingPhotosHeroCardOne.category.text=modelPhotos[count%modelPhotos.size].category
       rotatingPhotosHeroCardOne.imageCount.text= modelPhotos[count%modelPhotos.size].imageCount
       rotatingPhotosHeroCardTwo.storyHead.text= modelPhotos[(count+1)%modelPhotos.size].storyHead
       rotatingPhotosHeroCardTwo.category.text=modelPhotos[(count+1)%modelPhotos.size].category
       rotatingPhotosHeroCardTwo.imageCount.text= modelPhotos[(count+1)%modelPhotos.size].imageCount

       heroBar.numberOfSegments = modelPhotos.size
       GlideApp.with(this)
           .load(mediaUrl(modelPhotos[count%modelPhotos.size].heroImage))
           .centerCrop()
           .diskCacheStrategy(DiskCacheStrategy.ALL)
           .into(rotatingPhotosHeroCardOne.image)
       GlideApp.with(this)
           .load(mediaUrl(modelPhotos[(count+1)%modelPhotos.size].heroImage))
           .centerCrop()
           .diskCacheStrategy(DiskCacheStrategy.ALL)
           .into(rotatingPhotosHeroCardTwo.image)
   }
    /**
     * Clears the bar fill before passing the new count, so the next segment starts empty.
     */
    private fun setCount(value:Int){
        heroBar.setPercentage(0f)
        heroBar.setCount(value)
        count=value
    }
    /*-----------PROGRESS BAR ANIMATION-----------*/
    fun initProgressbarAnim() {

        // Animates from 0 to 1. The fraction drives the bar fill, and the end callback advances to
        // the next story.
        progressAnimator = ValueAnimator.ofFloat(0f,1f)
        progressAnimator?.addListener(object : Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {

            }

            // Increments count before starting the crossfade, because the crossfade listeners use
            // count's parity to pick which card to fade and which to refill.
            override fun onAnimationEnd(animation: Animator?) {
                Timber.tag(TAG).d("Animation End")
                setCount(count+1)
                heroImageCrossFadeAnim?.start()
            }

            override fun onAnimationCancel(animation: Animator?) {
                // Listeners are removed first so the nested cancel call cannot re-enter this
                // callback.
                animation?.removeAllListeners()
                animation?.cancel()
                resetViews()
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
        progressAnimator?.addUpdateListener { animation -> heroBar.setPercentage(animation.animatedFraction) }
        progressAnimator?.interpolator = LinearInterpolator()
        progressAnimator?.duration = 5000
    }

    /* -----------------HERO CROSSFADE ANIMATION-----------------*/
    fun initHeroImageCrossfade(){
        // Runs alpha from 1 to 0, so the top card fades out and the card beneath it shows through.
        heroImageCrossFadeAnim = ValueAnimator.ofFloat(1f,0f)
        heroImageCrossFadeAnim?.addListener(object: Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                // For example, with three stories: after the first advance, count is 1 (odd). Card
                // one has faded, drops below, and is refilled with entry 2, while card two (entry
                // 1) is on top. At count 2 (even), card two fades and then gets entry 0.
                if((count%2)!=0) {
                    Timber.tag(TAG).d("AnimationEnd -> heroOneBelow")
                    rotatingPhotosHeroCardOne.elevation = BELOW
                    rotatingPhotosHeroCardTwo.elevation = ABOVE
                    updateHiddenCard(rotatingPhotosHeroCardOne)
                }else{
                    Timber.tag(TAG).d("AnimationEnd -> heroOneAbove")
                    rotatingPhotosHeroCardOne.elevation = ABOVE
                    rotatingPhotosHeroCardTwo.elevation = BELOW
                    updateHiddenCard(rotatingPhotosHeroCardTwo)
                }
                // Closes the loop, so the bar runs again for the story that is now on top.
                progressAnimator?.start()
            }

            override fun onAnimationCancel(animation: Animator?) {
                animation?.removeAllListeners()
                animation?.cancel()
                resetViews()
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
        // Fade out whichever card is currently on top
        heroImageCrossFadeAnim?.addUpdateListener {
                animation ->
            if((count%2)!=0) {
                // Card one is on top when count is odd because the parity was taken after the
                // increment; at count 1 it is card one, which was showing entry 0, that fades.
                rotatingPhotosHeroCardOne.alpha = animation.animatedValue as Float
            }
            else{
                rotatingPhotosHeroCardTwo.alpha = animation.animatedValue as Float
            }
        }
        heroImageCrossFadeAnim?.setInterpolator(LinearInterpolator())
        heroImageCrossFadeAnim?.duration = 750
    }

    /**
     * Restores full opacity on the card that just faded, which is now below, then loads the story
     * after the current one so it is ready for the next fade.
     */
    private fun updateHiddenCard(card: RotatingPhotosHeroCard){
        card.alpha=1f
        GlideApp.with(this)
            .load(mediaUrl(modelPhotos[(count+1)%modelPhotos.size].heroImage))
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(card.image)
        card.category.text=modelPhotos[(count+1)%modelPhotos.size].category
        card.storyHead.text=modelPhotos[(count+1)%modelPhotos.size].storyHead
        card.imageCount.text=modelPhotos[(count+1)%modelPhotos.size].imageCount
    }

    private fun resetViews(){
        // Nulling both animators ends the cycle, because each end callback starts the other only
        // through these fields; the init methods must run again before restarting.
        progressAnimator=null
        heroImageCrossFadeAnim=null
        Timber.tag("RotatingHero").d("resetting the views due to cancel")
        // Puts card one on top to match the even count set just below.
        rotatingPhotosHeroCardOne.elevation = ABOVE
        rotatingPhotosHeroCardTwo.elevation = BELOW

        rotatingPhotosHeroCardOne.alpha=1f
        rotatingPhotosHeroCardTwo.alpha=1f

        // Zeroes the bar and count, so the cards below are refilled with entries 0 and 1, matching
        // the state after init.
        setCount(0)
        rotatingPhotosHeroCardOne.storyHead.text= modelPhotos[count%modelPhotos.size].storyHead
        rotatingPhotosHeroCardOne.category.text=modelPhotos[count%modelPhotos.size].category
        rotatingPhotosHeroCardOne.imageCount.text= modelPhotos[count%modelPhotos.size].imageCount
        rotatingPhotosHeroCardTwo.storyHead.text= modelPhotos[(count+1)%modelPhotos.size].storyHead
        rotatingPhotosHeroCardTwo.category.text=modelPhotos[(count+1)%modelPhotos.size].category
        rotatingPhotosHeroCardTwo.imageCount.text= modelPhotos[(count+1)%modelPhotos.size].imageCount
        GlideApp.with(this)
            .load(mediaUrl(modelPhotos[count%modelPhotos.size].heroImage))
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(rotatingPhotosHeroCardOne.image)
        GlideApp.with(this)
            .load(mediaUrl(modelPhotos[(count+1)%modelPhotos.size].heroImage))
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(rotatingPhotosHeroCardTwo.image)
    }

}
