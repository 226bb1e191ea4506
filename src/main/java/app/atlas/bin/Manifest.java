/*
 * Reads a root FlatBuffers table whose accessed field is a vector of Resource tables. The
 * companion finds the root in a buffer. resourceCount then bounds the index given to getResource
 * or readResource, which resolve the j-th element to its own table in the same buffer.
 */
package app.atlas.bin;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.jvm.internal.Intrinsics;

public final class Manifest extends Table {
   public static final Manifest.Companion companion = new Manifest.Companion();

   public final void __init(int _i, ByteBuffer _bb) {
      Intrinsics.checkNotNullParameter(_bb, "_bb");
      this.bb_pos = _i;
      this.bb = _bb;
   }

   /**
    * Allocates a new Resource on each call and turns an absent vector into an
    * IllegalStateException. readResource with a reused object returns null instead.
    */
   public final Resource getResource(int j) {
      Resource resource = this.readResource(new Resource(), j);
      if (resource == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         return resource;
      }
   }

   public final Resource readResource(Resource obj, int j) {
      Intrinsics.checkNotNullParameter(obj, "obj");
      int o = this.__offset(10);
      Resource resource;
      if (o != 0) {
         // Vector elements are 4-byte relative offsets: element 2 sits 8 bytes past the vector
         // start, and __indirect adds the stored offset to reach the Resource table. j is not
         // checked against resourceCount.
         int x = this.__vector(o) + j * 4;
         x = this.__indirect(x);
         ByteBuffer buffer = this.bb;
         Intrinsics.checkNotNullExpressionValue(buffer, "bb");
         resource = obj.wrap(x, buffer);
      } else {
         resource = null;
      }

      return resource;
   }

   public final int resourceCount() {
      int o = this.__offset(10);
      // An absent vector counts as empty, so loops bounded by this count never reach
      // readResource's null path.
      return o != 0 ? this.__vector_len(o) : 0;
   }

   public final Manifest wrap(int _i, ByteBuffer _bb) {
      Intrinsics.checkNotNullParameter(_bb, "_bb");
      this.__init(_i, _bb);
      return this;
   }

   public static final class Companion {
      private Companion() {
      }

      public final Manifest getRootAsManifest(ByteBuffer _bb) {
         Intrinsics.checkNotNullParameter(_bb, "_bb");
         return this.readRootAsManifest(_bb, new Manifest());
      }

      public final Manifest readRootAsManifest(ByteBuffer _bb, Manifest obj) {
         Intrinsics.checkNotNullParameter(_bb, "_bb");
         Intrinsics.checkNotNullParameter(obj, "obj");
         // Puts the caller's buffer into little-endian order, as the format requires; the buffer
         // keeps that order for later users.
         _bb.order(ByteOrder.LITTLE_ENDIAN);
         // The root offset is the int stored at the current position and is relative to it:
         // position 16 holding 12 gives a table at 28.
         return obj.wrap(_bb.getInt(_bb.position()) + _bb.position(), _bb);
      }
   }
}
