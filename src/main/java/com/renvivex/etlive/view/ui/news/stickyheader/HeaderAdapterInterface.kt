/*
 * Lets a list adapter supply the header title for a position.
 */
package com.renvivex.etlive.view.ui.news.stickyheader

interface HeaderAdapterInterface {
    fun getHeaderForPos(pos: Int): String
}
