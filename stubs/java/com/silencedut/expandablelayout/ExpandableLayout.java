// Stand-in for com.silencedut.expandablelayout.ExpandableLayout (not served by any registry): a LinearLayout
// with 2 children whose second child is shown when expanded and hidden when collapsed.
package com.silencedut.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ExpandableLayout extends LinearLayout {

    public interface OnExpandListener {
        void onExpand(boolean expanded);
    }

    private boolean expanded;
    private OnExpandListener onExpandListener;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        setExpand(true);
    }

    public void collapse() {
        setExpand(false);
    }

    /**
     * Shows or hides the second child at once and tells the listener at once, while the library
     * animates the change over its duration. Until the first call, the second child keeps the
     * visibility its layout gave it, even though expanded starts false.
     */
    public void setExpand(boolean expand) {
        expanded = expand;
        getChildAt(1).setVisibility(expand ? VISIBLE : GONE);
        if (onExpandListener != null) {
            onExpandListener.onExpand(expand);
        }
    }

    public void setOnExpandListener(OnExpandListener listener) {
        onExpandListener = listener;
    }
}
