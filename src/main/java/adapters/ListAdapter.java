package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * One row per saved recording, showing the file's name. Rows keep the order of files, so a row's
 * position indexes the activity's files and frequencies lists.
 */
public class ListAdapter extends ArrayAdapter<File> {

	public ListAdapter (Context context, List<File> files) {
		super(context, android.R.layout.simple_list_item_1, files);
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).getName());
		return row;
	}
}
