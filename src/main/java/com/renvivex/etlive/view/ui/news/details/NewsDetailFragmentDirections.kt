/*
 * Builds the navigation action that reopens the news detail screen for another article. The
 * companion factory wraps the id in a private NavDirections whose argument bundle carries it under
 * the "articleId" key.
 */
package com.renvivex.etlive.view.ui.news.details

import android.os.Bundle
import androidx.navigation.NavDirections
import com.renvivex.etlive.R

class NewsDetailFragmentDirections private constructor() {
  companion object {
    fun actionNewsDetailFragmentSelf(articleId: String): NavDirections = ActionNewsDetailFragmentSelf(articleId)
  }

  private data class ActionNewsDetailFragmentSelf(
    val articleId: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_newsDetailFragment_self

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("articleId", articleId)
      return result
    }
  }
}
