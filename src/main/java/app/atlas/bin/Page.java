/*
 * Reads a FlatBuffers table for one node of a tree. It holds optional strings, a single Entry
 * table, a vector of Entry tables and a vector of child Page tables with the same layout. The
 * factory finds the root Page, then getChild or readChild walks down one level at a time, each
 * child wrapping a position in the same buffer. Absent optional strings come back as null rather
 * than failing.
 */
package app.atlas.bin;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.jvm.internal.Intrinsics;

public final class Page extends Table {
   public static final Page.Factory factory = new Page.Factory();

   public final void __init(int _i, ByteBuffer _bb) {
      Intrinsics.checkNotNullParameter(_bb, "_bb");
      this.bb_pos = _i;
      this.bb = _bb;
   }

   public final Page wrap(int _i, ByteBuffer _bb) {
      Intrinsics.checkNotNullParameter(_bb, "_bb");
      this.__init(_i, _bb);
      return this;
   }

   /**
    * Vtable slots run 4 + 2 × field index, so slot 26 is field 11 and the twelve fields read here
    * span slots 4 to 26.
    */
   public final String getKey() {
      int o = this.__offset(26);
      return o != 0 ? this.__string(o + this.bb_pos) : null;
   }

   /**
    * Throws IllegalStateException when the entries vector is absent; j is not checked against
    * entryCount.
    */
   public final Entry getEntry(int j) {
      Entry entry = this.readEntry(new Entry(), j);
      if (entry == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         return entry;
      }
   }

   public final Entry readEntry(Entry obj, int j) {
      Intrinsics.checkNotNullParameter(obj, "obj");
      int o = this.__offset(24);
      Entry entry;
      if (o != 0) {
         // Each element is a 4-byte offset: j = 3 reads the offset 12 bytes past the vector start,
         // and __indirect resolves it to the Entry table.
         int x = this.__vector(o) + j * 4;
         x = this.__indirect(x);
         ByteBuffer buffer = this.bb;
         Intrinsics.checkNotNullExpressionValue(buffer, "bb");
         entry = obj.wrap(x, buffer);
      } else {
         entry = null;
      }

      return entry;
   }

   public final int entryCount() {
      int o = this.__offset(24);
      return o != 0 ? this.__vector_len(o) : 0;
   }

   /**
    * Children are Page tables too, so recursing over childCount and getChild visits the whole
    * tree. Each call allocates a new Page.
    */
   public final Page getChild(int j) {
      Page child = this.readChild(new Page(), j);
      if (child == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         return child;
      }
   }

   public final Page readChild(Page obj, int j) {
      Intrinsics.checkNotNullParameter(obj, "obj");
      int o = this.__offset(20);
      Page child;
      if (o != 0) {
         int x = this.__vector(o) + j * 4;
         x = this.__indirect(x);
         ByteBuffer buffer = this.bb;
         Intrinsics.checkNotNullExpressionValue(buffer, "bb");
         child = obj.wrap(x, buffer);
      } else {
         child = null;
      }

      return child;
   }

   public final int childCount() {
      int o = this.__offset(20);
      return o != 0 ? this.__vector_len(o) : 0;
   }

   public final String getTitle() {
      int o = this.__offset(12);
      return o != 0 ? this.__string(o + this.bb_pos) : null;
   }

   public final String getSubtitle() {
      int o = this.__offset(14);
      return o != 0 ? this.__string(o + this.bb_pos) : null;
   }

   public final Entry readMeta(Entry obj) {
      Intrinsics.checkNotNullParameter(obj, "obj");
      int o = this.__offset(22);
      Entry meta;
      if (o != 0) {
         // Unlike the vectors, meta is a single table reference stored in the field itself, so the
         // field position is passed straight to __indirect.
         int x = this.__indirect(o + this.bb_pos);
         ByteBuffer buffer = this.bb;
         Intrinsics.checkNotNullExpressionValue(buffer, "bb");
         meta = obj.wrap(x, buffer);
      } else {
         meta = null;
      }

      return meta;
   }

   public final String getPath() {
      int o = this.__offset(18);
      return o != 0 ? this.__string(o + this.bb_pos) : null;
   }

   public final String getSource() {
      int o = this.__offset(16);
      return o != 0 ? this.__string(o + this.bb_pos) : null;
   }

   public final String name() {
      int o = this.__offset(8);
      return o != 0 ? this.__string(o + this.bb_pos) : null;
   }

   public final String getHash() {
      int o = this.__offset(6);
      return o != 0 ? this.__string(o + this.bb_pos) : null;
   }

   public final String getIcon() {
      int o = this.__offset(4);
      return o != 0 ? this.__string(o + this.bb_pos) : null;
   }

   public final String type() {
      int o = this.__offset(10);
      return o != 0 ? this.__string(o + this.bb_pos) : null;
   }

   public static final class Factory {
      private Factory() {
      }

      public final Page getRootAsPage(ByteBuffer _bb) {
         Intrinsics.checkNotNullParameter(_bb, "_bb");
         return this.readRootAsPage(_bb, new Page());
      }

      public final Page readRootAsPage(ByteBuffer _bb, Page obj) {
         Intrinsics.checkNotNullParameter(_bb, "_bb");
         Intrinsics.checkNotNullParameter(obj, "obj");
         // Switches the caller's buffer to little-endian and resolves the root offset relative to
         // the current position, as Manifest does.
         _bb.order(ByteOrder.LITTLE_ENDIAN);
         return obj.wrap(_bb.getInt(_bb.position()) + _bb.position(), _bb);
      }
   }
}
