/*
 * Shows each QueueItem in the platform's single-choice row through its toString, the queue name;
 * the selected index is only stored here.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Single-choice list of stand queues.
 */
public class QueueAdapter extends ArrayAdapter<QueueItem> {
    private int selectedIndex;

    public QueueAdapter(Context context, List<QueueItem> items) {
        super(context, android.R.layout.simple_list_item_single_choice, items);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
