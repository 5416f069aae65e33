/*
 * Lists Attachment entries as language choices and puts a check image on the one whose id equals
 * selectedLanguage. setSelectedLanguage moves the check and redraws. An entry with id 0 shows the
 * localized automatic-language string instead of its own title.
 */
package com.obnevo.simplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.data.Attachment;

import java.util.List;

public class LanguageAdapter extends BaseAdapter {

	private Context 					context;
	private LayoutInflater 				inflater;
	private List<Attachment> 			languages;
	/**
	 * Holds 0 until setSelectedLanguage is called, so a row with id 0 starts out checked if the
	 * list has one.
	 */
	private int 						selectedLanguage;

	public LanguageAdapter(Context context, List<Attachment> languages) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.languages = languages;
	}
	
	public void setSelectedLanguage(int selectedLanguage) {
		this.selectedLanguage = selectedLanguage;
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return languages != null ? languages.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (languages != null && position < languages.size()) ? languages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new cell is inflated on every call; convertView is not reused, so nothing carries over
		// from another row.
		convertView = inflater.inflate(R.layout.cell_language_settings, null);
		LanguageViewHolder holder = createViewHolder(convertView);

    	if (languages != null && position < languages.size()) {
        	Attachment language = languages.get(position);
        	
        	if (language.id == 0) {
        		holder.nameView.setText(context.getString(R.string.str_language_auto));
        	}
        	else {
        		holder.nameView.setText(language.title);
        	}

            // Compared by id, not by position: rows with the same id are all checked, and an id
            // found in no row leaves every row unchecked.
            if (selectedLanguage == language.id) {
            	holder.checkView.setVisibility(View.VISIBLE);
            }
            else {
            	holder.checkView.setVisibility(View.GONE);
            }
        }

		return convertView;
	}

	private LanguageViewHolder createViewHolder(View cellView) {
		LanguageViewHolder holder = new LanguageViewHolder();
		holder.nameView = (TextView) cellView.findViewById(R.id.language_name_textview);
		holder.checkView = (ImageView) cellView.findViewById(R.id.language_cell_check_imageview);

		return holder;
	}

	private class LanguageViewHolder {

		public TextView nameView;
		public ImageView checkView;

	}

}
