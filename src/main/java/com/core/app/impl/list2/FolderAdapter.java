/*
 * Lists SortableLabel entries, showing each entry's sort key in a single TextView row. Rows are
 * inflated once and then reused through a holder stored in the view's tag. The count comes from
 * the list reference kept here, so a null list gives zero rows.
 */
package com.core.app.impl.list2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.util.getapk.R;

import com.core.app.impl.apkinfo.SortableLabel;

import java.util.List;

public class FolderAdapter extends ArrayAdapter<SortableLabel> {
	private List<SortableLabel> folders;
	private Context context;

	public FolderAdapter(Context context, List<SortableLabel> objects) {
		super(context, 0, objects);
		this.folders = objects;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list reports 0, so getView is never asked for a row.
		return folders == null ? 0 : folders.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated only when no recycled view is offered, and its holder is stored as
		// the tag for reuse.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.list_folder_item, parent, false);
			holder = new ViewHolder();
			holder.folderNameView = convertView.findViewById(R.id.tv_folder_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The row text is the sort key, not any other label of the entry.
		holder.folderNameView.setText(folders.get(position).getSortKey());
		return convertView;
	}

	class ViewHolder {
		TextView folderNameView;
	}
}
