/*
 * Declares an empty Glide AppGlideModule subclass that adds no options beyond Glide's defaults.
 */
package com.renvivex.etlive.app

import com.bumptech.glide.module.AppGlideModule

class MyAppGlideModule : AppGlideModule()
