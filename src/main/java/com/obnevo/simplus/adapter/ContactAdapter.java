/*
 * Shows a fixed list of ContactSummary rows with a name and a letter header at the start of each
 * initial-letter group. At construction it computes, once, the first position of every index
 * letter and passes that map to the QuickAlphabeticBar if one exists. Headers and map both derive
 * letters from sortKey with toIndexLetter, so a list sorted by sortKey is needed for them to line
 * up. Each bound cell carries its ContactSummary as the view tag.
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

public class ContactAdapter extends BaseAdapter {

	private Context 					context;
	private LayoutInflater 				inflater;
	private List<ContactSummary> 		contacts;
	private QuickAlphabeticBar			alphaBar;
	
	/**
	 * A null list fails here, because buildAlphaIndex reads its size. The list is held by
	 * reference, and the letter index is never rebuilt after this point.
	 */
	public ContactAdapter(Context context, List<ContactSummary> contacts, QuickAlphabeticBar alphaBar) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.contacts = contacts;
		this.alphaBar = alphaBar;
		
		buildAlphaIndex();
	}

	/**
	 * Only the earliest row per letter is recorded; for example, sortKeys "ben", "bo", "cy" map to
	 * {B=0, C=2}.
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
			convertView = inflater.inflate(R.layout.cell_contact, null);
		}
		
		// A new holder is made with findViewById on every bind, because the view tag is taken by
		// the contact.
		ContactViewHolder holder = createViewHolder(convertView);

    	if (contacts != null && position < contacts.size()) {
    		ContactSummary contact = contacts.get(position);
    		
    		holder.nameView.setText(contact.name);
    		
    		/* alpha textview */
    		String alpha = toIndexLetter(contact.sortKey);
    		// The empty previous letter for row 0 can never equal a real index letter, so the top
    		// row always shows a header.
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

	private ContactViewHolder createViewHolder(View cellView) {
		ContactViewHolder holder = new ContactViewHolder();
		holder.alphaView = (TextView) cellView.findViewById(R.id.alpha_textview);
		holder.avatarView = (ImageView) cellView.findViewById(R.id.avatar_imageview);
		holder.nameView = (TextView) cellView.findViewById(R.id.name_textview);

		return holder;
	}

	/**
	 * Looks at the first non-blank character: an ASCII letter comes back upper-cased, and anything
	 * else gives "#". Null or all-blank text also gives "#". For example, "  zed" gives "Z" and
	 * "_x" gives "#".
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
	
	private class ContactViewHolder {

		public TextView alphaView;
		public ImageView avatarView;
		public TextView nameView;

	}

}
