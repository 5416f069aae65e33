package com.obnevo.simplus.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.TestSupport;
import com.obnevo.simplus.activity.ContactAddToCurrentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Adding a number to an existing contact: the search narrows the list; confirming returns the id. */
@RunWith(RobolectricTestRunner.class)
public class AddToContactTest {

    @Test
    public void searchNarrowsAndConfirmReturnsTheContact() {
        TestContacts contacts = TestContacts.install();
        contacts.add("Alice Smith", "13800000001");
        int bob = contacts.add("Bob Jones", "13800000002", "13800000003");
        contacts.add("Carol White", "13800000004");
        Intent start = new Intent(TestSupport.app(), ContactAddToCurrentActivity.class).putExtra("number", "13700000000");
        ContactAddToCurrentActivity screen = Robolectric.buildActivity(ContactAddToCurrentActivity.class, start)
                .setup().get();
        ListView list = (ListView) screen.findViewById(R.id.contact_listview);
        EditText search = (EditText) screen.findViewById(R.id.contact_searchbar_edittext);
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 3));

        search.setText("zzz");
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 0));
        search.setText("bo");
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 1));
        assertTrue(TestSupport.visibleTexts(list).contains("Bob Jones"));
        assertTrue(contacts.allCursorsClosed());

        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertEquals(104, shadowOf(screen).getResultCode());
        assertEquals(bob, shadowOf(screen).getResultIntent().getIntExtra("contactId", -1));
    }
}
