/*
 * Shows search results in a RecyclerView and turns row taps into a stream of picked items. Rows
 * are inflated by createHolder and filled by bindResult. Each holder reports a tap as a position
 * through onItemClick, which looks the item up in the current list and emits it on a
 * PublishSubject that clicks() exposes. setItems and clearItems replace or empty the list and then
 * redraw every row.
 */
package ru.valvirel.umkiosk.activities.search;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.Collections;
import java.util.List;

import ru.valvirel.umkiosk.data.search.ResultItem;

public class ResultAdapter extends RecyclerView.Adapter implements ResultViewHolder.ItemClickListener {

    private List<ResultItem> items = Collections.emptyList();
    /**
     * A PublishSubject does not replay, so only subscribers already attached when a row is tapped
     * receive that item.
     */
    private final PublishSubject<ResultItem> results = PublishSubject.create();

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
        // Positions outside the current list are dropped, for example a tap that arrives after
        // clearItems has emptied it.
        if (position >= 0 && position < items.size()) {
            results.onNext(items.get(position));
        }
    }

    Observable<ResultItem> clicks() {
        return results;
    }

    /**
     * This empties the list instance that was last passed to setItems, not a copy of it.
     */
    void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }
}
