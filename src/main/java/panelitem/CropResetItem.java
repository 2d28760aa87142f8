/*
 * A crop entry with a fixed id, a reset title and a reset icon. Unlike the other crop entries, it
 * does not become selected when clicked.
 */
package panelitem;

import android.os.Parcel;
import android.os.Parcelable;

import cropres.CropStrings;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import uires.ItemIcons;

public class CropResetItem extends CropItem {
   public static final Parcelable.Creator<CropResetItem> CREATOR = new Parcelable.Creator<CropResetItem>() {
      public CropResetItem createFromParcel(Parcel parcel) {
         return new CropResetItem(parcel);
      }

      public CropResetItem[] newArray(int size) {
         return new CropResetItem[size];
      }
   };

   public CropResetItem() {
      // The id and resources are fixed here, so every instance built this way shares the same id.
      super("imgly_crop_reset", CropStrings.resetTitle, ImageSource.create(ItemIcons.cropReset));
   }

   protected CropResetItem(Parcel parcel) {
      super(parcel);
   }

   public int describeContents() {
      return 0;
   }

   /**
    * Clicking it triggers a reset without leaving it as the current choice.
    */
   public boolean selectsOnClick() {
      return false;
   }

   public void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
   }
}
