/*
 * Wraps an item view without caching any of its child views.
 */
package com.dalsano.app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class PlaceholderViewHolder extends RecyclerView.ViewHolder {
    public PlaceholderViewHolder(View itemView) {
        super(itemView);
    }
}
