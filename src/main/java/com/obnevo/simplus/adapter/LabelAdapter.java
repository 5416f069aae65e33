/*
 * Lists phone number types, given as integer type codes, and marks the selected one with a check
 * image. Each code becomes display text through
 * ContactsContract.CommonDataKinds.Phone.getTypeLabelResource and the context's strings. The list
 * is fixed at construction; only the selection changes later. setSelectedLabel changes it and
 * redraws.
 */
package com.obnevo.simplus.adapter;

import android.content.Context;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnevo.simplus.R;

import java.util.List;

public class LabelAdapter extends BaseAdapter {

	private Context 					context;
	private LayoutInflater 				inflater;
	private List<Integer>				labelIds;
	private int 						selectedLabel;

	public LabelAdapter(Context context, List<Integer> labelIds, int selectedLabel) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.labelIds = labelIds;
		this.selectedLabel = selectedLabel;
	}
	
	public void setSelectedLabel(int selectedLabel) {
		this.selectedLabel = selectedLabel;
		
		notifyDataSetChanged();
	}

	/**
	 * Maps a Phone type code to a string resource id, then resolves that id with the given
	 * context.
	 */
	private String getLabelText(Context context, int labelId) {
		int id = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(labelId);
		return context.getString(id);
	}
	
	@Override
	public int getCount() {
		return labelIds != null ? labelIds.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (labelIds != null && position < labelIds.size()) ? labelIds.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LabelViewHolder holder = null;
		// The holder is stored in the cell's tag when the cell is first inflated, so recycled
		// cells reuse their view lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cell_contact_label, null);
			holder = createViewHolder(convertView);
			
			convertView.setTag(holder);
		}
		else {
			holder = (LabelViewHolder) convertView.getTag();
		}

    	if (labelIds != null && position < labelIds.size()) {
        	int labelId = labelIds.get(position);
        	
        	String label = getLabelText(context, labelId);
            holder.nameView.setText(label);

            // The check is set or cleared on every bind, so a recycled cell never keeps a stale
            // mark. If selectedLabel matches no code, no row is checked, and duplicate codes are
            // all checked.
            if (selectedLabel == labelId) {
            	holder.checkView.setVisibility(View.VISIBLE);
            }
            else {
            	holder.checkView.setVisibility(View.GONE);
            }
        }

		return convertView;
	}

	private LabelViewHolder createViewHolder(View cellView) {
		LabelViewHolder holder = new LabelViewHolder();
		holder.nameView = (TextView) cellView.findViewById(R.id.label_name_textview);
		holder.checkView = (ImageView) cellView.findViewById(R.id.label_check_imageview);

		return holder;
	}

	private class LabelViewHolder {

		public TextView nameView;
		public ImageView checkView;

	}

}
