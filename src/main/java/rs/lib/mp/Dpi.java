/*
 * Holds the density folder names in ascending order, so index 0 is "ldpi" and index 3 is "xhdpi".
 */
package rs.lib.mp;

/** Screen density classes; a dpi id indexes the asset folder names. */
public final class Dpi {
   public static final Dpi.Companion companion = new Dpi.Companion();

   public static final class Companion {
      private final String[] folderNames = new String[]{"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};

      private Companion() {
      }

      public final String[] getFolderNames() {
         return this.folderNames;
      }
   }
}
