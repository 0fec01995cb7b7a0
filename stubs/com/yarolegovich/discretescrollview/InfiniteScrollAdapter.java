package com.yarolegovich.discretescrollview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for DiscreteScrollView's InfiniteScrollAdapter (com.yarolegovich:discrete-scrollview,
 * not served): wraps an adapter so that its items repeat endlessly both ways. With more than one
 * item the list starts in the middle of the range, at the wrapped adapter's first item.
 */
public class InfiniteScrollAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    private static final int CENTER = Integer.MAX_VALUE / 2;

    private final RecyclerView.Adapter<T> wrapped;
    private RecyclerView recyclerView;

    public static <T extends RecyclerView.ViewHolder> InfiniteScrollAdapter<T> wrap(RecyclerView.Adapter<T> adapter) {
        return new InfiniteScrollAdapter<>(adapter);
    }

    private InfiniteScrollAdapter(RecyclerView.Adapter<T> adapter) {
        wrapped = adapter;
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(initialPosition());
                }
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.scrollToPosition(initialPosition());
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        wrapped.onBindViewHolder(holder, realPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(realPosition(position));
    }

    @Override
    public int getItemCount() {
        return isInfinite() ? Integer.MAX_VALUE : wrapped.getItemCount();
    }

    private boolean isInfinite() {
        return wrapped.getItemCount() > 1;
    }

    private int initialPosition() {
        return isInfinite() ? CENTER : 0;
    }

    private int realPosition(int position) {
        return isInfinite() ? Math.floorMod(position - CENTER, wrapped.getItemCount()) : position;
    }
}
