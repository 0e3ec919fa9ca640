/*
 * Pairs an item view with its model and stores itself as the view's tag; click and focus hooks do
 * nothing by default.
 */
package com.brivetor.base;

import android.view.View;

public abstract class ViewHolder<T> {
    public View itemView;
    public T itemModel;

    public ViewHolder(View view) {
        this.itemView = view;
        view.setTag(this);
    }

    public void onClickItem() {
    }

    public void onFocusChanged(boolean bFocus) {
    }
}
