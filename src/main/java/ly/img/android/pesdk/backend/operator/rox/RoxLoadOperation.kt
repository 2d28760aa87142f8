/*
 * Loads the editor's source into a tiled GL texture and draws each render request from it,
 * returning a matching texture from sourceTextureAsRequestedOrNull instead when there is one.
 * glSetup creates the tile texture and the shared preview bitmap, then reloadSource points the
 * texture at the current source. doOperation draws the requested region, marks the render
 * incomplete while tiles are missing, and notifies the load state once per source. The flags
 * imageLoaded, sourceFound and firstLoad carry state from one doOperation call to the next.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.net.Uri
import app.geometry.MultiRect
import javax.microedition.khronos.opengles.GL10
import kotlin.math.min
import kotlin.math.roundToInt
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.canvas.GlRenderThread
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import render.request.RenderRequest
import resources.R
import texture.BitmapResult
import texture.ImageResult
import textures.TileTexture

open class RoxLoadOperation : RoxGlOperation() {
    private val loadState by lazy {
        stateHandler.obtainSettings(LoadState::class.java)
    }
    private val saveState by lazy {
        stateHandler.obtainSettings(EditorSaveState::class.java)
    }
    private val loadSettings by lazy {
        stateHandler.obtainSettings(LoadSettings::class.java)
    }

    private val memoryFactor = 1f
    private val previewShape: GlRect by SetupInit {
        GlRect()
    }

    /**
     * Assigned once in glSetup; reloadSource checks isInitialized, so a call before setup does
     * nothing.
     */
    private lateinit var sourceTileTexture: TileTexture

    private var sourceUri: Uri? = null
    private var released = false
    private var imageLoaded = false
    private var sourceFound = false
    private var firstLoad = true

    override fun getEstimatedMemoryConsumptionFactor(): Float {
        return memoryFactor
    }

    override fun doOperation(requested: RenderRequest): ImageResult {
        // A non-null result ends the call early, and sourceFound records this so the next call
        // that falls through recomputes imageLoaded.
        val result = sourceTextureAsRequestedOrNull(requested)
        if (result != null) {
            sourceFound = true
            if (requested.isFinal) {
                // Keep a square preview of the final render.
                previewTexture?.let {
                    val tmpRect = MultiRect.obtain(0, 0, requested.width, requested.height)
                    val size = min(tmpRect.width, tmpRect.height)
                    tmpRect.setSizeAt(size, size, null)
                    it.drawTo(
                        result, tmpRect,
                        requested.width, requested.height
                    )
                    tmpRect.recycle()
                }
            }

            return result
        } else if (!requested.isFinal) {
            if (!imageLoaded) {
                flagAsIncomplete()
            }
        }

        // imageLoaded holds only when the tiles are ready and the source is an image, so a video
        // source never sets it here.
        if (sourceFound) {
            sourceFound = false
            imageLoaded = sourceTileTexture.isReady()
                    && loadState.sourceType == LoadState.SourceType.IMAGE
        }

        if (requested.isFinal) {
            if (released) {
                released = false
            }
        } else if (!sourceTileTexture.isReady()) {
            reloadSource()
        }

        val resImageResult = BitmapResult(requested.width, requested.height)
        resImageResult.setFilter(GL10.GL_LINEAR)
        // A false draw means tiles are still missing, so the request is marked incomplete. On the
        // first successful draw of a loaded image, notifySourcePreloaded fires once, until
        // reloadSource resets firstLoad.
        if (!sourceTileTexture.draw(requested.region, resImageResult, !requested.isFinal, requested.transformation)) {
            flagAsIncomplete()
        } else if (firstLoad && imageLoaded) {
            firstLoad = false
            loadState.notifySourcePreloaded()
        }

        // The final render, and each render of a loaded image, refreshes the shared preview (the
        // filter tool's thumbnails): a centered square of the requested region, e.g. a 400x300
        // region becomes 300x300.
        if (requested.isFinal || imageLoaded) {
            previewTexture?.let {
                val tmpRegion = MultiRect.obtainCopy(requested.region)
                val size = min(tmpRegion.width, tmpRegion.height)
                tmpRegion.setSizeAt(size, size, null)
                sourceTileTexture.draw(tmpRegion, it, false)
                tmpRegion.recycle()
            }
        }

        // While caching is off the operation stays dirty, so it renders again; only the image
        // branch of reloadSource turns caching on.
        if (!getCanCache()) {
            flagAsDirty()
        }

        return resImageResult
    }

    open fun reloadSource() {
        // Acts only after glSetup and only when the source URI changed. sourceUri is stored in
        // every branch, so a broken or video source is not retried until the URI changes.
        if (this::sourceTileTexture.isInitialized) {
            val newSourceUri = loadSettings.source
            if (sourceUri != newSourceUri) {
                when (loadState.sourceType) {
                    LoadState.SourceType.BROKEN -> {
                        sourceTileTexture.setSource(ImageSource.create(R.drawable.imgly_broken_or_missing_file), false)
                    }

                    LoadState.SourceType.VIDEO -> {
                        imageLoaded = false
                    }

                    else -> {
                        // Any type other than BROKEN or VIDEO needs a non-null source, or the !!
                        // below throws.
                        imageLoaded = true
                        sourceTileTexture.setSource(
                            ImageSource.create(loadSettings.source!!),
                            saveState.isExporting()
                        )
                        setCanCache(true)
                    }
                }

                firstLoad = true
                sourceUri = newSourceUri
            }
        }
    }

    override fun glSetup(): Boolean {
        if (!this::sourceTileTexture.isInitialized) {
            sourceTileTexture = TileTexture()
            // Tile changes mark the operation dirty, except during export.
            sourceTileTexture.setChangeAction {
                if (!saveState.isExporting()) {
                    flagAsDirty()
                }
            }

            // A square of 72 density-scaled pixels per side, e.g. 144x144 at density 2, created on
            // the first setup only.
            previewTexture = BitmapResult((uiDensity * 72f).roundToInt(), (72f * uiDensity).roundToInt()).also {
                it.setFilter(GL10.GL_LINEAR)
            }
        }

        // Setup reports failure while no source is set.
        return if (loadState.hasSource()) {
            reloadSource()
            true
        } else false
    }

    override fun onRelease() {
        super.onRelease()
        // Cleared again by the next final render in doOperation.
        released = true
    }

    companion object {
        /**
         * A companion property, so one preview is shared by every instance; doOperation draws into
         * it and into results from it.
         */
        var previewTexture: BitmapResult? by GlRenderThread.Holder<BitmapResult?> { null }
    }

}
