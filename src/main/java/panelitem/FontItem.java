package panelitem;

import android.os.Parcel;
import android.os.Parcelable;

import fontres.FontLayouts;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.viewholder.FontViewHolder;

public class FontItem extends AbstractIdItem {
   public static final Parcelable.Creator<FontItem> CREATOR = new Parcelable.Creator<FontItem>() {
      public FontItem createFromParcel(Parcel parcel) {
         return new FontItem(parcel);
      }

      public FontItem[] newArray(int size) {
         return new FontItem[size];
      }
   };

   public FontItem(String id, String title) {
      super(id, title);
   }

   protected FontItem(Parcel parcel) {
      super(parcel);
   }

   public int describeContents() {
      return 0;
   }

   /**
    * Compares only the id, and only for the exact same class. The title is ignored, and a
    * FontPreviewItem never equals a FontItem with the same id.
    */
   public boolean equals(Object other) {
      boolean same = true;
      if(this == other) {
         return true;
      } else if(other != null && this.getClass() == other.getClass()) {
         FontItem otherItem = (FontItem)other;
         if(this.id != null) {
            same = this.id.equals(otherItem.id);
         } else if(otherItem.id != null) {
            same = false;
         }

         return same;
      } else {
         return false;
      }
   }

   public int getItemType() {
      return FontLayouts.fontItem;
   }

   public Class getViewHolderClass() {
      return FontViewHolder.class;
   }

   /**
    * Stays consistent with equals: hashes the id alone, and a null id gives 0.
    */
   public int hashCode() {
      int hash;
      if(this.id != null) {
         hash = this.id.hashCode();
      } else {
         hash = 0;
      }

      return hash;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public boolean selectsOnClick() {
      return true;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
   }
}
