/*
 * Container for tool panels. When asked to attach panels, it attaches each panel on the UI menu's
 * tool stack that is not attached yet. It forwards touch events only to its last child.
 */
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ly.img.android.pesdk.backend.views.abstracts.AbstractToolContainer;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;

public class ToolContainer extends AbstractToolContainer {
  public ToolContainer(Context context, AttributeSet attrs) {
    this(context, attrs, -1);
  }

  public ToolContainer(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  // Attaches every tool panel on the stack that is not attached yet
  @Override
  protected void attachToolPanels(UiStateMenu uiStateMenu) {
    for (UiStateMenu.ToolStackEntry toolStackEntry : uiStateMenu.getToolStack()) {
      if (!toolStackEntry.toolPanel.isAttached()) {
        toolStackEntry.toolPanel.attach(this);
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // With no children, getChildAt returns null and the touch is reported unhandled. Children
    // other than the last never get touches through this method.
    View view = getChildAt(getChildCount() - 1);
    return view != null && view.onTouchEvent(event);
  }
}
