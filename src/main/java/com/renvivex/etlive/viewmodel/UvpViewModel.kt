/*
 * Declares a ViewModel subclass that holds no state and defines no methods.
 */
package com.renvivex.etlive.viewmodel

import androidx.lifecycle.ViewModel

class UvpViewModel : ViewModel() {

}
