/*
 * A selectable list entry carrying a ColorConfig alongside the title and image source that
 * PanelItem holds. It parcels in the order title, image source, color, and the Parcel constructor
 * reads them back in that order. Equality and hashing use only the color, so two items with
 * different titles but equal colors compare equal. Its preview bitmap is one pixel of the color's
 * use value.
 */
package panelitem;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import ly.img.android.pesdk.backend.model.config.ColorConfig;
import ly.img.android.pesdk.ui.viewholder.ColorViewHolder;
import uires.ItemLayouts;

public class ColorItem extends PanelItem {
   public static final Parcelable.Creator<ColorItem> CREATOR = new Parcelable.Creator<ColorItem>() {
      public ColorItem createFromParcel(Parcel parcel) {
         return new ColorItem(parcel);
      }

      public ColorItem[] newArray(int size) {
         return new ColorItem[size];
      }
   };
   private ColorConfig color;

   public ColorItem(int titleRes, ColorConfig color) {
      super(titleRes);
      this.color = color;
   }

   protected ColorItem(Parcel parcel) {
      super(parcel);
      // This read must come after super(parcel), because writeToParcel writes the color after
      // PanelItem has written the title and image source.
      this.color = parcel.readParcelable(ColorConfig.class.getClassLoader());
   }

   public int describeContents() {
      return 0;
   }

   public boolean equals(Object other) {
      boolean same;
      // The title is ignored here and in hashCode, so the two stay consistent.
      if(other instanceof ColorItem && this.color.equals(((ColorItem)other).color)) {
         same = true;
      } else {
         same = false;
      }

      return same;
   }

   /**
    * The size is ignored and a 1x1 bitmap of color.getUseColor() is returned. Only the first array entry is
    * used.
    */
   public Bitmap getBitmapForSize(int size) {
      int[] pixels = new int[2];
      pixels[1] = pixels[0] = this.color.getUseColor();
      return Bitmap.createBitmap(pixels, 1, 1, Bitmap.Config.ARGB_8888);
   }

   public ColorConfig getColor() {
      return this.color;
   }

   public Class getViewHolderClass() {
      return ColorViewHolder.class;
   }

   public int getItemType() {
      return ItemLayouts.colorItem;
   }

   public int hashCode() {
      return this.color.hashCode();
   }

   /**
    * Returns false no matter what the inherited image source holds.
    */
   public boolean hasImageSource() {
      return false;
   }

   public boolean selectsOnClick() {
      return true;
   }

   public void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
      parcel.writeParcelable(this.getColor(), flags);
   }
}
