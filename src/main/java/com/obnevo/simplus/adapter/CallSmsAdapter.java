/*
 * Feeds one list view with either SMS conversation summaries or grouped call records, chosen by
 * viewMode (1 shows SMS, 2 shows calls). Summaries live in an ordered list and in a map keyed by
 * normalized number, so every add, update and remove has to touch both to keep them in step. Call
 * records are merged into CallLogGroup rows: bulk loads are appended at the tail by
 * buildCallLogGroups, while a single record coming through addSmsMessage is merged into, or placed
 * before, the first row by prependCallLog. getView builds a fresh row on each call, and for call
 * rows it wires a detail button that opens ContactDetailActivity.
 */
package com.obnevo.simplus.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.activity.ContactDetailActivity;
import com.obnevo.simplus.data.CallLogGroup;
import com.obnevo.simplus.data.MessageRecord;
import com.obnevo.simplus.data.SmsSummary;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.util.DateUtils;
import com.obnevo.simplus.util.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallSmsAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	
	/**
	 * Starts at 1, so SMS summaries show until setMode or appendCallLogs with resetMode switches
	 * it; any value other than 1 or 2 makes getCount return 0 and getView hand back convertView
	 * untouched.
	 */
	private int viewMode = 1;
	private List<CallLogGroup> callLogGroups;
	
	private List<SmsSummary> smsGroups;
	/**
	 * Lookup by normalized number for the mutators; if a batch holds two summaries with the same
	 * number, the list keeps both but the map keeps only the later one.
	 */
	private Map<String, SmsSummary> smsGroupMap;
	
	public CallSmsAdapter(Context context) {
		this.callLogGroups = new ArrayList<CallLogGroup>();
		this.smsGroups = new ArrayList<SmsSummary>();
		this.smsGroupMap = new HashMap<String, SmsSummary>();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	
	/*
	 * 设置显示内容 1 - smsGroups 2 - callLogGroups
	 */
	public void setMode(int mode) {
		// Refreshing makes the list re-query getCount and getView against the other backing list.
		this.viewMode = mode;
		this.notifyDataSetChanged();
	}
	
	//加载分组短信列表，并重新刷新视图，重新设置模式为1
	public void appendSmsGroups(List<SmsSummary> smsGroupList, boolean resetMode) {
		// A null or empty batch still switches the mode when resetMode is true.
		if (smsGroupList != null && smsGroupList.size() > 0) {
			this.smsGroups.addAll(smsGroupList);
			for (SmsSummary smsGroup: smsGroupList) {
				this.smsGroupMap.put(smsGroup.normalizedNumber, smsGroup);
			}
		}
		// Without resetMode no refresh happens, so appended rows stay invisible until some later
		// call notifies.
		if (resetMode) {
			this.viewMode = 1;
			this.notifyDataSetChanged();
		}
	}
	
	/*
	 * 接收到一条短信，处理后刷新列表
	 */
	public void addSmsMessage(MessageRecord msg) {
		
		if (msg != null) {
			// Direction 1 updates or creates a conversation summary, direction 2 is recorded as a
			// call, and any other direction only triggers the refresh below.
			if (msg.direction == 1) {
				if (smsGroupMap.containsKey(msg.normalizedNumber)) {
					SmsSummary smsGroup = smsGroupMap.get(msg.normalizedNumber);
					// The existing summary is edited in place and keeps its position, unlike
					// updateSmsGroup, which moves the conversation to the top.
					smsGroup.time = msg.formattedTime;
					smsGroup.snippet = msg.body;
				}else {
					SmsSummary smsGroup = new SmsSummary(msg);
					this.smsGroupMap.put(msg.normalizedNumber, smsGroup);
					this.smsGroups.add(0, smsGroup);
				}
			}else if (msg.direction == 2) {
				//记录一条呼叫记录
				prependCallLog(msg);
			}
		}
		
		this.notifyDataSetChanged();
	}
	
	/*
	 * 更新一个会话的内容
	 */
	public void updateSmsGroup(SmsSummary smsGroup) {
		
		if (smsGroup != null) {
			// A known number has its stored summary replaced by the new object and moved to index
			// 0; an unknown one is simply inserted at index 0.
			if (smsGroupMap.containsKey(smsGroup.normalizedNumber)) {
				SmsSummary oldSmsGroup = smsGroupMap.get(smsGroup.normalizedNumber);
				smsGroupMap.put(smsGroup.normalizedNumber, smsGroup);
				this.smsGroups.remove(oldSmsGroup);
				this.smsGroups.add(0, smsGroup);
			}else {
				this.smsGroupMap.put(smsGroup.normalizedNumber, smsGroup);
				this.smsGroups.add(0, smsGroup);
			}
		}
		
		this.notifyDataSetChanged();
	}
	
	/*
	 * 清空所有短消息
	 */
	public void clearSmsGroups() {
		// Skips the refresh when there is nothing to clear.
		if (this.smsGroups.size() > 0) {
			this.smsGroupMap.clear();
			this.smsGroups.clear();
			this.notifyDataSetChanged();
		}
	}
	
	/*
	 * 删除一个分组的短信
	 */
	public void removeSmsGroup(String number) {
		
		// A null number returns without refreshing; an unknown number still refreshes.
		if (number != null) {
			if (smsGroupMap.containsKey(number)) {
				SmsSummary smsGroup = smsGroupMap.get(number);
				if (smsGroup != null) {
					this.smsGroupMap.remove(number);
					this.smsGroups.remove(smsGroup);
				}
			}
			this.notifyDataSetChanged();
		}
	}
	
	/*
	 * 设置一个会话为已读
	 */
	public void markSmsGroupRead(String number) {
		
		if (smsGroupMap.containsKey(number)) {
			SmsSummary smsGroup = smsGroupMap.get(number);
			// Clearing the unread flag hides the unread icon drawn by getView.
			if (smsGroup != null) smsGroup.unread = false;
		}
		this.notifyDataSetChanged();
	}
	
	//加载分组呼叫记录列表，并重新刷新视图，重新设置模式为2
	public void appendCallLogs(List<MessageRecord> callLogs, boolean resetMode) {
		if (callLogs != null && callLogs.size() > 0) {
			// Records are merged onto the tail of the existing groups, so loading a second batch
			// continues the grouping of the first.
			buildCallLogGroups(callLogs);
		}
		if (resetMode) {
			this.viewMode = 2;
			this.notifyDataSetChanged();
		}
	}
	
	//清空所有呼叫记录
	public void clearCallLogs() {
		// Leaves viewMode as it is; in mode 2 the list becomes empty.
		this.callLogGroups.clear();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Walks the records in list order, comparing each with the group built last, and seeds that
	 * comparison with the current tail group so a new batch can keep filling it. A merged record
	 * is only added to records; the group keeps the type and time of its first record.
	 * normalizedNumber must be non-null on every record, because equals is called on it.
	 */
	private void buildCallLogGroups(List<MessageRecord> callLogs) {
		if (callLogs != null && callLogs.size() > 0) {
			CallLogGroup preCallLogGroup = null;
			if (this.callLogGroups.size() > 0) {
				preCallLogGroup = this.callLogGroups.get(this.callLogGroups.size() - 1);
			}

			for (int index = 0; index < callLogs.size(); index++) {
				MessageRecord callLog = callLogs.get(index);
				// Consecutive records merge only when SIM, number, call-type class and
				// calendar day all match. For example, two missed calls (type 7) from one number
				// on SIM 1 on the same day give one row with count (2).
				if (preCallLogGroup != null && callLog.sim == preCallLogGroup.sim
						&& callLog.normalizedNumber.equals(preCallLogGroup.normalizedNumber)
						&& CallSmsAdapter.isSameCallType(callLog.type, preCallLogGroup.type)
						&& DateUtils.isSameDay(callLog.formattedTime, preCallLogGroup.formattedTime)) {
					//合并两个分组，因为sim的状态、类型、电话号是一样的
					preCallLogGroup.records.add(callLog);
				}else {
					// A new group copies its display fields from its first record.
					CallLogGroup callLogGroup = new CallLogGroup();
					callLogGroup.number = callLog.number;
					callLogGroup.normalizedNumber = callLog.normalizedNumber;
					callLogGroup.sim = callLog.sim;
					callLogGroup.type = callLog.type;
					callLogGroup.formattedTime = callLog.formattedTime;
					callLogGroup.contactName = callLog.contactName;
					callLogGroup.displayName = callLog.displayName;
					callLogGroup.records.add(callLog);
					this.callLogGroups.add(callLogGroup);
					preCallLogGroup = callLogGroup;
				}
			}
		}
	}
	
	/*
	 * 一条新的呼叫记录处理
	 */
	private void prependCallLog(MessageRecord callLog) {
		// Compares only against the first group, unlike buildCallLogGroups, which compares against
		// the last.
		if (callLog != null) {
			//找到第一组呼叫记录，进行合并处理
			CallLogGroup callLogGroup = null;
			if (this.callLogGroups.size() > 0) {
				callLogGroup = this.callLogGroups.get(0);
			}
			// On a merge the group takes the newer record's type and time, and the record goes to
			// the front of records. Example: a group of type 4 at 10:00, then a type 5 record at
			// 11:00 on the same day, number and SIM: the group becomes type 5 at 11:00 and its
			// count grows by one.
			if (callLogGroup != null && callLog.sim == callLogGroup.sim
					&& callLog.normalizedNumber.equals(callLogGroup.normalizedNumber)
					&& CallSmsAdapter.isSameCallType(callLog.type, callLogGroup.type)
					&& DateUtils.isSameDay(callLog.formattedTime, callLogGroup.formattedTime)) {
				//合并两个分组，因为sim的状态、类型、电话号是一样的
				callLogGroup.type = callLog.type;
				callLogGroup.formattedTime = callLog.formattedTime;
				callLogGroup.records.add(0, callLog);
			}else {
				CallLogGroup newCallLogGroup = new CallLogGroup();
				newCallLogGroup.number = callLog.number;
				newCallLogGroup.normalizedNumber = callLog.normalizedNumber;
				newCallLogGroup.sim = callLog.sim;
				newCallLogGroup.type = callLog.type;
				newCallLogGroup.formattedTime = callLog.formattedTime;
				newCallLogGroup.contactName = callLog.contactName;
				newCallLogGroup.displayName = callLog.displayName;
				newCallLogGroup.records.add(callLog);
				// A record that does not match becomes a new top row.
				this.callLogGroups.add(0, newCallLogGroup);
			}
		}
	}
	/*
	 * 获得总的短信分组数量
	 */
	public int getSmsGroupCount() {
		return this.smsGroups.size();
	}
	
	/*
	 * 获得总的呼叫记录数量
	 */
	public int getCallLogGroupCount() {
		return this.callLogGroups.size();
	}

	@Override
	public int getCount() {
		
		if (viewMode == 1) {
			if (this.smsGroups != null) return this.smsGroups.size();
		}else if (viewMode == 2) {
			if (this.callLogGroups != null) return this.callLogGroups.size();
		}
		
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (viewMode == 1) {
			if (this.smsGroups != null && position < this.smsGroups.size()) {
				return this.smsGroups.get(position);
			}
		}else if (viewMode == 2) {
			if (this.callLogGroups != null && position < this.callLogGroups.size()) {
				return this.callLogGroups.get(position);
			}
		}
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever rows are inserted at the front.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		if (viewMode == 1) {
			// convertView is ignored: every call inflates a new row and a new holder.
			view = this.inflater.inflate(R.layout.cell_sms_group, null);
			SmsGroupViewHolder viewHolder = new SmsGroupViewHolder(view);
			if (this.smsGroups != null && position < this.smsGroups.size()) {
				SmsSummary smsGroup = this.smsGroups.get(position);
				if (smsGroup.unread) {
					viewHolder.unreadFlagView.setVisibility(View.VISIBLE);
				}else {
					viewHolder.unreadFlagView.setVisibility(View.GONE);
				}
				viewHolder.nameView.setText(smsGroup.contactName);
				viewHolder.dateView.setText(DateUtils.friendlyTime(smsGroup.time, "yyyy-MM-dd HH:mm:ss"));
				viewHolder.contentView.setText(smsGroup.snippet);
				//设置数据源对象
				view.setTag(smsGroup);
			}
		}else if (viewMode == 2) {
			view = this.inflater.inflate(R.layout.cell_calllog, null);
			CallLogViewHolder viewHolder = new CallLogViewHolder(view);
			if (callLogGroups != null && position < callLogGroups.size()) {
				CallLogGroup callLogGroup = this.callLogGroups.get(position);
				viewHolder.nameView.setText(callLogGroup.contactName);
				viewHolder.dateView.setText(DateUtils.friendlyTime(callLogGroup.formattedTime, "yyyy-MM-dd HH:mm:ss"));
				// SIM 2 shows the SIM 2 icon; any other value shows the SIM 1 icon.
				if (callLogGroup.sim == 2) { //卡2
					viewHolder.simFlagView.setImageResource(R.mipmap.calllogs_sim2_3x);
				}else {
					viewHolder.simFlagView.setImageResource(R.mipmap.calllogs_sim1_3x);
				}
				
				// The count appears only for merged rows, e.g. a group of three records shows
				// "(3)"; single rows clear the text.
				if (callLogGroup.records.size() > 1) {
					String countValue = "(" + callLogGroup.records.size() + ")";
					viewHolder.countView.setText(countValue);
				}else {
					viewHolder.countView.setText("");
				}
				// Types 6 and 7 get the incoming arrow and every other type the outgoing one; type
				// 7 also turns the name dark red below.
				if (callLogGroup.type == 6 
				|| callLogGroup.type == 7) {
					viewHolder.inoutFlagView.setImageResource(R.mipmap.calllog_in_flag);
				}else {
					viewHolder.inoutFlagView.setImageResource(R.mipmap.calllog_out_flag);
				}
				
				if (callLogGroup.type == 7) {
					viewHolder.nameView.setTextColor(PhoneUtils.getAppContext().getResources().getColor(R.color.dark_red_color));
				}else {
					viewHolder.nameView.setTextColor(PhoneUtils.getAppContext().getResources().getColor(R.color.main_title_color));
				}
				viewHolder.labelView.setText(callLogGroup.displayName);
				viewHolder.locationView.setText("");
				
				// The position is stored on the button at bind time; the click handler reads it
				// back and checks it again against the list size, because the list may have shrunk
				// since binding.
				viewHolder.detailButton.setTag(position);
				viewHolder.detailButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int curIndex = (Integer)v.getTag();
						if (callLogGroups != null && curIndex < callLogGroups.size()) {
							CallLogGroup callLogGroup = callLogGroups.get(curIndex);
							
							// The group is passed serialized under "calllog" with startType 0, and
							// the activity is started with request code 107.
							Intent mIntent = new Intent();  
				            
				            mIntent.putExtra("startType", 0);  
				            
				            Bundle mBundle = new Bundle();  
				            mBundle.putSerializable("calllog", callLogGroup);  
				            mIntent.putExtras(mBundle);  
				              
				            ActivityUtils.startActivityForResult(context, ContactDetailActivity.class, mIntent, 107);  
						}
					}
				});
				
				//设置数据源对象
				view.setTag(callLogGroup.number);
			}
		}
		
		return view;
	}
	
	//类型7只与7合并；类型4到6之间互相合并
	private static boolean isSameCallType(int type1, int type2) {
		// Types 4 to 6 count as one class and type 7 as another. Examples: (4, 6) is true, (7, 6)
		// is false, and (3, 3) is false, so a record with any type outside 4 to 7 always starts
		// its own group.
		if (type1 == 7 && type2 == 7) {
			return true;
		}else if (type1 >= 4 && type1 <= 6 && type2 >= 4 && type2 <= 6) {
			return true;
		}
		return false;
	}

	
	/**
	 * Looks up the four SMS row views once per inflated row.
	 */
	private class SmsGroupViewHolder {
	
		public ImageView unreadFlagView;
		public TextView nameView;
		public TextView dateView;
		public TextView contentView;
		
		public SmsGroupViewHolder(View rootView) {
			this.unreadFlagView = (ImageView)rootView.findViewById(R.id.sms_unread_flag_imageview);
			this.nameView = (TextView)rootView.findViewById(R.id.sms_group_name_textview);
			this.dateView = (TextView)rootView.findViewById(R.id.sms_group_date_textview);
			this.contentView = (TextView)rootView.findViewById(R.id.sms_group_content_textview);
		}
	}
	
	/**
	 * Looks up the call row's child views once per inflated row.
	 */
	private class CallLogViewHolder {
		
		public ImageView simFlagView;
		public ImageView inoutFlagView;
		public TextView nameView;
		public TextView countView;
		public TextView labelView;
		public TextView locationView;
		public TextView dateView;
		public ImageButton detailButton;
		
		public CallLogViewHolder(View rootView) {
			this.simFlagView = (ImageView)rootView.findViewById(R.id.calllog_sim_flag_imageview);
			this.inoutFlagView = (ImageView)rootView.findViewById(R.id.calllog_inout_flag_imageview);
			this.nameView = (TextView)rootView.findViewById(R.id.calllog_name_textview);
			this.countView = (TextView)rootView.findViewById(R.id.calllog_count_textview);
			this.labelView = (TextView)rootView.findViewById(R.id.calllog_label_textview);
			this.locationView = (TextView)rootView.findViewById(R.id.calllog_location_textview);
			this.dateView = (TextView)rootView.findViewById(R.id.calllog_date_textview);
			this.detailButton = (ImageButton)rootView.findViewById(R.id.calllog_detail_info_imagebutton);
		}
	}
	
}
