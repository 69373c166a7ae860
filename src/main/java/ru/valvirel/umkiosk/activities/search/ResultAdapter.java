package ru.valvirel.umkiosk.activities.search;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.a.c_2;

import java.util.Collections;
import java.util.List;

import ru.valvirel.umkiosk.data.search.ResultItem;

/**
 * Adapter for search results. Clicks are published through clicks() instead of a direct callback.
 */
public class ResultAdapter extends RecyclerView.Adapter implements ResultViewHolder.ItemClickListener {

    /**
     * Starts empty so getItemCount works before the first setItems.
     */
    private List<ResultItem> items = Collections.emptyList();
    private final io.a.i.a_2<ResultItem> results = io.a.i.a_2.c();

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindResult((ResultViewHolder) holder, position);
    }

    void setItems(List<ResultItem> items){
        // The list is kept as passed in and the whole list is redrawn.
        this.items = items;
        notifyDataSetChanged();
    }

    public void bindResult(ResultViewHolder viewHolder, int position) {
        viewHolder.bind(items.get(position));
    }

    public ResultViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(kz.almurzieva.letsmeet.R.layout.search_result_item, parent, false);
        return new ResultViewHolder(view, this);
    }

    @Override
    public void onItemClick(int position) {
        // Positions outside the current list are dropped, e.g. a click that arrives after the list
        // became shorter.
        if (position >= 0 && position < items.size()) {
            results.a_(items.get(position));
        }
    }

    c_2<ResultItem> clicks() {
        return results;
    }

    void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }
}
