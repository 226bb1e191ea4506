/*
 * Produces a per-frame geometric wave texture by blending a looping sequence of 64 precomputed
 * animation images through a shader into a 256×256 data texture. The caller supplies the renderer
 * and frame buffer in init, which also creates the data texture. recompileShaders must run before
 * update, because update throws while the shader is unset, and loadAnimationData fills the frames.
 * Each update picks two neighbouring frames from the time, binds them to texture units 0 and 1,
 * and draws a full-screen quad into the data texture, which getDataTexture returns.
 */
package yo.lib.gl.effects.water.real;

import android.content.Context;
import android.opengl.GLES20;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import gl.texture.FrameBuffer;
import gl.texture.Matrix2;
import gl.texture.QuadBuffer;
import gl.texture.Shader;
import gl.texture.TextureCache;
import gl.texture.Texture;

import rs.lib.mp.Platform;
import rs.lib.mp.pixi.Painter;
import rs.lib.mp.texture.GlRenderer;

public final class GeometricWaves {
   public static final GeometricWaves.Companion Companion = new GeometricWaves.Companion();
   private static final int NUM_GEO_TEXTURES = 64;
   private static final int GEO_WAVE_RESOLUTION = 128;
   private GlRenderer renderer;
   private FrameBuffer fbo;
   private QuadBuffer quad = new QuadBuffer();
   private Texture geoWavesData;
   private Shader geoWavesShader;
   /**
    * Slots stay null until loadAnimationData runs; isLoaded checks only slot 0, and update skips
    * binding any null slot.
    */
   private Texture[] geoWavesAnimation = new Texture[NUM_GEO_TEXTURES];
   /**
    * Set once the shader is first acquired, so later recompiles only change the macros on that
    * shader instead of acquiring another one.
    */
   private boolean isInitialized;

   /**
    * Releases the shader and every frame to the cache, but deletes the data texture directly
    * because init built it with new rather than from the cache. Throws if recompileShaders or init
    * has not run.
    */
   public final void dispose() {
      Shader shader = this.geoWavesShader;
      if (shader == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesShader");
      }

      TextureCache.companion.releaseShader(shader);
      for(int i = 0; i < NUM_GEO_TEXTURES; ++i) {
         TextureCache.companion.releaseTexture(this.geoWavesAnimation[i]);
      }

      Texture data = this.geoWavesData;
      if (data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesData");
      }

      data.delete();
   }

   public final Texture getDataTexture() {
      Texture data = this.geoWavesData;
      if (data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesData");
      }

      return data;
   }

   public final void init(GlRenderer renderer, FrameBuffer fbo) {
      Intrinsics.checkNotNullParameter(renderer, "renderer");
      Intrinsics.checkNotNullParameter(fbo, "fbo");
      this.renderer = renderer;
      this.fbo = fbo;
      this.geoWavesData = new Texture(Platform.companion.getContext(), 256, 256, 4, 2, 0);
   }

   public final boolean isLoaded() {
      return this.geoWavesAnimation[0] != null;
   }

   public final void loadAnimationData(String path) {
      Intrinsics.checkNotNullParameter(path, "path");
      for(int i = 0; i < NUM_GEO_TEXTURES; ++i) {
         // Frames are loaded as anim0.png through anim63.png under path, so the folder must hold
         // all 64; array order is playback order.
         this.geoWavesAnimation[i] = TextureCache.companion.acquireTexture(Platform.companion.getContext(), path + "/anim" + i + ".png", 2);
      }

   }

   public final void recompileShaders(Set<String> macros) {
      Intrinsics.checkNotNullParameter(macros, "macros");
      if (this.isInitialized) {
         Shader shader = this.geoWavesShader;
         if (shader == null) {
            Intrinsics.throwUninitializedPropertyAccessException("geoWavesShader");
         }

         shader.setMacros(macros);
      } else {
         TextureCache.TextureCacheCompanion cache = TextureCache.companion;
         Context context = Platform.companion.getContext();
         GlRenderer renderer = this.renderer;
         if (renderer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("renderer");
         }

         this.geoWavesShader = cache.acquireShader(context, renderer, "water/shaders/geo_waves.glsl", macros);
         this.isInitialized = true;
      }
   }

   public final void update(float[] params3, float time, Matrix2 windOffset) {
      Intrinsics.checkNotNullParameter(params3, "params3");
      Intrinsics.checkNotNullParameter(windOffset, "windOffset");
      // Time advances 128 frames per unit. For example, time 0.7 gives frame 89.6, index 89 % 64 =
      // 25, next frame 26 and frameTime 0.6, the blend weight sent to the shader. The sequence
      // loops, so index 63 pairs with 0. The indices stay in 0..63 only for non-negative time,
      // since Java's % keeps the sign of a negative frame.
      float frame = time * 128.0F;
      int index = (int)Math.floor(frame) % NUM_GEO_TEXTURES;
      int nextIndex = (index + 1) % NUM_GEO_TEXTURES;
      float frameTime = frame - (float)Math.floor(frame);
      Shader shader = this.geoWavesShader;
      if (shader == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesShader");
      }

      shader.use();
      shader = this.geoWavesShader;
      if (shader == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesShader");
      }

      shader.setUniformFloat("geo_frame_time", frameTime);
      shader = this.geoWavesShader;
      if (shader == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesShader");
      }

      shader.setUniformFloats("params3", params3, 1);
      shader = this.geoWavesShader;
      if (shader == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesShader");
      }

      shader.setUniformFloats("offset", windOffset.toArray(), 1);
      Texture texture = this.geoWavesAnimation[index];
      if (texture != null) {
         texture.bindToUnit(0);
      }

      texture = this.geoWavesAnimation[nextIndex];
      if (texture != null) {
         texture.bindToUnit(1);
      }

      FrameBuffer frameBuffer = this.fbo;
      if (frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      texture = this.geoWavesData;
      if (texture == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesData");
      }

      int width = texture.getWidth();
      texture = this.geoWavesData;
      if (texture == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesData");
      }

      // The frame buffer is resized to the data texture before that texture is attached, so the
      // quad covers the whole 256×256 target.
      frameBuffer.resize(width, texture.getHeight());
      frameBuffer = this.fbo;
      if (frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      frameBuffer.bind(false);
      frameBuffer = this.fbo;
      if (frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      texture = this.geoWavesData;
      if (texture == null) {
         Intrinsics.throwUninitializedPropertyAccessException("geoWavesData");
      }

      frameBuffer.attachTexture(0, texture, true);
      // Blending and scissoring are switched off so the quad overwrites every texel instead of
      // mixing with the previous contents.
      GLES20.glDisable(GLES20.GL_BLEND);
      GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
      // The target spans clip space -1..1 to fill the output, while the source maps the full 0..1
      // texture range.
      Painter target = new Painter(-1.0F, -1.0F, 2.0F, 2.0F);
      Painter source = new Painter(0.0F, 0.0F, 1.0F, 1.0F);
      this.quad.drawQuad(target, source);
      frameBuffer = this.fbo;
      if (frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      frameBuffer.unbind();
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
