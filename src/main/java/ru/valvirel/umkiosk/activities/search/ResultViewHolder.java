/*
 * Holds the views of one search-result row, fills them from a ResultItem and passes taps on the
 * whole row to the adapter as a position. The adapter then maps that position back to an item.
 */
package ru.valvirel.umkiosk.activities.search;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import ru.valvirel.umkiosk.data.search.ResultItem;
import ru.valvirel.umkiosk.model.Issue;

public class ResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final ResultAdapter adapter;
    private final TextView headerView;
    private final TextView contentView;
    private final ImageView imageView;
    private final ImageView cloudIcon;
    
    ResultViewHolder(View itemView, ResultAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        itemView.setOnClickListener(this);
        headerView = (TextView)itemView.findViewById(kz.almurzieva.letsmeet.R.id.header);
        cloudIcon = (ImageView)itemView.findViewById(kz.almurzieva.letsmeet.R.id.onlyInCloud);
        imageView = (ImageView)itemView.findViewById(kz.almurzieva.letsmeet.R.id.image);
        contentView = (TextView)itemView.findViewById(kz.almurzieva.letsmeet.R.id.content);
    }

    void bind(ResultItem item) {
        Issue issue = item.getIssue();
        // A vendor named "Times" and an issue named "No. 5" give the header "Times. No. 5".
        String header = issue.getVendor().getName() + ". " + issue.getName();
        headerView.setText(header);
        // results without a page are only available in the cloud
        cloudIcon.setVisibility(item.getPage() == null ? View.VISIBLE : View.GONE);
        // The image comes from a file on disk. When the file does not exist, a bundled placeholder
        // drawable is shown instead, so a stale image from a recycled row never stays visible.
        File imageFile = item.getImageFile();
        if (imageFile.exists()) {
        	Uri uri = Uri.fromFile(imageFile);
        	imageView.setImageURI(uri);
        } else {
        	imageView.setImageResource(kz.almurzieva.letsmeet.R.drawable.noimage);
        }
        contentView.setText(item.getText());
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while the holder has no bound
        // position, such as during a data change. Such taps are ignored rather than forwarded.
        int position = getAdapterPosition();
        if (position > -1) {
            adapter.onItemClick(position);
        }
    }


}
