/*
 * Lists ringtone PickerItems, shows each item's download state and a check mark on the item whose
 * value equals playingUrl. A tap on a row's download button marks the item as downloading and
 * starts DownloadRingtoneIntentService with the name, source URI and target directory, then
 * registers the adapter as that service's listener. Results come back through onDownloadFinished,
 * are re-posted to the handler, and update the item found by name in the map: what 1 marks it
 * downloaded and rewrites its value, while what 2 only clears the downloading flag.
 */
package com.obnevo.simplus.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.data.PickerItem;
import com.obnevo.simplus.services.DownloadRingtoneIntentService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RingtoneAdapter extends BaseAdapter implements DownloadRingtoneIntentService.DownloadListener {
	
	private Context context;
	private LayoutInflater inflater;
	
	/**
	 * 1 sends downloads to the texttones directory; any other value uses the ringtones directory.
	 */
	private int type;
	private List<PickerItem> ringtones;
	/**
	 * Keyed by subtitle, which is also the name sent to and returned by the download service.
	 */
	private Map<String, PickerItem> ringtoneMap;
	/**
	 * Compared against each item's value; null hides every check mark.
	 */
	private String playingUrl;
	
	public RingtoneAdapter(Context context, int type) {
		this.ringtones = new ArrayList<PickerItem>();
		this.ringtoneMap = new HashMap<String, PickerItem>();
		this.context = context;
		this.type = type;
		this.inflater = LayoutInflater.from(context);
	}
	
	public void addRingtone(PickerItem ringtone) {
		// A ringtone whose subtitle is already present is dropped, though the list still
		// refreshes.
		if (!ringtoneMap.containsKey(ringtone.subtitle)) {
			ringtones.add(ringtone);
			ringtoneMap.put(ringtone.subtitle, ringtone);
		}
		this.notifyDataSetChanged();
	}
	
	public void setPlayingUrl(String playingUrl) {
		this.playingUrl = playingUrl;
		this.notifyDataSetChanged();
	}
	
	/**
	 * 下载指定的铃音
	 */
	public void downloadAt(int index) {
		// Unlike the row button, this starts the download without setting downloading, so no
		// progress animation shows for it.
		if (index < ringtones.size()) {
			//下载当前的铃音
			startDownloadService(ringtones.get(index));
		}
	}
	
	@Override
	public int getCount() {
		return ringtones != null ? ringtones.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return ringtones != null && position < ringtones.size() ? ringtones.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Every call inflates a new row and holder, ignoring convertView.
		View view = this.inflater.inflate(R.layout.cell_ringtone, null);
		RingtoneViewHolder viewHolder = new RingtoneViewHolder(view);
		if (ringtones != null && position < ringtones.size()) {
			PickerItem ringtone = ringtones.get(position);
			if (ringtone != null) {
				//显示铃音名称，决定是否显示下载按钮
				viewHolder.nameView.setText(ringtone.subtitle);
				// The downloading check below sets this button's visibility again and decides the
				// final state.
				viewHolder.downloadButton.setVisibility(ringtone.enabled ? View.GONE : View.VISIBLE);
			}
			
			//设置下载标记样式
			if (ringtone.downloading) {
				viewHolder.downloadingButton.setVisibility(View.VISIBLE);
				viewHolder.downloadButton.setVisibility(View.GONE);
				// The button's drawable must be an AnimationDrawable, otherwise the cast throws.
				startDownloadAnimation(viewHolder.downloadingButton);
			}else {
				viewHolder.downloadingButton.setVisibility(View.GONE);
				if (ringtone.enabled) {
					viewHolder.downloadButton.setVisibility(View.GONE);
				}else {
					viewHolder.downloadButton.setVisibility(View.VISIBLE);
				}
				stopDownloadAnimation(viewHolder.downloadingButton);
			}
			
			//设置已选中的标志
			if (playingUrl == null) {
				viewHolder.checkView.setVisibility(View.GONE);
			}else if (playingUrl.equals(ringtone.value)) {
				viewHolder.checkView.setVisibility(View.VISIBLE);
			}else {
				viewHolder.checkView.setVisibility(View.GONE);
			}
			
			//为下载按钮添加事件处理代码
			viewHolder.downloadButton.setTag(position);
			viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The position comes from the tag set at bind time.
					int position = (Integer)v.getTag();
					markDownloading(position);
				}
			});
		}
		
		return view;
	}
	
	/*
	 * 将下载结果消息转交给 handler 处理
	 */
	@Override
	public void onDownloadFinished(Message msg) {
		// Re-posts the result so the state change and refresh run on the handler's looper rather
		// than on the caller's thread.
		this.handler.sendMessage(msg);
	}
	
	/**
	 * Handler(Callback) binds to the looper of the thread that constructs the adapter.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			// What 1 carries the service's Intent; the item is enabled and its value becomes "2/"
			// plus localUrl, e.g. "files/a.ogg" gives "2/files/a.ogg". What 2 carries only the
			// name.
			if (msg.what == 1) {
				Intent intent = (Intent)msg.obj;
				if (intent != null) {
					String ringtoneName = intent.getStringExtra("name");
					String ringtoneLocalUrl = intent.getStringExtra("localUrl");
					if (ringtoneMap.containsKey(ringtoneName)) {
						PickerItem ringtone = ringtoneMap.get(ringtoneName);
						ringtone.downloading = false;
						ringtone.enabled = true;
						ringtone.value = "2/" + ringtoneLocalUrl;
					}
				}
			}else if (msg.what == 2) {
				String ringtoneName = (String)msg.obj;
				if (ringtoneMap.containsKey(ringtoneName)) {
					PickerItem ringtone = ringtoneMap.get(ringtoneName);
					ringtone.downloading = false;
				}
			}
			notifyDataSetChanged();
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});

	private void startDownloadAnimation(ImageButton imageButton) {
		AnimationDrawable animDrawable = (AnimationDrawable)imageButton.getDrawable();
		if (animDrawable != null) {
			animDrawable.start();
		}
	}
	
	private void stopDownloadAnimation(ImageButton imageButton) {
		AnimationDrawable animDrawable = (AnimationDrawable)imageButton.getDrawable();
		if (animDrawable != null) {
			animDrawable.stop();
		}
	}
	
	/**
	 * 修改为下载状态
	 */
	private void markDownloading(int index) {
		if (index < ringtones.size()) {
			//修改下载标志
			PickerItem ringtone = ringtones.get(index);
			ringtone.downloading = true;
			notifyDataSetChanged();
			
			//开始下载
			startDownloadService(ringtone);
		}
	}
	
	private void startDownloadService(PickerItem ringtone) {
		//启动下载服务
		String descName = "/sounds/ringtones";
		// Example: type 1 gives a localUrl of the app's files directory plus "/sounds/texttones".
		if (type == 1) {
			descName = "/sounds/texttones";
		}
				
		Intent intent = new Intent(context, DownloadRingtoneIntentService.class);
		intent.putExtra("name", ringtone.subtitle);
		intent.putExtra("serviceUrl", ringtone.iconUri);
		intent.putExtra("localUrl", context.getFilesDir().getAbsolutePath() + descName);
		context.startService(intent);                                        
		
		// The listener is set after the service has been started.
		DownloadRingtoneIntentService.setListener(this);
	}
	
	/**
	 * Holds the row's name, progress, download and check views for a single getView call.
	 */
	private class RingtoneViewHolder {
		
		public TextView nameView;
		public ImageButton downloadingButton;
		public ImageButton downloadButton;
		public ImageView checkView;
		
		public RingtoneViewHolder(View rootView) {
			this.nameView = (TextView)rootView.findViewById(R.id.ringtone_name_textview);
			this.downloadingButton = (ImageButton)rootView.findViewById(R.id.ringtone_downloading_imagebutton);
			this.downloadButton = (ImageButton)rootView.findViewById(R.id.ringtone_download_imagebutton);
			this.checkView = (ImageView)rootView.findViewById(R.id.ringtone_check_imageview);
		}
	}
}
