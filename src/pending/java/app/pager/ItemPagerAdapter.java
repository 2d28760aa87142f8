/*
 * Pager adapter whose pages come from a list of PageItem objects, each of which builds its own
 * view. Adding an item registers the adapter as that item's listener. When a removable item later
 * reports a false state, the adapter drops it from the list and notifies the pager.
 */
package app.pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import page.PageItem;

public class ItemPagerAdapter extends PagerAdapter implements PageItem.PageItemListener {

    // fields
private ArrayList items;
private Context context;

    public ItemPagerAdapter(Context context) {
        this.context = context;
        items = new ArrayList();
    }

    @Override
    public void onItemStateChanged(boolean state, PageItem pageItem) {
        // Items that are not removable, and reports of a true state, leave the list unchanged.
        if(!pageItem.isRemovable()) return;
        if(state) return;

        // Only remove items that belong to this adapter
        for (Object curItem : items) {
            // Matching uses equals, and only the first match is removed before the method returns.
            if(((PageItem) curItem).equals(pageItem)) {
                removeItem(pageItem);
                return;
            }

        }

    }

    @Override
    public void onItemUpdated(PageItem pageItem) {
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    // POSITION_NONE: views are always recreated after a data change
    @Override
    public int getItemPosition(Object object) {
        return -2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Each call builds a fresh view and returns it as the page key, so isViewFromObject
        // compares by identity.
        View view = ((PageItem) this.items.get(position)).createView();
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void addItem(PageItem item) {
        item.setListener(this);
        this.items.add(item);
        this.notifyDataSetChanged();
    }

    /**
     * Out-of-range positions, negative or past the end, return null instead of throwing.
     */
    public PageItem getItem(int position) {
        if(position < 0) {
            return null;
        }

        if(position >= this.items.size()) {
            return null;
        }

        return (PageItem) this.items.get(position);
    }


    /**
     * Removes the first equal item and notifies the pager only when something was actually
     * removed.
     */
    public void removeItem(PageItem item) {
        if(this.items.contains(item)) {
            this.items.remove(item);
            this.notifyDataSetChanged();
        }
    }
}
