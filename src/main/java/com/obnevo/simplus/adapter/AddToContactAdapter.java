/*
 * Shows a fixed list of ContactSummary rows, each with the contact's name and, on the first row of
 * each initial-letter group, a section letter header. The constructor takes the list once and
 * builds a map from index letter to first position, which it hands to the QuickAlphabeticBar when
 * one is given. Both the map and the headers get their letters from sortKey through toIndexLetter,
 * so they agree only while the list is ordered by sortKey. getView tags each cell with the
 * ContactSummary it shows.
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
import com.obnevo.simplus.data.ContactSummary;
import com.obnevo.simplus.widget.QuickAlphabeticBar;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddToContactAdapter extends BaseAdapter {

	private Context 					context;
	private LayoutInflater 				inflater;
	private List<ContactSummary> 		contacts;
	private QuickAlphabeticBar			alphaBar;
	
	/**
	 * contacts must not be null here, because buildAlphaIndex calls size() on it; the index is
	 * built only in this constructor, so later changes to the list leave the alphabet bar's
	 * positions stale.
	 */
	public AddToContactAdapter(Context context, List<ContactSummary> contacts, QuickAlphabeticBar alphaBar) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.contacts = contacts;
		this.alphaBar = alphaBar;
		
		buildAlphaIndex();
	}

	/**
	 * Keeps only the first position seen for each letter; for example, sortKeys "adam", "amy",
	 * "bob" give {A=0, B=2}.
	 */
	private void buildAlphaIndex() {
		HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
		
		for (int i = 0; i < contacts.size(); i++) {
			ContactSummary contact = contacts.get(i);
			
			String alpha = toIndexLetter(contact.sortKey);
			if (!alphaIndexer.containsKey(alpha)) {
				alphaIndexer.put(alpha, i);
			}
		}
		
		if (alphaBar != null) {
			alphaBar.setAlphaIndexer(alphaIndexer);
		}
	}
	
	@Override
	public int getCount() {
		return contacts != null ? contacts.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (contacts != null && position < contacts.size()) ? contacts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cell_add_to_contact, null);
		}
		
		// The holder is rebuilt with findViewById on every bind instead of being kept in the tag,
		// because the tag holds the contact.
		AddToContactViewHolder holder = createViewHolder(convertView);

    	if (contacts != null && position < contacts.size()) {
    		ContactSummary contact = contacts.get(position);
    		
    		holder.nameView.setText(contact.name);
    		
    		/* alpha textview */
    		String alpha = toIndexLetter(contact.sortKey);
    		// Row 0 compares against "", which no toIndexLetter result equals, so the first row
    		// always shows its header.
    		String prevAlpha = position > 0 ? toIndexLetter(contacts.get(position - 1).sortKey) : "";
    		if (!prevAlpha.equals(alpha)) {
    			holder.alphaView.setVisibility(View.VISIBLE);
    			holder.alphaView.setText(alpha);
    		}
    		else {
    			holder.alphaView.setVisibility(View.GONE);
    		}
    		
    		convertView.setTag(contact);
        }

		return convertView;
	}

	private AddToContactViewHolder createViewHolder(View cellView) {
		AddToContactViewHolder holder = new AddToContactViewHolder();
		holder.alphaView = (TextView) cellView.findViewById(R.id.alpha_textview);
		holder.avatarView = (ImageView) cellView.findViewById(R.id.avatar_imageview);
		holder.nameView = (TextView) cellView.findViewById(R.id.name_textview);

		return holder;
	}

	/**
	 * Trims the text and upper-cases its first character when that character is an ASCII letter;
	 * otherwise it returns "#". Null or blank input also gives "#". For example, " bob" gives "B"
	 * and "3m" gives "#".
	 */
	private String toIndexLetter(String name) {
		if (name == null) {
			return "#";
		}
		
		if (name.trim().length() == 0) {
			return "#";
		}
		
		String letter = name.trim().substring(0, 1);
		char c = letter.charAt(0);
		
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		Matcher matcher = pattern.matcher(c + "");
		if (matcher.matches()) {
			return (c + "").toUpperCase();
		}
		else {
			return "#";
		}
	}
	
	private class AddToContactViewHolder {

		public TextView alphaView;
		public ImageView avatarView;
		public TextView nameView;

	}

}
