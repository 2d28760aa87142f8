/*
 * An id-keyed filter entry that picks its layout from a flavor string: a folder sub-item layout
 * for one flavor and the plain filter layout otherwise. It uses the image filter view holder and
 * stays selected when clicked.
 */
package panelitem;

import android.os.Parcel;
import android.os.Parcelable;

import filterres.FilterLayouts;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.viewholder.ImageFilterViewHolder;

public class FilterItem extends AbstractIdItem {
   public static final Parcelable.Creator<FilterItem> CREATOR = new Parcelable.Creator<FilterItem>() {
      public FilterItem createFromParcel(Parcel parcel) {
         return new FilterItem(parcel);
      }

      public FilterItem[] newArray(int size) {
         return new FilterItem[size];
      }
   };

   public FilterItem(String id, int titleRes) {
      super(id, titleRes);
   }

   protected FilterItem(Parcel parcel) {
      super(parcel);
   }

   public int describeContents() {
      return 0;
   }

   public int getItemType() {
      return FilterLayouts.filterItem;
   }

   public int getItemType(String flavor) {
      int itemType;
      // For example, "FLAVOR_OPTION_LIST_FOLDER_SUBITEM" gives folderSubItem, and any other string
      // gives filterItem. A null flavor throws NullPointerException because equals is called on
      // it.
      if(flavor.equals("FLAVOR_OPTION_LIST_FOLDER_SUBITEM")) {
         itemType = FilterLayouts.folderSubItem;
      } else {
         itemType = FilterLayouts.filterItem;
      }

      return itemType;
   }

   public Class getViewHolderClass() {
      return ImageFilterViewHolder.class;
   }

   public boolean selectsOnClick() {
      return true;
   }

   public void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
   }
}
