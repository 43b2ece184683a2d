/*
 * Common base for list row holders; each subclass fills its row for an adapter position in bind.
 */
package app.token.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    BaseViewHolder(View itemView) {
        super(itemView);

    }

    public abstract void bind(int position);
}
