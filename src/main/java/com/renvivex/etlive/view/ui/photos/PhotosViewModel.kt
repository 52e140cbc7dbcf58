/*
 * Holds one LiveData string set to a fixed placeholder value, exposed read-only through text.
 */
package com.renvivex.etlive.view.ui.photos

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class PhotosViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This will be the photos Fragment"
    }
    val text: LiveData<String> = _text
}
