/*
 * Builds the navigation from the news list to article detail. The companion factory wraps an
 * article id in a private NavDirections value, which supplies the action id and a new Bundle
 * holding the id under articleId.
 */
package com.renvivex.etlive.view.ui.news.menu

import android.os.Bundle
import androidx.navigation.NavDirections
import com.renvivex.etlive.R

class NewsFragmentDirections private constructor() {
  private data class ActionNavigationNewsToNewsDetailFragment(
    val articleId: String
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_navigation_news_to_newsDetailFragment

    public override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("articleId", this.articleId)
      return result
    }
  }

  public companion object {
    public fun actionNavigationNewsToNewsDetailFragment(articleId: String): NavDirections = ActionNavigationNewsToNewsDetailFragment(articleId)
  }
}
