package pl.norlatra.photog.ui

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.TextureView

/**
 * The camera preview surface. [setOnReady] runs its block once the surface texture is available;
 * [setAspectRatio] makes the view measure itself to the preview's ratio, fitted inside the space
 * its parent gives.
 */
class ViewfinderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : TextureView(context, attrs), TextureView.SurfaceTextureListener {

    private var onReady: (() -> Unit)? = null
    private var ratioWidth = 0
    private var ratioHeight = 0

    init {
        surfaceTextureListener = this
    }

    /** Runs [block] at once when the surface is already available, else once it becomes so. */
    fun setOnReady(block: () -> Unit) {
        if (isAvailable) block() else onReady = block
    }

    fun setAspectRatio(width: Int, height: Int) {
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (ratioWidth <= 0 || ratioHeight <= 0 || width == 0 || height == 0) return
        // Full width when the ratio's height fits, e.g. 1080x1920 for 9:16 on a 1080x2400 space;
        // otherwise full height.
        if (width.toLong() * ratioHeight <= height.toLong() * ratioWidth) {
            setMeasuredDimension(width, (width.toLong() * ratioHeight / ratioWidth).toInt())
        } else {
            setMeasuredDimension((height.toLong() * ratioWidth / ratioHeight).toInt(), height)
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        val block = onReady
        onReady = null
        block?.invoke()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
