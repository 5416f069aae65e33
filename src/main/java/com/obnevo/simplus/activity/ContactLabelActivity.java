/*
 * Lets the user pick a phone label type for one number and hands the choice back. The caller
 * passes the row "position" and the current "type". The list offers seven fixed ContactsContract
 * phone types, with the current selection marked by LabelAdapter. The right navigation action is
 * shown only while the selection differs from the original type and returns the selection; the
 * left action returns the original type. Both results echo the position back.
 */
package com.obnevo.simplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.adapter.LabelAdapter;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

import java.util.ArrayList;
import java.util.List;

public class ContactLabelActivity extends BaseActivity implements
		NavigationBarCallback {
	/**
	 * Public static codes. This class itself only passes REQUEST_CODE_LABEL_SELECT to
	 * ActivityUtils.finishWithResult.
	 */
	public static int REQUEST_CODE_LABEL = 100;
	public static int REQUEST_CODE_LABEL_SELECT = 101;

	private NavigationBarView navigationBarView;
	private ListView labelsListView;
	private List<Integer> labelTypes;
	private LabelAdapter labelAdapter;

	/**
	 * Index of the number being edited in the caller's list, returned unchanged.
	 */
	private int position;
	private int originalType;
	private int selectedType;

	/**
	 * The offered labels in display order. The first, TYPE_HOME, is the default.
	 */
	private int[] defaultLabelTypes = { ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
			ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
			ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
			ContactsContract.CommonDataKinds.Phone.TYPE_MAIN,
			ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME,
			ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
			ContactsContract.CommonDataKinds.Phone.TYPE_OTHER };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_label);

		BaseApplication.getInstance().addActivity(this);

		Intent intent = getIntent();
		if (intent != null) {
			position = intent.getIntExtra("position", 0);

			// A missing type extra defaults to TYPE_HOME.
			originalType = intent.getIntExtra("type", defaultLabelTypes[0]);
		}

		// A type of 0 (a custom label) is not in the list, so TYPE_HOME is preselected instead.
		// Because that then differs from originalType, the right action shows from the start.
		if (originalType == 0)
			selectedType = defaultLabelTypes[0];
		else {
			selectedType = originalType;
		}
		initViews();

		updateRightArea();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseApplication.getInstance().removeActivity(this);
	}

	@Override
	public void onLeftClick() {
		Intent intent = new Intent();
		// Cancelling returns the original type, which can be 0 when the number had a custom label.
		intent.putExtra("result", originalType);
		intent.putExtra("position", position);
		ActivityUtils.finishWithResult(this, intent, REQUEST_CODE_LABEL_SELECT);
	}

	@Override
	public void onRightClick() {
		Intent intent = new Intent();
		intent.putExtra("result", selectedType);
		intent.putExtra("position", position);
		ActivityUtils.finishWithResult(this, intent, REQUEST_CODE_LABEL_SELECT);
	}

	private void initViews() {
		navigationBarView = (NavigationBarView) findViewById(R.id.navigationbar_view);
		labelsListView = (ListView) findViewById(R.id.labels_listview);

		navigationBarView.setCallBack(this);

		buildLabelList();

		labelAdapter = new LabelAdapter(this, labelTypes, selectedType);

		labelsListView.setAdapter(labelAdapter);

		labelsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow labelTypes, which is built before the adapter.
				if (position < labelTypes.size()) {
					selectedType = labelTypes.get(position);

					labelAdapter.setSelectedLabel(selectedType);
					
					updateRightArea();
				}
			}
		});
	}

	private void buildLabelList() {
		labelTypes = new ArrayList<Integer>();

		for (int i = 0; i < defaultLabelTypes.length; i++) {
			labelTypes.add(defaultLabelTypes[i]);
		}
	}
	
	/**
	 * Hides the confirm action whenever the selection matches the starting type, including when
	 * the user picks it again.
	 */
	private void updateRightArea() {
		if (originalType == selectedType) {
			navigationBarView.setRightAreaHidden(true);
		} else {
			navigationBarView.setRightAreaHidden(false);
		}	
	}
}
