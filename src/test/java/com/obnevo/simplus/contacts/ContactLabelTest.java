package com.obnevo.simplus.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.TestSupport;
import com.obnevo.simplus.activity.ContactLabelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The label picker: confirm shows only while the choice differs; confirming returns it. */
@RunWith(RobolectricTestRunner.class)
public class ContactLabelTest {

    @Test
    public void pickAndConfirmALabel() {
        Intent start = new Intent(TestSupport.app(), ContactLabelActivity.class)
                .putExtra("position", 2).putExtra("type", Phone.TYPE_MOBILE);
        ContactLabelActivity picker = Robolectric.buildActivity(ContactLabelActivity.class, start).setup().get();
        ListView labels = (ListView) picker.findViewById(R.id.labels_listview);
        View confirm = picker.findViewById(R.id.right_area_layout);
        assertEquals(View.GONE, confirm.getVisibility());

        labels.performItemClick(labels.getChildAt(1), 1, 1);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertTrue(TestSupport.waitFor(() -> labels.getChildAt(1).findViewById(R.id.label_check_imageview)
                .getVisibility() == View.VISIBLE));
        labels.performItemClick(labels.getChildAt(2), 2, 2);
        assertEquals(View.GONE, confirm.getVisibility());
        labels.performItemClick(labels.getChildAt(1), 1, 1);

        confirm.performClick();
        assertEquals(101, shadowOf(picker).getResultCode());
        assertEquals(Phone.TYPE_WORK, shadowOf(picker).getResultIntent().getIntExtra("result", 0));
        assertEquals(2, shadowOf(picker).getResultIntent().getIntExtra("position", 0));
    }
}
