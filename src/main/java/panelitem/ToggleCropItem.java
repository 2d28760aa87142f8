package panelitem;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

import items.MultiIdItem;

/**
 * Crop item of a ratio and its turned ratio (16:9 and 9:16): the list finds it under each of its
 * ids, and it shows and applies the one set with setCurrentId.
 */
public class ToggleCropItem extends CropItem implements MultiIdItem {
   public static final Parcelable.Creator<ToggleCropItem> CREATOR = new Parcelable.Creator<ToggleCropItem>() {
      public ToggleCropItem createFromParcel(Parcel parcel) {
         return new ToggleCropItem(parcel);
      }

      public ToggleCropItem[] newArray(int size) {
         return new ToggleCropItem[size];
      }
   };

   private final List<String> ids;

   /**
    * Shows the first id until another is set.
    */
   public ToggleCropItem(String... ids) {
      // An empty ids array throws here, so at least one id is needed.
      super(ids[0]);
      // Arrays.asList gives a fixed-size list, so ids can't be added or removed later.
      this.ids = Arrays.asList(ids);
   }

   protected ToggleCropItem(Parcel parcel) {
      super(parcel);
      // Read after the CropItem part, in the order writeToParcel writes it.
      this.ids = parcel.createStringArrayList();
   }

   public List<String> getIds() {
      return this.ids;
   }

   public void setCurrentId(String id) {
      // Any id is taken as it is, whether or not it is in ids.
      this.id = id;
      // The title is built again from the ratio of the new id.
      this.setTitle(null);
   }

   public void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
      parcel.writeStringList(this.ids);
   }
}
