/*
 * Lists PhoneEntry items as rows showing the normalized number and a type label. The data is
 * replaced through setEntries or setEntriesAndQuery; each triggers a redraw, and the second also
 * stores a query string. The label text comes from ContactLookup.getContactLabel, given the
 * entry's type and label.
 */
package com.obnevo.simplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.data.PhoneEntry;
import com.obnevo.simplus.util.ContactLookup;

import java.util.List;

public class ContactNumberAdapter extends BaseAdapter {

	private Context 					context;
	private LayoutInflater 				inflater;
	private List<PhoneEntry>			entries;
    private String                      query;

	public ContactNumberAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps any query stored earlier; only the entries change.
	 */
	public void setEntries(List<PhoneEntry> entries) {
		this.entries = entries;

		this.notifyDataSetChanged();
	}

    public void setEntriesAndQuery(List<PhoneEntry> entries, String query) {
        this.entries = entries;
        this.query = query;

        this.notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		return entries != null ? entries.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (entries != null && position < entries.size()) ? entries.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh cell is inflated on each call and convertView is discarded, so every bind starts
		// from the layout's defaults.
		convertView = inflater.inflate(R.layout.cell_contact_detail_number, null);
		NumberViewHolder holder = createViewHolder(convertView);

		if (entries != null && position < entries.size()) {
			PhoneEntry entry = entries.get(position);

			holder.numberView.setText(entry.normalizedNumber);
			// Both the type and the label are passed, and ContactLookup picks the text from them.
			holder.identifierView.setText(ContactLookup.getContactLabel(context, entry.type, entry.label));
		}

		return convertView;
	}

	private NumberViewHolder createViewHolder(View cellView) {
		NumberViewHolder holder = new NumberViewHolder();
		holder.identifierView = (TextView) cellView.findViewById(R.id.identifier_textview);
		holder.numberView = (TextView) cellView.findViewById(R.id.number_textview);

		return holder;
	}

	private class NumberViewHolder {

		public TextView identifierView;
		public TextView numberView;

	}

}
