package ly.img.android.pesdk.ui.panels.item;

import android.os.Parcel;

import assets.AssetRegistry;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.BaseAsset;
import panelitem.PanelItem;

/**
 * List item known by an id, so that a list can find it by id (see DataSourceIdItemList).
 */
public abstract class AbstractIdItem extends PanelItem {
   /**
    * The constructors do not check it, so it may be null.
    */
   protected String id;

   protected AbstractIdItem(String id) {
      super();
      this.id = id;
   }

   protected AbstractIdItem(String id, int titleRes) {
      super(titleRes);
      this.id = id;
   }

   protected AbstractIdItem(String id, String title) {
      // A title given as text comes with no image source.
      super(title, null);
      this.id = id;
   }

   protected AbstractIdItem(String id, int titleRes, ImageSource imageSource) {
      super(titleRes, imageSource);
      this.id = id;
   }

   /**
    * Reads the base fields, then the id, in the order writeToParcel wrote them.
    */
   protected AbstractIdItem(Parcel parcel) {
      super(parcel);
      // Must come after super(parcel), to match the order writeToParcel writes in.
      this.id = parcel.readString();
   }

   public String getId() {
      return this.id;
   }

   /**
    * The asset of the registry that has this item's id, or null if it holds none.
    */
   public <T extends BaseAsset> T findAsset(AssetRegistry<T> registry) {
      // The id is passed as it is, so a null id goes straight to the registry.
      return registry.findById(this.getId());
   }

   public void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
      // Written after the base fields; the Parcel constructor reads them back in this same order.
      parcel.writeString(this.id);
   }
}
