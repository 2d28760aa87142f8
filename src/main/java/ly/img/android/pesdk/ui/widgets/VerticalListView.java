/*
 * RecyclerView set up with a vertical LinearLayoutManager and a placeholder adapter that reports
 * zero items. The list stays empty until another adapter is set.
 */
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class VerticalListView extends RecyclerView {
  public VerticalListView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public VerticalListView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // getItemCount returns 0, so onCreateViewHolder and onBindViewHolder are not reached while
    // this adapter is in place.
    setAdapter(new RecyclerView.Adapter<ViewHolder>() {
      @Override
      public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent) {
          @Override
          public String toString() {
            return "null";
          }
        };
      }

      @Override
      public void onBindViewHolder(ViewHolder holder, int position) {

      }

      @Override
      public int getItemCount() {
        return 0;
      }
    });


    // The layout manager is created from the view's own context and set after the adapter.
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
    linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
    setLayoutManager(linearLayoutManager);
  }
}
