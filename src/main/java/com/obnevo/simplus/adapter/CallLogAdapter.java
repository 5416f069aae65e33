/*
 * Shows a list of MessageRecord entries as call-log rows with a state label, the time of day and,
 * for two record types, the call duration. setEntries replaces the list and asks the view to
 * redraw. In getView, getStateLabel maps record.type to a label and formatDuration turns
 * callDuration seconds into text. Both read their words from the context's string resources.
 */
package com.obnevo.simplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.data.MessageRecord;
import com.obnevo.simplus.util.DateUtils;

import java.util.List;

public class CallLogAdapter extends BaseAdapter {

	private Context 					context;
	private LayoutInflater 				inflater;
	private List<MessageRecord> 		entries;

	public CallLogAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setEntries(List<MessageRecord> entries) {
		this.entries = entries;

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
		// A new cell is inflated on every call and convertView is not reused, so no text or
		// visibility carries over from another row.
		convertView = inflater.inflate(R.layout.cell_contact_detail_calllog, null);
		CallLogViewHolder holder = createViewHolder(convertView);

		if (entries != null && position < entries.size()) {
			MessageRecord record = entries.get(position);

			holder.stateView.setText(getStateLabel(record.type));
			// Only the time-of-day part is shown, so the source text must follow the "yyyy-MM-dd
			// HH:mm:ss" pattern passed here.
			String timeString = DateUtils.reformatDate(record.formattedTime, "yyyy-MM-dd HH:mm:ss", "HH:mm:ss");
			holder.timeView.setText(timeString);

			// Duration appears only for types 4 and 6, which getStateLabel maps to the outgoing
			// and incoming labels.
			if (record.type == 6 || record.type == 4) {
				holder.durationView.setVisibility(View.VISIBLE);
				holder.durationView.setText(formatDuration(record.callDuration));
			}
			else {
				holder.durationView.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Starts from the incoming-call label, so type 6 and every type outside 4 to 7 end with that
	 * text.
	 */
	private String getStateLabel(int type) {
		String stateLabel = context.getString(R.string.str_calllog_incoming_call);

		switch (type) {
			case 4:
				stateLabel = context.getString(R.string.str_calllog_outgoing_call);
				break;
			case 5:
				stateLabel = context.getString(R.string.str_calllog_cancel_call);
				break;
			case 6:
				stateLabel = context.getString(R.string.str_calllog_incoming_call);
				break;
			case 7:
				stateLabel = context.getString(R.string.str_calllog_missed_call);
				break;
		}

		return stateLabel;
	}

	/**
	 * Splits a count of seconds into hours, minutes and seconds, each followed by its localized
	 * unit. Hours appear only when nonzero. Minutes appear when nonzero or when an hour part comes
	 * before them. Seconds are always appended. With units written h, m and s: 3725 gives
	 * "1h2m5s", 3605 gives "1h0m5s", 45 gives "45s" and 0 gives "0s".
	 */
	private String formatDuration(int duration) {
		String strDuration = "";
		String strHour = context.getString(R.string.str_hour);
		String strMinute = context.getString(R.string.str_minute);
		String strSecond = context.getString(R.string.str_second);

		int hour = duration / 3600;
		if (hour > 0) {
			strDuration = hour + strHour;
		}

		int minute = (duration % 3600) / 60;
		if (minute > 0) {
			strDuration += minute + strMinute;
		}
		else {
			if (strDuration.length() > 0) {
				strDuration += minute + strMinute;
			}
		}

		int second = duration % 60;
		if (second > 0) {
			strDuration += second + strSecond;
		}
		else {
			strDuration += second + strSecond;
		}

		return strDuration;
	}

	private CallLogViewHolder createViewHolder(View cellView) {
		CallLogViewHolder holder = new CallLogViewHolder();
		holder.timeView = (TextView) cellView.findViewById(R.id.call_time_textview);
		holder.stateView = (TextView) cellView.findViewById(R.id.call_state_textview);
		holder.durationView = (TextView) cellView.findViewById(R.id.call_duration_textview);

		return holder;
	}

	private class CallLogViewHolder {

		public TextView timeView;
		public TextView durationView;
		public TextView stateView;

	}

}
