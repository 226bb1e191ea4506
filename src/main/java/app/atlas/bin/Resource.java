/*
 * Reads one Resource table from the buffer it shares with its Manifest. wrap binds it to the
 * position that Manifest.readResource resolves, and each getter decodes its string field on
 * demand.
 */
package app.atlas.bin;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

import kotlin.jvm.internal.Intrinsics;

public final class Resource extends Table {
   public static final Resource.Companion companion = new Resource.Companion();

   public final void __init(int _i, ByteBuffer _bb) {
      Intrinsics.checkNotNullParameter(_bb, "_bb");
      this.bb_pos = _i;
      this.bb = _bb;
   }

   public final Resource wrap(int _i, ByteBuffer _bb) {
      Intrinsics.checkNotNullParameter(_bb, "_bb");
      this.__init(_i, _bb);
      return this;
   }

   /**
    * Optional fields return null when the vtable has no entry for them. size is stored as a
    * string, not a number.
    */
   public final String getLocale() {
      int o = this.__offset(14);
      return o != 0 ? this.__string(o + this.bb_pos) : null;
   }

   public final String getMime() {
      int o = this.__offset(16);
      return o != 0 ? this.__string(o + this.bb_pos) : null;
   }

   public final String getChecksum() {
      int o = this.__offset(12);
      return o != 0 ? this.__string(o + this.bb_pos) : null;
   }

   public final String getEncoding() {
      int o = this.__offset(10);
      return o != 0 ? this.__string(o + this.bb_pos) : null;
   }

   public final String getBaseUrl() {
      int o = this.__offset(4);
      return o != 0 ? this.__string(o + this.bb_pos) : null;
   }

   public final String getSize() {
      int o = this.__offset(6);
      return o != 0 ? this.__string(o + this.bb_pos) : null;
   }

   /**
    * name is read without a zero check, as a required field. A null decoded value fails the
    * not-null check instead of being returned.
    */
   public final String name() {
      String value = this.__string(this.__offset(8) + this.bb_pos);
      Intrinsics.checkNotNullExpressionValue(value, "__string(o + bb_pos)");
      return value;
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
