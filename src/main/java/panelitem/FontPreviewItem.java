/*
 * A FontItem variant shown with the font preview view holder and layout. Equality and hashing come
 * from FontItem. Since that equals requires the same runtime class, preview items with equal ids
 * match each other but never a FontItem.
 */
package panelitem;

import android.os.Parcel;
import android.os.Parcelable;

import fontres.FontLayouts;
import ly.img.android.pesdk.ui.viewholder.FontPreviewViewHolder;

public class FontPreviewItem extends FontItem {
   public static final Parcelable.Creator<FontPreviewItem> CREATOR = new Parcelable.Creator<FontPreviewItem>() {
      public FontPreviewItem createFromParcel(Parcel parcel) {
         return new FontPreviewItem(parcel);
      }

      public FontPreviewItem[] newArray(int size) {
         return new FontPreviewItem[size];
      }
   };

   /**
    * Passes straight to FontItem, so the id and title follow the same rules.
    */
   public FontPreviewItem(String id, String title) {
      super(id, title);
   }

   protected FontPreviewItem(Parcel parcel) {
      super(parcel);
   }

   public int describeContents() {
      return 0;
   }

   public Class getViewHolderClass() {
      return FontPreviewViewHolder.class;
   }

   public int getItemType() {
      return FontLayouts.fontPreviewItem;
   }

   public boolean selectsOnClick() {
      return true;
   }

   public void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
   }
}
