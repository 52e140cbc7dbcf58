/*
 * Builds the photos screen by inflating its layout, getting a PhotosViewModel scoped to this
 * fragment, and setting up a vertical RecyclerView backed by PhotosMenuAdapter.
 */
package com.renvivex.etlive.view.ui.photos

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvivex.etlive.R

class PhotosFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // ViewModelProvider(this) returns the same instance for this fragment across configuration
        // changes.
        val photosViewModel =
            ViewModelProvider(this).get(PhotosViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_photos, container, false)
        root.findViewById<RecyclerView>(R.id.photos_main_rv).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = PhotosMenuAdapter()
            // Bottom padding equals the bottom navigation height, so the list's content is offset
            // above that bar.
            setPadding(
                0,
                0,
                0,
                resources.getDimensionPixelOffset(R.dimen.bottom_navigation_height)
            )
        }
        return root
    }
}
