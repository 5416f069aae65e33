/*
 * Shows the tones of one category (text tones or ringtones), marks the saved choice, and saves and
 * plays a tone when it is tapped. Every resume runs refresh, which marks the saved tone, appends
 * the bundled asset tones, and then starts a worker thread that fetches a JSON list of remote
 * tones and appends them on the UI thread. Each item's value starts with a source digit and a
 * slash: "0/" holds an asset file name and "2/" holds the absolute path of a saved file.
 * handleItemClick reads that digit to choose playAssetFile or playUri, and both reuse one
 * MediaPlayer, which onDestroy releases. After each append, the list view is resized to the full
 * height of its rows.
 */
package com.obnevo.simplus.activity;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.adapter.RingtoneAdapter;
import com.obnevo.simplus.api.ApiConfig;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.PickerItem;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.util.log.LogUtils;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

import org.json.JSONArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists and plays the bundled and the downloadable tones for one category: type 1 means text
 * tones, any other value means ringtones.
 */
public class RingtonesActivity extends BaseActivity {

    /**
     * Base media URL plus a fixed path; loadListedTones picks this list or the next one by type.
     */
    private final String ringtoneListUrl = ApiConfig.Endpoints.mediaUrl + "/SIMPlus/Ringtones/MP3/ringtone.json";
    private final String texttoneListUrl = ApiConfig.Endpoints.mediaUrl + "/SIMPlus/Ringtones/MP3/texttone.json";

    /**
     * 1 means text tones and any other value means ringtones; it picks the title, the settings
     * key, the asset folder, the remote list and the download folder.
     */
    private int type;
    private NavigationBarView navigationBar;
    private RingtoneAdapter adapter;
    private ListView ringtonesListView;
    /**
     * Created on the first play, reset before each later play, released in onDestroy; it stays
     * null until a tone is tapped.
     */
    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtones);
        BaseApplication.getInstance().addActivity(this);

        Intent intent = getIntent();
        if (intent != null) {
            // getIntExtra returns 0 when the extra is absent, so a launch without "type" shows
            // ringtones.
            type = intent.getIntExtra("type", 0);
        }

        initViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only once after onCreate; each run appends its items to the
        // adapter.
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.getInstance().removeActivity(this);

        if (mediaPlayer != null) {
            // The player is kept across plays, so its native resources are only freed here.
            mediaPlayer.release();
        }
    }

    private void initViews() {
        navigationBar = (NavigationBarView) findViewById(R.id.navigationbar_view);
        if (type == 1) {
            navigationBar.setTitle(getString(R.string.str_voice_settings_texttone_cell));
        } else {
            navigationBar.setTitle(getString(R.string.str_voice_settings_ringtone_cell));
        }

        navigationBar.setCallBack(new NavigationBarCallback() {
            @Override
            public void onLeftClick() {
                ActivityUtils.finishActivity(RingtonesActivity.this);
            }

            @Override
            public void onRightClick() {

            }
        });

        ringtonesListView = (ListView) findViewById(R.id.ringtones_listview);
        adapter = new RingtoneAdapter(this, type);
        ringtonesListView.setAdapter(adapter);
        ringtonesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's position is turned back into its PickerItem inside
                // handleItemClick.
                handleItemClick(position);
            }
        });
    }

    /**
     * The saved tone is set on the adapter before any item is added; the remote items always
     * arrive last, after the worker thread posts them.
     */
    private void refresh() {
        loadSelectedTone();

        loadAssetTones();

        loadListedTones();
    }

    /**
     * Puts the stored tone value for this type on the adapter. When nothing is stored (null or
     * empty), it calls the setter with null and reads the getter again, so whatever
     * SettingsManager returns in that case becomes the playing value.
     */
    private void loadSelectedTone() {

        String selectedUrl;
        if (type == 1) {
            selectedUrl = SettingsManager.getInstance().getTexttone();
        } else {
            selectedUrl = SettingsManager.getInstance().getRingtone();
        }
        if (selectedUrl != null && selectedUrl.length() > 0) {
            adapter.setPlayingUrl(selectedUrl);
        } else {
            //load default tone
            if (type == 1) {
                SettingsManager.getInstance().setTexttone(null);
                selectedUrl = SettingsManager.getInstance().getTexttone();
            } else {
                SettingsManager.getInstance().setRingtone(null);
                selectedUrl = SettingsManager.getInstance().getRingtone();
            }
            adapter.setPlayingUrl(selectedUrl);
        }
    }

    private void loadAssetTones() {
        try {
            String dirPath = "ringtones";
            if (type == 1) {
                dirPath = "texttones";
            }
            // Lists the files directly inside the "ringtones" or "texttones" asset folder.
            String[] fileNames = getAssets().list(dirPath);
            if (fileNames != null && fileNames.length > 0) {
                for (String fileName : fileNames) {
                    PickerItem pickerItem = toneItem(fileName);
                    // The value for an asset named "Bell-soft.mp3" is "0/Bell-soft.mp3";
                    // handleItemClick drops the first two characters to get the file name back.
                    pickerItem.value = "0" + "/" + fileName;
                    pickerItem.enabled = true;
                    adapter.addRingtone(pickerItem);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs even when listing the assets threw, so the height always matches the current row
        // count.
        fitListViewHeight(ringtonesListView);
    }

    /**
     * A name such as "Bell-soft.mp3" gets the title "Bell" and the subtitle "Bell-soft"; a name
     * with no dash is used whole as the title.
     */
    private static PickerItem toneItem(String fileName) {
        String[] nameParts = fileName.split("-");
        PickerItem pickerItem = new PickerItem();
        if (nameParts != null && nameParts.length > 1) {
            pickerItem.title = nameParts[0];
        } else {
            pickerItem.title = fileName;
        }
        pickerItem.subtitle = PhoneUtils.stripExtension(fileName);
        return pickerItem;
    }

    /**
     * Fetches the list of downloadable tones for this type off the main thread and adds them after
     * the bundled ones. The list is a JSON array of file URLs. A tone whose file is already in
     * files/sounds/ringtones or files/sounds/texttones (where RingtoneAdapter saves a download) is
     * listed enabled, with value "2/<that path>"; any other keeps its URL in iconUri, so that
     * tapping it downloads it.
     */
    private void loadListedTones() {
        final String listUrl = type == 1 ? texttoneListUrl : ringtoneListUrl;
        // Lives under the app's private files directory, with one folder for each type.
        final File dir = new File(getFilesDir(), type == 1 ? "sounds/texttones" : "sounds/ringtones");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Items are collected on the worker thread and only handed to the adapter inside
                // runOnUiThread, because adapter and view changes belong on the UI thread.
                final List<PickerItem> listed = new ArrayList<PickerItem>();
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(listUrl).openConnection();
                    conn.setRequestMethod("GET");
                    // A non-success HTTP status makes getInputStream throw, which lands in the
                    // catch below.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // Lines are joined without newlines; the JSON array parses the same either
                    // way.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                    JSONArray urls = new JSONArray(builder.toString());
                    for (int index = 0; index < urls.length(); index++) {
                        String url = urls.getString(index);
                        // The name is the text after the last '/', so ".../MP3/Bell-soft.mp3"
                        // gives "Bell-soft.mp3", with title "Bell" and subtitle "Bell-soft".
                        PickerItem pickerItem = toneItem(url.substring(url.lastIndexOf('/') + 1));
                        // The saved copy is looked up as subtitle plus ".mp3", whatever extension
                        // the URL had.
                        File file = new File(dir, pickerItem.subtitle + ".mp3");
                        // A disabled item gets no value; handleItemClick sends it to the download
                        // branch because iconUri is set.
                        pickerItem.enabled = file.exists();
                        if (pickerItem.enabled) {
                            pickerItem.value = "2/" + file.getAbsolutePath();
                        }
                        pickerItem.iconUri = url;
                        listed.add(pickerItem);
                    }
                } catch (Exception e) {
                    LogUtils.logException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Posted even when the fetch failed, in which case only the resize runs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (PickerItem pickerItem : listed) {
                            adapter.addRingtone(pickerItem);
                        }
                        fitListViewHeight(ringtonesListView);
                    }
                });
            }
        }).start();
    }

    /**
     * An enabled item is saved as this type's tone, marked on the adapter and played. A disabled
     * item that has a URL is downloaded through the adapter instead. A value whose first character
     * is neither "0" nor "2" is neither saved nor played.
     */
    private void handleItemClick(int position) {
        PickerItem item = (PickerItem) adapter.getItem(position);
        if (item != null && item.enabled) {
            // value is "<source>/<name>": 0 = bundled asset, 2 = content uri
            String toneType = item.value.substring(0, 1);
            if (toneType.equals("0")) {
                String toneName = item.value.substring(2, item.value.length());
                if (type == 1) {
                    SettingsManager.getInstance().setTexttone(item.value);
                } else {
                    SettingsManager.getInstance().setRingtone(item.value);
                }
                adapter.setPlayingUrl(item.value);
                playAssetFile(toneName);

            } else if (toneType.equals("2")) {
                // For a value built in loadListedTones, this strips "2/" and leaves the absolute
                // file path that playUri parses.
                String toneName = item.value.substring(2, item.value.length());
                if (type == 1) {
                    SettingsManager.getInstance().setTexttone(item.value);
                } else {
                    SettingsManager.getInstance().setRingtone(item.value);
                }
                adapter.setPlayingUrl(item.value);
                playUri(toneName);

            }
        } else if (item != null && item.iconUri != null && item.iconUri.length() > 0) {
            adapter.downloadAt(position);
        }
    }

    /**
     * reset returns a used player to its idle state so that a new data source can be set; without
     * it, setDataSource on a started player would fail.
     */
    private void playAssetFile(String tonePath) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }

        try {

            String dirPath = "ringtones";
            if (type == 1) {
                dirPath = "texttones";
            }
            // openFd only works for assets stored uncompressed in the APK; otherwise it throws an
            // IOException and nothing plays.
            AssetFileDescriptor afd = getAssets().openFd(dirPath + "/" + tonePath);
            // The offset and length are needed because the asset is a region inside the APK file,
            // not a file of its own.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.setLooping(false);
            // prepare blocks the calling thread, here the UI thread, until the source is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void playUri(String tonesUri) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }

        try {
            mediaPlayer.setDataSource(this, Uri.parse(tonesUri));
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the list's height to the sum of all row heights plus the dividers between them, so
     * every row fits without inner scrolling. For example, 3 rows of 120 px with a 2 px divider
     * give 360 + 2 × 2 = 364 px.
     */
    private void fitListViewHeight(ListView listView) {
        if (listView == null) return;

        RingtoneAdapter adapter = (RingtoneAdapter)listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i=0; i<adapter.getCount(); i++) {
            // Passing a null convertView builds a fresh row each time, only to be measured.
            final View localView = adapter.getView(i, null, listView);
            // A MeasureSpec of 0 is UNSPECIFIED, so each row reports its natural height.
            localView.measure(0, 0);
            totalHeight += localView.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount()-1));
        listView.setLayoutParams(params);
    }
}
