/*
 * Passes child-added and child-removed callbacks on to a wrapped listener. Each direction has its
 * own flag, so a nested callback of the same kind that arrives while the delegate is still running
 * is dropped. With a null delegate, both callbacks do nothing.
 */
package web.hook;

import android.view.View;
import android.view.ViewGroup;

@SuppressWarnings("unused")
class HierarchyChangeForwarder implements ViewGroup.OnHierarchyChangeListener {

    private ViewGroup.OnHierarchyChangeListener delegate;

    private boolean addingChild;
    private boolean removingChild;

    HierarchyChangeForwarder(ViewGroup.OnHierarchyChangeListener delegate) {
        this.delegate = delegate;
    }

    ViewGroup.OnHierarchyChangeListener getDelegate() {
        return delegate;
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // Blocks re-entry: an add triggered from inside the delegate's own onChildViewAdded is not
        // forwarded again.
        if (addingChild) {
            return;
        }
        addingChild = true;

        if (delegate != null) {
            delegate.onChildViewAdded(parent, child);
        }
        addingChild = false;
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
        // The same guard for removals, kept separate so that an add inside a removal is still
        // forwarded.
        if (removingChild) {
            return;
        }
        removingChild = true;

        if (delegate != null) {
            delegate.onChildViewRemoved(parent, child);
        }
        removingChild = false;
    }
}
