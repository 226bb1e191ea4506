/*
 * Loads a photo landscape's textures as one task group. When the landscape id is an http address,
 * a lazily built download group for the mask, photo and any declared depth, parallax and water
 * files is added first. Texture load tasks follow for the photo and for each of depth, parallax
 * and water mask that the manifest declares, all added under the "successive" tag. On finish,
 * cancellation or error disposes every texture. Otherwise the photo's sample size sets `scale`,
 * the 8-bit mask bitmap is kept, and the water mask bounds are computed when the water info has no
 * rect yet.
 */
package yo.lib.gl.stage.landscape.photo

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.opengl.GLES20.GL_LUMINANCE
import android.os.Build
import rs.lib.mp.Logger
import rs.lib.mp.Platform
import rs.lib.mp.pixi.Painter
import rs.lib.mp.texture.bitmap.RsBitmap
import rs.lib.mp.texture.bitmap.RsBitmapImpl
import rs.lib.mp.texture.BitmapTexture
import rs.lib.mp.texture.TextureLoadTask
import rs.lib.mp.task.LazyTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskFactory
import rs.lib.mp.task.TaskGroup

class PhotoLoadTask(
  private val landscapeView: PhotoLandscapeView,
) : TaskGroup() {
  /**
   * Kept so doFinish can take the 8-bit mask bitmap from it, or cancel it if it is still running.
   */
  private var photoTextureLoadTask: PhotoTextureLoadTask? = null
  /**
   * Kept apart so doFinish can check this task's own error and drop only the parallax texture.
   */
  private var parallaxTextureLoadTask: TextureLoadTask? = null
  var texture: BitmapTexture? = null
    private set
  var parallaxTexture: BitmapTexture? = null
    private set
  var depthTexture: BitmapTexture? = null
    private set
  var waterMaskTexture: BitmapTexture? = null
    private set
  var maskBitmap8: Bitmap? = null
    private set
  /**
   * Set in doFinish to the inverse of the photo texture's sample size; for example, a sample size
   * of 2 gives 0.5.
   */
  @JvmField
  var scale = 1f

  init {
    checkNotNull(landscapeView.landscape) { "view.landscape is null unexpectedly" }
    name = "PhotoLoadTask(), landscape.id=" + landscapeView.info.landscapeInfo.id
  }

  override fun doStart() {
    checkNotNull(landscapeView.landscape) {
      "myLandscapeView.landscape is null" +
        ", v.isDisposed=" + landscapeView.isDisposed +
        ", v.isAttached=" + landscapeView.isAttached +
        ", v.name=" + landscapeView.name
    }
    var myLandscapeInfo = landscapeView.info.landscapeInfo
    // Content URIs need no local path, but any other landscape must have one, or the task throws
    // with the landscape info and the log.
    if (!myLandscapeInfo.isContentUri && myLandscapeInfo.localPath == null) {
      throw RuntimeException(
        """
    myLandscapeInfo.localPath missing, url=${myLandscapeInfo.id}, myLandscapeInfo...
    ${myLandscapeInfo}, log...
    ${Logger.log}
    """.trimIndent(),
      )
    }
    val url = myLandscapeInfo.id
    val landscapeInfo = landscapeView.info
    val manifest = landscapeInfo.manifest
    val depthInfo = manifest.depthInfo
    val parallaxInfo = manifest.parallaxInfo
    val waterManifest = manifest.water
    // Only remote ids add downloads; local and content-URI landscapes go straight to the texture
    // tasks.
    if (url.startsWith("http") || url.startsWith("https")) {
      val filesDownloadTask = LazyTask(
        Platform.getCurrentThreadController(),
        object : TaskFactory {

          override fun build(): Task {
            val result = TaskGroup()

            if (isFinished) {
              // do not build new successive tasks if canceled in between
              return result
            }

            result.add(landscapeView.createFileDownloadTask("mask.png"))
            result.add(landscapeView.createFileDownloadTask("photo.jpg"))
            depthInfo?.let {
              result.add(landscapeView.createFileDownloadTask("depth_map.jpg"))
            }
            parallaxInfo?.let {
              result.add(landscapeView.createFileDownloadTask("parallax_map.jpg"), true)
            }
            waterManifest?.let {
              result.add(landscapeView.createFileDownloadTask("water_mask.png"), true)
            }

            return result
          }
        }
      )
      filesDownloadTask.name = "PhotoLoadTask.filesDownloadTask"

      // Added before every texture task, with the same "successive" tag.
      add(filesDownloadTask, false, "successive")
    }
    val stage = landscapeView.yostage
    val landscapeName = myLandscapeInfo.manifest.name
    val texture = BitmapTexture(stage.renderer.getTextureManager())
    texture.name = "photo, landscape.name=$landscapeName"
    // The builder is also stored on the texture, and the first pixel row's alpha is cleaned during
    // the load.
    val builder = PhotoTextureLoadTask.Builder(texture, landscapeInfo)
    builder.cleanAlphaForFirstPixelRow = true
    texture.loadTaskBuilder = builder
    val task = builder.create() as PhotoTextureLoadTask
    // Asks the load to produce the 8-bit mask bitmap that doFinish takes over.
    task.createMaskBitmap8 = true
    photoTextureLoadTask = task
    add(task, false, "successive")
    this.texture = texture

    depthInfo?.let {
      // The id prefixes the file name, so an id "abc" gives "abc_depth_map.jpg"; with no id the
      // plain name is used.
      val fileName = if (landscapeInfo.id != null) "${landscapeInfo.id}_depth_map.jpg" else "depth_map.jpg"
      val depthTexture = BitmapTexture(stage.renderer.getTextureManager())
      depthTexture.pixelFormat = GL_LUMINANCE
      depthTexture.name = "depth, landscape.name=$landscapeName"
      val builder = LandscapeGrayscaleTextureLoadTask.Builder(depthTexture, myLandscapeInfo, fileName)
      val task = builder.create()
      add(task, false, "successive")
      depthTexture.loadTaskBuilder = builder
      this.depthTexture = depthTexture
    }

    parallaxInfo?.let {
      val fileName = if (landscapeInfo.id != null) "${landscapeInfo.id}_parallax_map.jpg" else "parallax_map.jpg"
      val texture = BitmapTexture(stage.renderer.getTextureManager())
      texture.pixelFormat = GL_LUMINANCE
      texture.name = "parallax, landscape.name=$landscapeName"
      val builder = LandscapeGrayscaleTextureLoadTask.Builder(texture, myLandscapeInfo, fileName)
      val task = builder.create()
      parallaxTextureLoadTask = task
      add(task, true, "successive")
      texture.loadTaskBuilder = builder
      parallaxTexture = texture

    }
    waterManifest?.let {
      val fileName = if (landscapeInfo.id != null) "${landscapeInfo.id}_water_mask.png" else "water_mask.png"
      val texture = BitmapTexture(stage.renderer.getTextureManager())
      texture.pixelFormat = GL_LUMINANCE
      texture.name = "water mask, landscape.name=$landscapeName"
      val builder = LandscapeGrayscaleTextureLoadTask.Builder(texture, myLandscapeInfo, fileName)
      // Unlike the depth and parallax builders, this one sets its start sample size to 1.
      builder.startSampleSize = 1
      add(builder.create(), true, "successive")
      texture.loadTaskBuilder = builder
      waterMaskTexture = texture
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  override fun doFinish(e: TaskEvent) {
    // Read before super.doFinish, so doFinish requires doStart to have set the photo task.
    val photoLoadTask = checkNotNull(photoTextureLoadTask)
    super.doFinish(e)
    // On cancellation or any group error, every texture is disposed and its property cleared.
    if (isCancelled || error != null) {
      texture?.let {
        it.dispose()
        texture = null
      }

      depthTexture?.let {
        it.dispose()
        depthTexture = null
      }

      parallaxTexture?.let {
        it.dispose()
        parallaxTexture = null
      }

      waterMaskTexture?.dispose()
      waterMaskTexture = null

      // A photo task that is still running is cancelled, and the mask bitmap is left untouched.
      if (photoLoadTask.isRunning) {
        photoLoadTask.cancel()
        return
      }

      // Once the photo task has stopped, its mask bitmap is recycled and the task reference
      // dropped.
      photoLoadTask.maskBitmap8?.recycle()
      photoTextureLoadTask = null
      return
    }

    // A parallax load error drops only the parallax texture, and the rest of the result is kept.
    if (parallaxTextureLoadTask?.error != null) {
      parallaxTexture?.dispose()
      parallaxTexture = null
    }
    checkNotNull(texture)
    scale = 1f / texture!!.sampleSize
    maskBitmap8 = photoLoadTask.maskBitmap8

    // waterMask
    waterMaskTexture?.let {
      val bitmap = it.bitmap
      if (bitmap != null) {
        val water = checkNotNull(landscapeView.info.water)
        val manifest = water.manifest
        val rect = water.maskRect
        // The bounds are scanned only once; after that the stored water rect is copied into the
        // manifest.
        if (rect == null) {
          manifest.maskAabb = getMaskAABB(bitmap)
          water.maskRect = Painter(
            manifest.maskAabb.getX(),
            manifest.maskAabb.getY(),
            manifest.maskAabb.getWidth(),
            manifest.maskAabb.getHeight()
          )
        }
        else {
          manifest.maskAabb = rect
        }
      }
    }
  }

  /**
   * Returns the bounding box of the non-zero pixels of the mask,
   * in coordinates normalized to the mask size.
   */
  fun getMaskAABB(mask: RsBitmap): Painter {
    // Pixels are read as one byte each, row by row, at index y * width + x.
    val bb = checkNotNull((mask as RsBitmapImpl).getPixelBuffer())
    val array = bb.array()
    // Each side is scanned from its own edge and stops at the first row or column holding a
    // non-zero byte; that index is divided by size minus 1, so the last row maps to 1.
    var top = 0f
    var topFound = false
    for (y in 0 until mask.height) {
      if (topFound) break
      for (x in 0 until mask.width) if (array[y * mask.width + x] != 0.toByte()) {
        top = y.toFloat() / (mask.height - 1)
        topFound = true
        break
      }
    }
    // When no byte is non-zero, the defaults 0 and 1 give the full box (0, 0, 1, 1).
    var bottom = 1f
    var bottomFound = false
    for (y in mask.height - 1 downTo 0) {
      if (bottomFound) break
      for (x in 0 until mask.width) if (array[y * mask.width + x] != 0.toByte()) {
        bottom = y.toFloat() / (mask.height - 1)
        bottomFound = true
        break
      }
    }
    var left = 0f
    var leftFound = false
    for (x in 0 until mask.width) {
      if (leftFound) break
      for (y in 0 until mask.height) if (array[y * mask.width + x] != 0.toByte()) {
        left = x.toFloat() / (mask.width - 1)
        leftFound = true
        break
      }
    }
    var right = 1f
    var rightFound = false
    for (x in mask.width - 1 downTo 0) {
      if (rightFound) break
      for (y in 0 until mask.height) if (array[y * mask.width + x] != 0.toByte()) {
        right = x.toFloat() / (mask.width - 1)
        rightFound = true
        break
      }
    }
    // Built from x, y, width and height. For example, a 5x5 mask with non-zero bytes only in rows
    // 1 to 3 and columns 2 to 4 gives top 0.25, bottom 0.75, left 0.5 and right 1, so the result
    // is (0.5, 0.25, 0.5, 0.5).
    return Painter(left, top, right - left, bottom - top)
  }
}
