/*
 * Shows ContactRecord rows with a name, a label-and-number line, a section letter header and a
 * checkbox, and keeps a multi-selection of records. The constructor builds a
 * letter-to-first-position map from sortKey once for the QuickAlphabeticBar. getView uses the same
 * toIndexLetter, so headers and bar positions match for a list ordered by sortKey. A checkbox
 * click calls toggleSelection, which adds or removes the record and redraws, and then tells the
 * OnSelectionChangeListener which row changed. Callers read the result through getSelectedCount
 * and getSelectedContacts.
 */
package com.obnevo.simplus.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.data.ContactRecord;
import com.obnevo.simplus.widget.QuickAlphabeticBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactListAdapter extends BaseAdapter {

	private Context 					context;
	private LayoutInflater 				inflater;
	private List<ContactRecord> 		contacts;
    private OnSelectionChangeListener   listener;
	/**
	 * Starts empty and grows in the order records are selected; the same list object is handed out
	 * by getSelectedContacts.
	 */
	private List<ContactRecord>			selectedContacts = new ArrayList<ContactRecord>();
	private QuickAlphabeticBar			alphaBar;

	/**
	 * contacts must be non-null, because buildAlphaIndex reads its size during construction.
	 */
	public ContactListAdapter(Context context, List<ContactRecord> contacts, QuickAlphabeticBar alphaBar) {
		this.context = context;
		inflater = LayoutInflater.from(context);

		this.contacts = contacts;
		this.alphaBar = alphaBar;

		buildAlphaIndex();
	}

    /**
     * Called after a checkbox click has already updated the selection, with the clicked row's
     * position.
     */
    public interface OnSelectionChangeListener {

        public void onSelectionChanged(int position);

    }

    public void setSelectionListener(OnSelectionChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Flips membership through contains and remove, which use the record's equals. A position at
     * or past the end is ignored, but the list still redraws.
     */
    public void toggleSelection(int position) {
        if (position < contacts.size()) {
            ContactRecord contact = contacts.get(position);

            if (selectedContacts.contains(contact)) {
                selectedContacts.remove(contact);
            }
            else {
                selectedContacts.add(contact);
            }
        }

        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedContacts.size();
    }

    /**
     * Returns the adapter's own list, so a caller who changes it changes the selection, and the
     * checkboxes show that only after the next redraw.
     */
    public List<ContactRecord> getSelectedContacts() {
        return selectedContacts;
    }

	private void buildAlphaIndex() {
		HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
		
		for (int i = 0; i < contacts.size(); i++) {
			ContactRecord contact = contacts.get(i);
			
			// Index letters come from sortKey, not name, so the list must be sorted by it for the
			// map to point at group starts.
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
        ContactListViewHolder holder = null;
        // The holder is built once per inflated cell and stored in its tag, so recycled cells skip
        // the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_contact_list, null);
            holder = new ContactListViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (ContactListViewHolder) convertView.getTag();
        }

    	if (contacts != null && position < contacts.size()) {
            ContactRecord contact = contacts.get(position);

    		holder.nameView.setText(contact.name);

            String labelAndNumber = "";
            // Yields "label:number"; with no label only the number shows, and with no number
            // the text ends in ":".
            if (contact.label != null && contact.label.length() > 0) {
                labelAndNumber = contact.label + ":";
            }

            if (contact.number != null && contact.number.length() > 0) {
                labelAndNumber += contact.number;
            }
            holder.labelAndNumberView.setText(labelAndNumber);

    		/* alpha textview */
    		String alpha = toIndexLetter(contact.sortKey);
    		// Row 0 compares against "", which never matches a letter or "#", so the first row
    		// always gets a header.
    		String prevAlpha = position > 0 ? toIndexLetter(contacts.get(position - 1).sortKey) : "";
    		if (!prevAlpha.equals(alpha)) {
    			holder.alphaView.setVisibility(View.VISIBLE);
    			holder.alphaView.setText(alpha);
    		}
    		else {
    			holder.alphaView.setVisibility(View.GONE);
    		}

            // A row counts as checked when a selected record matches rowId, label and number;
            // a null label or number matches only null.
            boolean checked = false;
            for (ContactRecord selected : selectedContacts) {
                if (selected.rowId == contact.rowId && TextUtils.equals(selected.label, contact.label) && TextUtils.equals(selected.number, contact.number)) {
                    checked = true;
                    break;
                }
            }
            holder.checkBox.setChecked(checked);
            // The tag carries the row position so the click handler acts on the row the cell shows
            // at click time, even after the cell is recycled.
            holder.checkBox.setTag(position);

            // Each bind replaces the listener. The click toggles the selection first, so the
            // callback already sees the new selection and count.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    int position = (Integer) view.getTag();

                    toggleSelection(position);

                    if (listener != null) {
                        listener.onSelectionChanged(position);
                    }
                }

            });
        }

		return convertView;
	}

	/**
	 * Uses the trimmed first character: an ASCII letter is upper-cased, and anything else, or null
	 * or blank text, gives "#". For example, " mia" gives "M".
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

	private class ContactListViewHolder {

		public TextView             alphaView;
		public ImageView            avatarView;
		public TextView             nameView;
        public TextView             labelAndNumberView;
        public CheckBox             checkBox;

        /**
         * Finds the five child views once per cell; any id missing from the layout leaves its
         * field null.
         */
        private ContactListViewHolder(View cellView) {
            alphaView = (TextView) cellView.findViewById(R.id.alpha_textview);
            avatarView = (ImageView) cellView.findViewById(R.id.avatar_imageview);
            nameView = (TextView) cellView.findViewById(R.id.name_textview);
            labelAndNumberView = (TextView) cellView.findViewById(R.id.label_and_number_textview);
            checkBox = (CheckBox) cellView.findViewById(R.id.checkbox);
        }

	}

}
