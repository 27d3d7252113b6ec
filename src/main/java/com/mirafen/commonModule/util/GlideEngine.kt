/*
 * Adapts Glide to PictureSelector's ImageEngine through one shared instance from
 * createGlideEngine. Full images load straight into the view; the callback variant shows loading
 * before the request and hides it when Glide reports failure or success. Folder and grid
 * thumbnails are decoded at a fixed square size and center-cropped.
 */
package com.mirafen.commonModule.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

/**
 * PictureSelector 的 Glide 图片加载引擎
 */
class GlideEngine private constructor() : ImageEngine {

    companion object {
        /**
         * by lazy creates the engine on first request, synchronised by default, so concurrent
         * callers get the same object.
         */
        private val instance by lazy { GlideEngine() }

        fun createGlideEngine(): GlideEngine = instance
    }

    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    override fun loadImage(
        context: Context,
        url: String,
        imageView: ImageView,
        longImageView: SubsamplingScaleImageView?,
        callback: OnImageCompleteCallback?
    ) {
        // Shown before the request is built so that either listener callback can hide it
        // afterwards.
        callback?.onShowLoading()
        Glide.with(context).load(url).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                callback?.onHideLoading()
                // Returning false tells Glide the event is not consumed, so it still sets the
                // error or placeholder drawable.
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                callback?.onHideLoading()
                // Again false, so Glide still places the loaded drawable into imageView.
                return false
            }
        }).into(imageView)
    }

    override fun loadFolderImage(context: Context, url: String, imageView: ImageView) {
        // asBitmap decodes a still bitmap, so an animated image shows its first frame; the size is
        // 180 by 180 pixels.
        Glide.with(context).asBitmap().load(url).override(180, 180).centerCrop().into(imageView)
    }

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        // Grid cells decode at 200 by 200 pixels and centerCrop fills that box, cutting off the
        // longer side.
        Glide.with(context).load(url).override(200, 200).centerCrop().into(imageView)
    }
}
