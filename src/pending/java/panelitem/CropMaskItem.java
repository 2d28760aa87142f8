/*
 * A CropItem variant that uses the mask view holder and layout. It has no public constructor, so
 * CREATOR builds instances from a Parcel, with everything else inherited from CropItem.
 */
package panelitem;

import android.os.Parcel;
import android.os.Parcelable;

import cropres.CropLayouts;
import ly.img.android.pesdk.ui.viewholder.CropMaskViewHolder;

public class CropMaskItem extends CropItem {
   public static final Parcelable.Creator<CropMaskItem> CREATOR = new Parcelable.Creator<CropMaskItem>() {
      public CropMaskItem createFromParcel(Parcel parcel) {
         return new CropMaskItem(parcel);
      }

      public CropMaskItem[] newArray(int size) {
         return new CropMaskItem[size];
      }
   };

   protected CropMaskItem(Parcel parcel) {
      super(parcel);
   }

   public Class getViewHolderClass() {
      return CropMaskViewHolder.class;
   }

   public int getItemType() {
      return CropLayouts.cropMaskItem;
   }
}
