/*
 * Shows one conversation's messages as received or sent bubbles, kept in an ordered list plus a
 * map keyed by timestamp that removeMessage and updateMessageStatus use to find a message. getView
 * picks the layout from priority and asks getTimeLabel whether a row gets a time header. Sent
 * messages that have failed show a button that reports the row index to the ResendListener.
 */
package com.obnevo.simplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.data.MessageRecord;
import com.obnevo.simplus.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsListAdapter extends BaseAdapter {

	//提示间隔时间2分钟
	private long minGapSeconds = 2 * 60;
	
	private Context context;
	private LayoutInflater inflater;
	private ResendListener resendListener;
	
	private List<MessageRecord> messages;
	/**
	 * If two messages share a timestamp, the map holds only the later one, so only that one can be
	 * removed or updated.
	 */
	private Map<Long, MessageRecord> messageMap;
	
	public interface ResendListener {
		public void resend(int index); //入参是消息数组当前索引值
	}
	
	public SmsListAdapter(Context context, ResendListener resendListener) {
		this.messages = new ArrayList<MessageRecord>();
		this.messageMap = new HashMap<Long, MessageRecord>();
		this.context = context;
		this.resendListener = resendListener;
		this.inflater = LayoutInflater.from(context);
	}
	
	/*
	 * 刷新列表
	 */
	public void refresh() {
		this.notifyDataSetChanged();
	}
	/*
	 * 将更多的消息加到已有消息前面
	 */
	public void prependMessages(List<MessageRecord> messages) {
		if (messages != null && messages.size() > 0) {
			// Each message goes to index 0, so a batch lands reversed: [m1, m2, m3] before
			// existing [x] gives [m3, m2, m1, x]. Every existing row shifts down by the batch
			// size, which makes positions stored in button tags stale until the rows rebind.
			for (int index = 0; index < messages.size(); index++) {
				MessageRecord message = messages.get(index);
				if (message != null) {
					this.messages.add(0, message);
					this.messageMap.put(message.timestamp, message);
				}
			}
		}
		this.notifyDataSetChanged();
	}
	
	/*
	 * 将该条新消息加到已有消息后面
	 */
	public void addMessage(MessageRecord message) {
		
		if (message != null) {
			this.messages.add(message);
			this.messageMap.put(message.timestamp, message);
		}
		this.notifyDataSetChanged();
	}

	/*
	 * 删除所有消息
	 */
	public void clearMessages() {
		this.messages.clear();
		this.messageMap.clear();
		this.notifyDataSetChanged();
	}
	
	/*
	 * 删除某个数据
	 */
	public void removeMessage(long timestamp) {
		
		if (this.messageMap.containsKey(timestamp)) {
			MessageRecord message = this.messageMap.get(timestamp);
			if (message != null) {
				this.messages.remove(message);
				this.messageMap.remove(timestamp);
			}
		}
		this.notifyDataSetChanged();
	}
	
	
	/**
	 * 根据消息时间戳更新发送状态
	 * @param timestamp - 消息时间戳
	 * @param status - 消息状态
	 */
	public void updateMessageStatus(long timestamp, int status) {
		// The status is stored in type; getView shows 1 as sending and 3 as failed.
		MessageRecord message = this.messageMap.get(timestamp);
		if (message != null) message.type = status;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return this.messages != null ? this.messages.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return this.messages != null && position < this.messages.size() ? this.messages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Priority 1 uses the received layout and 0 the sent layout; any other priority, a null
		// message or an out-of-range position returns convertView unchanged.
		View view;
		if (this.messages != null && position < this.messages.size()) {
			
			MessageRecord message = this.messages.get(position);
			if (message == null) {
				return convertView;
			}
			if (message.priority == 1) {
				view = this.inflater.inflate(R.layout.cell_sms_receive, null);
				view.setTag(position);
				
				ReceivedViewHolder viewHolder = new ReceivedViewHolder(view);
				viewHolder.contentView.setText(message.body);
				String timeLabel = this.getTimeLabel(position);
				if (timeLabel == null) {
					viewHolder.timeView.setVisibility(View.GONE);
				}else {
					viewHolder.timeView.setVisibility(View.VISIBLE);
					viewHolder.timeView.setText(timeLabel);
				}
				
				//设置sim的标志
				if (message.sim == 2) { //sim2
					viewHolder.simView.setImageResource(R.mipmap.calllogs_sim2_3x);
				}else {
					viewHolder.simView.setImageResource(R.mipmap.calllogs_sim1_3x);
				}
			}else if (message.priority == 0){
				view = this.inflater.inflate(R.layout.cell_sms_send, null);
				view.setTag(position);
				
				SentViewHolder viewHolder = new SentViewHolder(view);
				viewHolder.contentView.setText(message.body);
				String timeLabel = this.getTimeLabel(position);
				if (timeLabel == null) {
					viewHolder.timeView.setVisibility(View.GONE);
				}else {
					viewHolder.timeView.setVisibility(View.VISIBLE);
					viewHolder.timeView.setText(timeLabel);
				}

				if (message.sim == 2) { //sim2
					viewHolder.simView.setImageResource(R.mipmap.calllogs_sim2_3x);
				}else {
					viewHolder.simView.setImageResource(R.mipmap.calllogs_sim1_3x);
				}
				if (message.type == 1) { //sending
					viewHolder.sendingView.setVisibility(View.VISIBLE);
				}else {
					viewHolder.sendingView.setVisibility(View.GONE);
				}
				if (message.type == 3) { //failed
					viewHolder.failedButton.setVisibility(View.VISIBLE);
					// The resend callback gets the position this row had when it was bound.
					viewHolder.failedButton.setTag(position);
					viewHolder.failedButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							int index = (Integer)v.getTag();
							if (resendListener != null) {
								resendListener.resend(index);
							}
						}
					});
				}else {
					viewHolder.failedButton.setVisibility(View.GONE);
				}
			}else {
				view = convertView;
			}
		}else {
			view = convertView;
		}
		
		return view;
	}

	/**
	 * 显示时间规则：
	 * 1.首条消息时，显示时间；
	 * 2.根据消息内容分组：间隔不超过2分钟的消息，归为一组，组内不显示时间，仅显示第一条消息时间；
	 * 3.当天的消息仅显示 “小时：分”，其他日期的消息显示完整的时间。
	 */
	private String getTimeLabel(int position) {
		
		String labelTime = null;
		// Today's date, so messages from today show only hours and minutes.
		String currentTime = DateUtils.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss");
		
		if (position > 0) { //至少是第二条消息
			MessageRecord message = this.messages.get(position);
			MessageRecord preMessage = this.messages.get(position - 1);
			
			if (message != null && preMessage != null) {
				Date timestamp = DateUtils.parseDate(message.formattedTime, "yyyy-MM-dd HH:mm:ss");
				Date preTimestamp = DateUtils.parseDate(preMessage.formattedTime, "yyyy-MM-dd HH:mm:ss");
				if (timestamp != null && preTimestamp != null) {
					// Seconds between this message and the one above. Example: 10:00:00 then
					// 10:01:30 gives 90, so no label; 10:00:00 then 10:02:00 gives 120, so today's
					// message is labelled "10:02". A negative gap from out-of-order times gives no
					// label.
					long interval = (timestamp.getTime() - preTimestamp.getTime()) / 1000;
					if (interval >= minGapSeconds) {
						if (DateUtils.isSameDay(message.formattedTime, currentTime)) {
							labelTime = DateUtils.formatDate(timestamp, "HH:mm");
						}else {
							// Messages from other days show their full stored time string.
							labelTime = message.formattedTime;
						}
					}
				}
			}
		}else { //第一条消息
			
			// The first row is always labelled when its time parses.
			MessageRecord message = this.messages.get(position);
			if (message != null) {
				Date timestamp = DateUtils.parseDate(message.formattedTime, "yyyy-MM-dd HH:mm:ss");
				if (timestamp != null) {
					if (DateUtils.isSameDay(message.formattedTime, currentTime)) {
						labelTime = DateUtils.formatDate(timestamp, "HH:mm");
					}else {
						labelTime = message.formattedTime;
					}
				}
			}
		}
		return labelTime;
	}
	
	/**
	 * Holds the received row's time, body and SIM views.
	 */
	private class ReceivedViewHolder {
		
		public TextView timeView;
		public TextView contentView;
		public ImageView simView;
		
		public ReceivedViewHolder(View rootView) {
			this.timeView = (TextView)rootView.findViewById(R.id.sms_time_textview);
			this.contentView = (TextView)rootView.findViewById(R.id.sms_content_textview);
			this.simView = (ImageView)rootView.findViewById(R.id.sms_sim_flag_imageview);
		}
	}
	
	/**
	 * Holds the sent row's views, including the sending text and the resend button.
	 */
	private class SentViewHolder {
		
		public TextView timeView;
		public TextView contentView;
		public ImageView simView;
		public TextView sendingView;
		public ImageButton failedButton;
		
		public SentViewHolder(View rootView) {
			this.timeView = (TextView)rootView.findViewById(R.id.sms_time_textview);
			this.contentView = (TextView)rootView.findViewById(R.id.sms_content_textview);
			this.simView = (ImageView)rootView.findViewById(R.id.sms_sim_flag_imageview);
			this.sendingView = (TextView)rootView.findViewById(R.id.sms_sending_textview);
			this.failedButton = (ImageButton)rootView.findViewById(R.id.sms_send_failed_imagebutton);
		}
	}
	
}
