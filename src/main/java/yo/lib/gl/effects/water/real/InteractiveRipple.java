/*
 * Runs a touch-driven ripple simulation on the GPU and turns its state into a normal texture for
 * the water surface. init acquires the shaders with the given mode macro and creates two size×size
 * state textures plus a normal texture. onTouch projects screen touches onto the water plane and
 * stores them in texture coordinates. Each update advances the state from one texture into the
 * other, using the stored touch, rain intensity, time and damping, then renders normals from the
 * fresh state into the third texture, which getNormalTexture returns.
 */
package yo.lib.gl.effects.water.real;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import gl.texture.FrameBuffer;
import gl.texture.MathUtils;
import gl.texture.Matrix2;
import gl.texture.QuadBuffer;
import gl.texture.Shader;
import gl.texture.Texture;
import gl.texture.TextureCache;
import gl.texture.Vector2;
import gl.texture.Vector3;

import rs.lib.mp.Platform;
import rs.lib.mp.pixi.Painter;
import rs.lib.mp.display.TouchEvent;
import rs.lib.mp.display.TouchPoint;
import rs.lib.mp.texture.GlRenderer;

public final class InteractiveRipple {
   /**
    * Scales real seconds into simulation time; update caps the product at 1 per call.
    */
   private static final float INTERACTIVE_TIME_SPEED = 80.0F;
   private static final float HORIZONTAL_STRETCH = 0.5F;
   public static final InteractiveRipple.Companion Companion = new InteractiveRipple.Companion();
   private GlRenderer renderer;
   private FrameBuffer fbo;
   private QuadBuffer quad = new QuadBuffer();
   private Shader[] interactiveShaders;
   private Texture[] interactiveData;
   /**
    * Counts the updates done so far. Its parity picks which state texture is read and which is
    * written, and zero marks the first step.
    */
   private int step;
   private int size = 256;
   /**
    * Holds the current and previous touch points. A Matrix2 filled with -1 is the no-touch value;
    * it is set when the touch ends and sent whenever no new touch has arrived.
    */
   private Matrix2 touch = new Matrix2(-1.0F);
   /**
    * Set by down and move events and cleared at the end of update, so each stored touch is fed to
    * the simulation in one update only.
    */
   private boolean newTouchAvailable;
   private float damping = 0.98F;
   private float rainIntensity = -100.0F;
   private float scale = 1.0F;
   private float speed = 1.0F;
   private Vector2 offset = new Vector2(0.0F);
   /**
    * When true, touch coordinates are clamped to 0..1 and init gives the textures an extra flag;
    * otherwise coordinates are reduced with positiveMod by 1.
    */
   private boolean clampedCoords;

   /**
    * Casts a ray from an eye at (0, params[0], -3) through the touch point and intersects it with
    * the water plane. The point's 0..1 coordinates are mapped to -1..1, x is stretched by half of
    * resolution[2], and y is flipped. The ray gets z = params2[0], is rotated in XY by the layer's
    * rotation, and is normalized. The hit is the eye's planar part minus the ray's planar part
    * scaled by eye.z / ray.z. That result is scaled by -scale, then x is shifted by 1 - offset.x
    * and y by offset.y.
    */
   private final Vector2 convertTouchToTexCoords(WaterLayer layer, TouchPoint point) {
      Vector2 touchPos = new Vector2(point.x * 2.0F - 1.0F, point.y * 2.0F - 1.0F);
      touchPos.setX(touchPos.getX() * (layer.getResolution()[2] * 0.5F));
      Vector3 ray = new Vector3(touchPos.getX(), -touchPos.getY(), layer.getParams2()[0]);
      ray.setXY(ray.getXY().transform(layer.getRot()));
      Vector3 eye = new Vector3(0.0F, layer.getParams()[0], -3.0F);
      ray.normalize();
      Vector2 coords = eye.getPlanar().subtract(ray.getPlanar().scaled(eye.getZ() / ray.getZ())).scaled(-this.scale);
      coords.setX(coords.getX() - (this.offset.getX() - 1.0F));
      coords.setY(coords.getY() + this.offset.getY());
      if (this.clampedCoords) {
         coords.setX(MathUtils.companion.clamp(coords.getX(), 0.0F, 1.0F));
         coords.setY(MathUtils.companion.clamp(coords.getY(), 0.0F, 1.0F));
      } else {
         coords.setX(MathUtils.companion.positiveMod(coords.getX(), 1.0F));
         coords.setY(MathUtils.companion.positiveMod(coords.getY(), 1.0F));
      }

      return coords;
   }

   /**
    * Releases all three shaders to the cache and deletes the three textures, which init created
    * directly. Throws if init has not run.
    */
   public final void dispose() {
      TextureCache.TextureCacheCompanion cache = TextureCache.companion;
      Shader[] shaders = this.interactiveShaders;
      if (shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      cache.releaseShader(shaders[0]);
      shaders = this.interactiveShaders;
      if (shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      cache.releaseShader(shaders[1]);
      shaders = this.interactiveShaders;
      if (shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      cache.releaseShader(shaders[2]);
      Texture[] data = this.interactiveData;
      if (data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveData");
      }

      data[0].delete();
      data = this.interactiveData;
      if (data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveData");
      }

      data[1].delete();
      data = this.interactiveData;
      if (data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveData");
      }

      data[2].delete();
   }

   public final float getDamping() {
      return this.damping;
   }

   public final Texture getNormalTexture() {
      Texture[] data = this.interactiveData;
      if (data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveData");
      }

      return data[2];
   }

   public final Vector2 getOffset() {
      return this.offset;
   }

   public final float getRainIntensity() {
      return this.rainIntensity;
   }

   public final float getScale() {
      return this.scale;
   }

   public final float getSpeed() {
      return this.speed;
   }

   /**
    * size sets both the side of every texture and the frame buffer size used by update; mode
    * becomes the only macro for all three shaders.
    */
   public final void init(GlRenderer renderer, FrameBuffer fbo, int size, boolean clampedCoords, String mode) {
      Intrinsics.checkNotNullParameter(renderer, "renderer");
      Intrinsics.checkNotNullParameter(fbo, "fbo");
      Intrinsics.checkNotNullParameter(mode, "mode");
      this.renderer = renderer;
      this.fbo = fbo;
      this.size = size;
      this.clampedCoords = clampedCoords;
      Set<String> macros = SetsKt.setOf(mode);
      Shader[] shaders = new Shader[3];
      TextureCache.TextureCacheCompanion cache = TextureCache.companion;
      Platform.PlatformCompanion platform = Platform.companion;
      shaders[0] = cache.acquireShader(platform.getContext(), renderer, "water/shaders/interactive_spring.glsl", macros);
      shaders[1] = cache.acquireShader(platform.getContext(), renderer, "water/shaders/interactive_liquid.glsl", macros);
      shaders[2] = cache.acquireShader(platform.getContext(), renderer, "water/shaders/interactive_normals.glsl", macros);
      this.interactiveShaders = shaders;
      int flags = 0;
      if (clampedCoords) {
         flags = 16;
      }

      Texture[] textures = new Texture[3];
      // The two state textures are built with identical arguments so they can swap roles. The
      // normal texture uses different arguments and is the one update mipmaps.
      textures[0] = new Texture(platform.getContext(), size, size, 2, flags | 1, 1);
      textures[1] = new Texture(platform.getContext(), size, size, 2, flags | 1, 1);
      textures[2] = new Texture(platform.getContext(), size, size, 4, flags | 44, 0);
      this.interactiveData = textures;
   }

   /**
    * A down event sets previous and current to the same point, so the first segment has zero
    * length. A move shifts current into previous before storing the new point, and any other event
    * resets to the no-touch value. If several moves arrive between updates, only the last two
    * points are kept.
    */
   public final void onTouch(WaterLayer water, TouchEvent e, TouchPoint p) {
      Intrinsics.checkNotNullParameter(water, "water");
      Intrinsics.checkNotNullParameter(e, "e");
      Intrinsics.checkNotNullParameter(p, "p");
      if (e.isDown()) {
         Vector2 coords = this.convertTouchToTexCoords(water, p);
         this.touch.setCurrent(new Vector2(coords));
         this.touch.setPrevious(new Vector2(coords));
         this.newTouchAvailable = true;
      } else if (e.isMove()) {
         Vector2 coords = this.convertTouchToTexCoords(water, p);
         this.touch.setPrevious(this.touch.getCurrent());
         this.touch.setCurrent(new Vector2(coords));
         this.newTouchAvailable = true;
      } else {
         this.touch = new Matrix2(-1.0F);
      }

   }

   public final void setDamping(float damping) {
      this.damping = damping;
   }

   public final void setOffset(Vector2 offset) {
      Intrinsics.checkNotNullParameter(offset, "<set-?>");
      this.offset = offset;
   }

   public final void setRainIntensity(float rainIntensity) {
      this.rainIntensity = rainIntensity;
   }

   public final void setScale(float scale) {
      this.scale = scale;
   }

   public final void setSpeed(float speed) {
      this.speed = speed;
   }

   public final void update(float deltaTime, float time) {
      int step = this.step;
      // Ping-pong indices: step 0 reads texture 0 and writes texture 1, step 1 does the reverse,
      // and so on.
      int current = step % 2;
      int next = (step + 1) % 2;
      // For example, deltaTime 0.01 at speed 1 gives dt 0.8, so the dt uniform holds 0.8 and its
      // square root 0.894. At 1/60 s the product is 1.33 and is capped to 1, so a long frame never
      // advances the simulation more than one unit per update.
      float dt = Math.min(INTERACTIVE_TIME_SPEED * deltaTime * this.speed, 1.0F);
      FrameBuffer frameBuffer = this.fbo;
      if (frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      // Resized to size×size on every call, because the frame buffer comes from the caller and its
      // size is not kept here.
      frameBuffer.resize(this.size, this.size);
      Shader[] shaders = this.interactiveShaders;
      if (shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      shaders[1].use();
      shaders = this.interactiveShaders;
      if (shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      float sizeValue = (float)this.size;
      // params0 packs the size twice, then the time and rainIntensity, whose default is -100.
      shaders[1].setUniformFloats("params0", new float[]{sizeValue, sizeValue, time, this.rainIntensity}, 1);
      shaders = this.interactiveShaders;
      if (shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      Matrix2 touch;
      // Without a new touch the no-touch value is sent, so a touch held still is not sent again.
      if (this.newTouchAvailable) {
         touch = this.touch;
      } else {
         touch = new Matrix2(-1.0F);
      }

      shaders[1].setUniformFloats("touch", touch.toArray(), 1);
      shaders = this.interactiveShaders;
      if (shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      shaders[1].setUniformFloats("dt", new float[]{dt, (float)Math.sqrt(dt), this.damping, 0.0F}, 1);
      shaders = this.interactiveShaders;
      if (shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      int isInit;
      // is_init is 1 only on the first step, before either state texture has been written.
      if (this.step == 0) {
         isInit = 1;
      } else {
         isInit = 0;
      }

      shaders[1].setUniformInt("is_init", isInit);
      frameBuffer = this.fbo;
      if (frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      frameBuffer.bind(false);
      frameBuffer = this.fbo;
      if (frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      Texture[] data = this.interactiveData;
      if (data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveData");
      }

      // simulate from the current buffer into the other one
      frameBuffer.attachTexture(0, data[next], true);
      data = this.interactiveData;
      if (data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveData");
      }

      data[current].bindToUnit(0);
      this.quad.drawQuad(new Painter(-1.0F, -1.0F, 2.0F, 2.0F), new Painter(0.0F, 0.0F, 1.0F, 1.0F));
      frameBuffer = this.fbo;
      if (frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      frameBuffer.unbind();
      shaders = this.interactiveShaders;
      if (shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      shaders[2].use();
      shaders = this.interactiveShaders;
      if (shaders == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveShaders");
      }

      sizeValue = (float)this.size;
      shaders[2].setUniformVec2("resolution", new float[]{sizeValue, sizeValue}, 1);
      frameBuffer = this.fbo;
      if (frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      frameBuffer.bind(false);
      frameBuffer = this.fbo;
      if (frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      data = this.interactiveData;
      if (data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveData");
      }

      // build the normal texture from the new simulation state
      frameBuffer.attachTexture(0, data[2], true);
      data = this.interactiveData;
      if (data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveData");
      }

      // The normals pass reads the texture just written, on unit 1, so the normals reflect this
      // step's state.
      data[next].bindToUnit(1);
      this.quad.drawQuad(new Painter(-1.0F, -1.0F, 2.0F, 2.0F), new Painter(0.0F, 0.0F, 1.0F, 1.0F));
      frameBuffer = this.fbo;
      if (frameBuffer == null) {
         Intrinsics.throwUninitializedPropertyAccessException("fbo");
      }

      frameBuffer.unbind();
      data = this.interactiveData;
      if (data == null) {
         Intrinsics.throwUninitializedPropertyAccessException("interactiveData");
      }

      // Mipmaps are rebuilt after every normals pass so the lower levels match the new contents.
      data[2].generateMipmap();
      this.newTouchAvailable = false;
      // Incrementing step swaps the read and write textures for the next call.
      ++this.step;
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
