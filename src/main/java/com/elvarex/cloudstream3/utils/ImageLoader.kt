package com.elvarex.cloudstream3.utils

import android.widget.ImageView
import coil3.load
import coil3.request.ImageRequest

/** Loads images into views through coil (its okhttp network fetcher loads the URLs). */
object ImageLoader {
    /** Loads [url] into the view; null or blank clears it. [builder] adds to the request (listeners…). */
    fun ImageView.loadImage(url: String?, builder: ImageRequest.Builder.() -> Unit = {}) {
        load(url?.takeIf { it.isNotBlank() }, builder = builder)
    }

    @JvmName("loadImageInto")
    fun loadImage(view: ImageView, url: String?, builder: ImageRequest.Builder.() -> Unit = {}) =
        view.loadImage(url, builder)
}
