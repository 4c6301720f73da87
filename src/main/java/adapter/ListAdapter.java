package adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.LinkItem;

import java.util.ArrayList;

/**
 * Rows of LinkItems: each shows its text, and its icon (the item's value, a drawable id) when
 * icons are on.
 */
public class ListAdapter extends RecyclerView.Adapter<ListAdapter.Row> {
	private final Context context;
	private final ArrayList<LinkItem> items;
	private boolean showIcons;

	static class Row extends RecyclerView.ViewHolder {
		Row(TextView view) {
			super(view);
		}
	}

	public ListAdapter(Context context, ArrayList<LinkItem> items) {
		this.context = context;
		this.items = items;
	}

	public void setShowIcons(boolean showIcons) {
		this.showIcons = showIcons;
	}

	@Override
	public Row onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView view = new TextView(context);
		view.setPadding(8, 8, 8, 8);
		view.setCompoundDrawablePadding(8);
		return new Row(view);
	}

	@Override
	public void onBindViewHolder(Row row, int position) {
		LinkItem item = items.get(position);
		TextView view = (TextView) row.itemView;
		view.setText(item.getText());
		view.setCompoundDrawablesWithIntrinsicBounds(showIcons && item.getValue() instanceof Integer ? (Integer) item.getValue() : 0, 0, 0, 0);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}
