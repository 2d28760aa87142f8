/*
 * An id-keyed panel entry for crop choices, with parceling and id storage handled by
 * AbstractIdItem. When no title is given, getTitle(AssetRegistry) looks up the entry's asset,
 * builds the title from its aspect width and height, and caches it. The entry stays selected when
 * clicked and uses the crop view holder and layout.
 */
package panelitem;

import android.os.Parcel;
import android.os.Parcelable;

import assets.AssetRegistry;
import cropres.CropLayouts;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.viewholder.CropViewHolder;

public class CropItem extends AbstractIdItem {
   public static final Parcelable.Creator<CropItem> CREATOR = new Parcelable.Creator<CropItem>() {
      public CropItem createFromParcel(Parcel parcel) {
         return new CropItem(parcel);
      }

      public CropItem[] newArray(int size) {
         return new CropItem[size];
      }
   };

   public CropItem(String id) {
      super(id);
   }

   public CropItem(String id, int titleRes) {
      super(id, titleRes);
   }

   public CropItem(String id, int titleRes, ImageSource imageSource) {
      super(id, titleRes, imageSource);
   }

   protected CropItem(Parcel parcel) {
      super(parcel);
   }

   public int describeContents() {
      return 0;
   }

   public Class getViewHolderClass() {
      return CropViewHolder.class;
   }

   public int getItemType() {
      return CropLayouts.cropItem;
   }

   /**
    * When no title is set, it is built from the config as width + " : " + height and cached with
    * setTitle, so later calls skip the lookup. If the config is null, the title stays null and
    * null is returned.
    */
   public String getTitle(AssetRegistry registry) {
      if(this.getTitle() == null) {
         // The found asset is cast to CropAspectAsset, so an asset of another type found under
         // this id raises ClassCastException.
         CropAspectAsset config = (CropAspectAsset)this.findAsset(registry);
         if(config != null) {
            StringBuilder title = new StringBuilder();
            title.append(config.getWidth());
            title.append(" : ");
            title.append(config.getHeight());
            this.setTitle(title.toString());
         }
      }

      // This reads the cached field, so it returns null if the lookup found nothing.
      return super.getTitle();
   }

   public boolean selectsOnClick() {
      return true;
   }

   public void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
   }
}
