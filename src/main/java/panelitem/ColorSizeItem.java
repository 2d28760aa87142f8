/*
 * A color entry whose displayed color is a settable int kept in a nested ColorConfig subclass
 * rather than the color given at construction. The nested config is handed to ColorItem as its
 * color, and the same object is kept here under its subclass type so setConfigValue can reach it.
 * Width and height are extra state that is not parceled. Both start at -1, so hasSize stays false
 * until both are set to positive values.
 */
package panelitem;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.pesdk.ui.viewholder.ColorViewHolder;
import uires.ItemLayouts;

public class ColorSizeItem extends ColorItem {
   public static final Parcelable.Creator<ColorSizeItem> CREATOR = new Parcelable.Creator<ColorSizeItem>() {
      public ColorSizeItem createFromParcel(Parcel parcel) {
         return new ColorSizeItem(parcel);
      }

      public ColorSizeItem[] newArray(int size) {
         return new ColorSizeItem[size];
      }
   };
   /**
    * This is the same instance ColorItem stores as its color, so changes made through
    * setConfigValue show up in equals, hashCode and the parceled data.
    */
   private ColorSizeItem.ColorConfig config;
   private float height;
   private float width;

   public ColorSizeItem(int titleRes) {
      // The base color passed up is 0. The shown color comes from the nested value, which starts
      // at 0 too.
      super(titleRes, new ColorSizeItem.ColorConfig(0));
      this.width = -1.0F;
      this.height = -1.0F;
      this.config = (ColorSizeItem.ColorConfig)super.getColor();
   }

   protected ColorSizeItem(Parcel parcel) {
      super(parcel);
      this.width = -1.0F;
      this.height = -1.0F;
      // The cast holds because writeParcelable records the concrete class, so readParcelable
      // rebuilds a ColorSizeItem.ColorConfig through its CREATOR. Width and height are not read
      // back and return to -1.
      this.config = (ColorSizeItem.ColorConfig)super.getColor();
   }

   public int describeContents() {
      return 0;
   }

   public boolean equals(Object other) {
      boolean same;
      if(other instanceof ColorSizeItem && this.config.equals(((ColorSizeItem)other).config)) {
         same = true;
      } else {
         same = false;
      }

      return same;
   }

   public Bitmap getBitmapForSize(int size) {
      int[] pixels = new int[2];
      // ColorConfig.getUseColor() returns the settable value. It starts at 0, so the pixel is fully
      // transparent until setConfigValue is called.
      pixels[1] = pixels[0] = this.config.getUseColor();
      return Bitmap.createBitmap(pixels, 1, 1, Bitmap.Config.ARGB_8888);
   }

   /**
    * Returns the nested config, so ColorItem.writeToParcel writes this subclass, including its
    * value.
    */
   public ly.img.android.pesdk.backend.model.config.ColorConfig getColor() {
      return this.config;
   }

   public float getHeight() {
      return this.height;
   }

   public Class getViewHolderClass() {
      return ColorViewHolder.class;
   }

   public int getItemType() {
      return ItemLayouts.colorSizeItem;
   }

   public float getWidth() {
      return this.width;
   }

   public int hashCode() {
      return this.config.hashCode();
   }

   public boolean hasImageSource() {
      return false;
   }

   public boolean hasSize() {
      boolean sized;
      // Both sides must be positive. For example, width 100 and height 0 gives false, and the
      // default of -1 for each also gives false.
      if(this.width > 0.0F && this.height > 0.0F) {
         sized = true;
      } else {
         sized = false;
      }

      return sized;
   }

   public boolean selectsOnClick() {
      return true;
   }

   public void setConfigValue(int value) {
      this.config.setValue(value);
   }

   public void setHeight(float height) {
      this.height = height;
   }

   public void setWidth(float width) {
      this.width = width;
   }

   public void writeToParcel(Parcel parcel, int flags) {
      // Only the parent's fields go out. Width and height are left behind.
      super.writeToParcel(parcel, flags);
   }

   public static class ColorConfig extends ly.img.android.pesdk.backend.model.config.ColorConfig {
      public static final Parcelable.Creator<ColorSizeItem.ColorConfig> CREATOR = new Parcelable.Creator<ColorSizeItem.ColorConfig>() {
         public ColorSizeItem.ColorConfig createFromParcel(Parcel parcel) {
            return new ColorSizeItem.ColorConfig(parcel);
         }

         public ColorSizeItem.ColorConfig[] newArray(int size) {
            return new ColorSizeItem.ColorConfig[size];
         }
      };
      /**
       * Written after the parent config's fields and read back in the same order.
       */
      private int value;

      protected ColorConfig(int color) {
         super(color);
      }

      protected ColorConfig(Parcel parcel) {
         super(parcel);
         this.value = parcel.readInt();
      }

      public void writeToParcel(Parcel parcel, int flags) {
         super.writeToParcel(parcel, flags);
         parcel.writeInt(this.value);
      }

      public boolean equals(Object other) {
         if(this == other) {
            return true;
         } else if(other != null && this.getClass() == other.getClass()) {
            // Both the inherited config fields and value must match. Matching value alone is not
            // enough.
            if(!super.equals(other)) {
               return false;
            } else {
               ColorSizeItem.ColorConfig otherConfig = (ColorSizeItem.ColorConfig)other;
               return this.value != otherConfig.value?false:true;
            }
         } else {
            return false;
         }
      }

      /**
       * Overrides the inherited color with value, so the pixel that getBitmapForSize draws follows
       * setValue.
       */
      public int getUseColor() {
         return this.value;
      }

      public void setValue(int value) {
         this.value = value;
      }
   }
}
