/*
 * Reads one FlatBuffers table of four strings from a ByteBuffer it shares with its parent, such as
 * a Page's entries or meta. wrap points the object at a table position, and each getter finds its
 * field through the table's vtable and decodes the string only when called.
 */
package app.atlas.bin;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

import kotlin.jvm.internal.Intrinsics;

public final class Entry extends Table {
   public static final Entry.Companion companion = new Entry.Companion();

   /**
    * Rebinding instead of constructing lets one instance be pointed at different tables in turn.
    */
   public final void __init(int _i, ByteBuffer _bb) {
      Intrinsics.checkNotNullParameter(_bb, "_bb");
      this.bb_pos = _i;
      this.bb = _bb;
   }

   public final Entry wrap(int _i, ByteBuffer _bb) {
      Intrinsics.checkNotNullParameter(_bb, "_bb");
      this.__init(_i, _bb);
      return this;
   }

   /**
    * No zero check here: each field is read as always present. Vtable slots 4, 6, 8 and 10 map to
    * schema fields 0 to 3.
    */
   public final String getLabel() {
      String value = this.__string(this.__offset(10) + this.bb_pos);
      Intrinsics.checkNotNullExpressionValue(value, "__string(o + bb_pos)");
      return value;
   }

   public final String getKey() {
      String value = this.__string(this.__offset(8) + this.bb_pos);
      Intrinsics.checkNotNullExpressionValue(value, "__string(o + bb_pos)");
      return value;
   }

   public final String getValue() {
      String value = this.__string(this.__offset(4) + this.bb_pos);
      Intrinsics.checkNotNullExpressionValue(value, "__string(o + bb_pos)");
      return value;
   }

   public final String getKind() {
      String value = this.__string(this.__offset(6) + this.bb_pos);
      Intrinsics.checkNotNullExpressionValue(value, "__string(o + bb_pos)");
      return value;
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
