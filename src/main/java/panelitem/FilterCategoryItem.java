/*
 * A folder-style entry that groups filter items in a DataSourceIdItemList and tracks whether it is
 * expanded. The list is parceled after the base fields and read back in that order. The expanded
 * flag is not parceled and restarts as false. Membership checks go by item id through the list's
 * findById.
 */
package panelitem;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;
import ly.img.android.pesdk.ui.viewholder.FolderViewHolder;
import uires.ItemLayouts;

public class FilterCategoryItem extends AbstractIdItem {
   public static final Parcelable.Creator<FilterCategoryItem> CREATOR = new Parcelable.Creator<FilterCategoryItem>() {
      public FilterCategoryItem createFromParcel(Parcel parcel) {
         return new FilterCategoryItem(parcel);
      }

      public FilterCategoryItem[] newArray(int size) {
         return new FilterCategoryItem[size];
      }
   };
   private boolean expanded;
   /**
    * DataSourceIdItemList is assigned to a DataSourceArrayList variable in getItemCount, so it is
    * a subtype of that list.
    */
   private DataSourceIdItemList items;

   public FilterCategoryItem(String id, int titleRes, ImageSource imageSource, List items) {
      super(id, titleRes, imageSource);
      this.expanded = false;
      // The caller's list is wrapped in a DataSourceIdItemList at construction.
      this.items = new DataSourceIdItemList(items);
   }

   protected FilterCategoryItem(Parcel parcel) {
      super(parcel);
      this.expanded = false;
      // Reads what writeToParcel wrote with writeList, using AbstractIdItem's class loader so the
      // item subclasses can be rebuilt.
      this.items = DataSourceIdItemList.readFromParcel(parcel, AbstractIdItem.class.getClassLoader());
   }

   public int describeContents() {
      return 0;
   }

   public boolean containsItem(AbstractIdItem item) {
      boolean contained;
      // Matches by the key returned from getId(), not by object identity.
      if(this.getItems().findById(item.getId()) != null) {
         contained = true;
      } else {
         contained = false;
      }

      return contained;
   }

   public int getItemCount() {
      ly.img.android.pesdk.utils.DataSourceArrayList list = this.items;
      int count;
      // A null list counts as 0 items instead of throwing.
      if(list == null) {
         count = 0;
      } else {
         count = list.size();
      }

      return count;
   }

   public DataSourceIdItemList getItems() {
      return this.items;
   }

   public Class getViewHolderClass() {
      return FolderViewHolder.class;
   }

   public int getItemType() {
      return ItemLayouts.folderItem;
   }

   public boolean isExpanded() {
      return this.expanded;
   }

   public boolean selectsOnClick() {
      return true;
   }

   public void setExpanded(boolean expanded) {
      this.expanded = expanded;
   }

   public void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
      parcel.writeList(this.items);
   }
}
