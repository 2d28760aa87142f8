/*
 * The base for adapter entries, holding a title, an optional ImageSource and an enabled flag.
 * Titles can come from string resources looked up through AppContext. getBitmap goes through
 * getBitmapForSize to loadBitmap, so subclasses that override getBitmapForSize also change what
 * getBitmap returns. Only the title and image source are parceled, in that order. The enabled flag
 * always restarts as true.
 */
package panelitem;

import context.AppContext;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.view.View;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.adapter.AdapterItem;

public abstract class PanelItem implements AdapterItem {
   protected boolean enabled;
   private ImageSource imageSource;
   private String title;

   /**
    * Leaves the title and image source null.
    */
   protected PanelItem() {
      this.enabled = true;
   }

   protected PanelItem(int titleRes) {
      // AppContext.getContext() must return a context at construction time, or getString throws
      // NullPointerException.
      this(AppContext.getContext().getString(titleRes), null);
   }

   protected PanelItem(int titleRes, ImageSource imageSource) {
      this(AppContext.getContext().getString(titleRes), imageSource);
   }

   protected PanelItem(String title, ImageSource imageSource) {
      this.enabled = true;
      this.title = title;
      this.imageSource = imageSource;
   }

   protected PanelItem(Parcel parcel) {
      this.enabled = true;
      this.title = parcel.readString();
      this.imageSource = parcel.readParcelable(ImageSource.class.getClassLoader());
   }

   /**
    * Returns null when there is no image source. Otherwise it asks for a square bitmap with size
    * as both width and height.
    */
   private Bitmap loadBitmap(int size) {
      Bitmap bitmap;
      ImageSource source = this.imageSource;
      if(source != null) {
         bitmap = source.getBitmap(size, size, false);
      } else {
         bitmap = null;
      }

      return bitmap;
   }

   public abstract int getItemType();

   public Bitmap getBitmap() {
      // Passes -1 as the size. ColorItem and ColorSizeItem ignore the size entirely.
      return this.getBitmapForSize(-1);
   }

   public Bitmap getBitmapForSize(int size) {
      return this.loadBitmap(size);
   }

   public ImageSource getImageSource() {
      if(this.imageSource == null && this.getResourceId() != 0) {
         this.imageSource = ImageSource.create(this.getResourceId());
      }

      return this.imageSource;
   }

   public int getItemType(String flavor) {
      return this.getItemType();
   }

   /**
    * Returns 0 when no image source is set.
    */
   public int getResourceId() {
      ImageSource source = this.imageSource;
      int resourceId;
      if(source != null) {
         resourceId = source.getResourceId();
      } else {
         resourceId = 0;
      }

      return resourceId;
   }

   public String getTitle() {
      return this.title;
   }

   public boolean hasImageSource() {
      boolean hasSource;
      if(this.imageSource != null) {
         hasSource = true;
      } else {
         hasSource = false;
      }

      return hasSource;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void Q(View view) {
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public void writeToParcel(Parcel parcel, int flags) {
      // The order must match the Parcel constructor: title first, then image source. The enabled
      // flag is not written.
      parcel.writeString(this.title);
      parcel.writeParcelable(this.imageSource, flags);
   }
}
