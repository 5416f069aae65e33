/*
 * Lets the user pick an app language from the bundled asset json/Language.json and applies it.
 * loadLanguages parses that asset into Attachment entries, reusing id, path, mimeType and title to
 * hold the JSON "index", "localization", "country" and "display" fields. A tap in the list stores
 * the entry's id in selectedIndex and shows the navigation bar's right action only when that id
 * differs from the stored setting. Pressing the right action runs applyLanguage, which changes the
 * resource locale, saves the index in SettingsManager, broadcasts ACTION_LANGUAGE_CHANGED and
 * closes the screen. MainActivity also calls the static updateLocale to reapply the stored index.
 */
package com.obnevo.simplus.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.adapter.LanguageAdapter;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.Attachment;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.util.JsonUtils;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageSettingsActivity extends BaseActivity implements NavigationBarCallback {
    
    private NavigationBarView navigationBar;
    
    private ListView languageListView;
    private LanguageAdapter adapter;
    
    private List<Attachment> languages;
    /**
     * Holds the JSON "index" value (Attachment.id) of the chosen entry, not its list position; it
     * starts as the stored setting.
     */
    private int selectedIndex;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_settings);
        
        BaseApplication.getInstance().addActivity(this);
        
        initView();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        BaseApplication.getInstance().removeActivity(this);
    }
    
    @Override
    public void onLeftClick() {
        ActivityUtils.finishActivity(this);
    }
    
    @Override
    public void onRightClick() {
        applyLanguage();
    }

    private void initView() {
        bindViews();
        // Hidden at first because nothing has changed yet; the item listener shows it only after a
        // different language is tapped.
        navigationBar.setRightAreaHidden(true);
        
        languages = loadLanguages(this);
        selectedIndex = SettingsManager.getInstance().getLanguageIndex();
        
        // The adapter gets the same list instance, so a list position in the click listener
        // indexes the same entry the row shows.
        adapter = new LanguageAdapter(this, languages);
        languageListView.setAdapter(adapter);
        
        adapter.setSelectedLanguage(selectedIndex);
    }
    
    private void bindViews() {
        navigationBar = (NavigationBarView) findViewById(R.id.navigationbar_view);
        navigationBar.setCallBack(this);
        
        languageListView = (ListView) findViewById(R.id.language_listview);
        
        languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Attachment language = languages.get(position);
                selectedIndex = language.id;
                
                // Compared with the stored setting, not with the previous tap, so tapping back to
                // the current language hides the apply action again.
                if (language.id == SettingsManager.getInstance().getLanguageIndex()) {
                    navigationBar.setRightAreaHidden(true);
                }
                else {
                    navigationBar.setRightAreaHidden(false);
                }

                adapter.setSelectedLanguage(selectedIndex);
            }
        });
    }
    
    /**
     * Reads the whole asset as UTF-8 and joins the lines without separators, which JSON tolerates.
     * An IOException returns an empty list. A JSONException part-way through returns the entries
     * parsed before it. Null entries are skipped.
     */
    private static List<Attachment> loadLanguages(Context context) {
        List<Attachment> languages = new ArrayList<>();
        try {
            InputStreamReader inputReader = new InputStreamReader(context.getAssets().open("json/Language.json"), "UTF-8");
            BufferedReader bufReader = new BufferedReader(inputReader);
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = bufReader.readLine()) != null) {
                builder.append(line);
            }
            bufReader.close();
            inputReader.close();
            
            JSONArray result = new JSONArray(builder.toString());
            for (int index = 0; index < result.length(); ++index) {
                JSONObject entry = result.getJSONObject(index);
                if (entry != null) {
                    Attachment language = new Attachment();
                    language.id = JsonUtils.getJsonInt(entry, "index");
                    language.path = JsonUtils.getJsonString(entry, "localization");
                    language.mimeType = JsonUtils.getJsonString(entry, "country");
                    language.title = JsonUtils.getJsonString(entry, "display");
                    
                    languages.add(language);
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return languages;
    }

    /**
     * The index is saved before the broadcast because MainActivity's receiver reads it back from
     * SettingsManager when it reapplies the locale and recreates itself.
     */
    private void applyLanguage() {
        updateLocale(this, selectedIndex);
        recreate();
        
        SettingsManager.getInstance().setLanguageIndex(selectedIndex);
        
        sendBroadcast(new Intent("ACTION_LANGUAGE_CHANGED"));
        
        ActivityUtils.finishActivity(this);
    }

    /**
     * Applies the language whose JSON "index" is languageIndex (not a list position).
     */
    public static void updateLocale(Context context, int languageIndex) {
        // Reparses the asset on every call and changes the configuration only for an entry whose
        // id equals languageIndex. If no entry matches, the locale stays as it is.
        for (Attachment language : loadLanguages(context)) {
            if (language.id != languageIndex) {
                continue;
            }
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            // Index 0 means the device default locale. Any other index builds the locale from
            // localization as language and country as region; for example, "fr" and "FR" give
            // fr_FR.
            if (languageIndex == 0) {
                configuration.setLocale(Locale.getDefault());
            }
            else {
                configuration.setLocale(new Locale(language.path, language.mimeType));
            }
            // Writes the changed configuration back to this context's Resources, so later string
            // lookups through it use the new locale.
            resources.updateConfiguration(configuration, displayMetrics);
        }
    }
}
