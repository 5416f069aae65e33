package com.obnevo.simplus.calls;

import static com.obnevo.simplus.TestSupport.visibleTexts;
import static com.obnevo.simplus.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.TestSupport;
import com.obnevo.simplus.activity.CallActivity;
import com.obnevo.simplus.activity.MainActivity;
import com.obnevo.simplus.box.SimBox;
import com.obnevo.simplus.data.MessageRecord;
import com.obnevo.simplus.data.sms.SmsDbManager;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.services.SIMPlusService;
import com.obnevo.simplus.vendors.pulllistview.PullToRefreshListView;
import com.obnevo.simplus.widget.tabview.TabMessagesView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A call-log row calls the number back on the SIM picked; delete-all empties the call log. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealtimeAudio.class)
public class CallLogTest {

    @Test
    public void callBackThenDeleteAll() {
        CallState.CallInfo earlier = new CallState.CallInfo();
        earlier.text = "10086";
        earlier.param = 1;
        earlier.type = 4;
        earlier.connectTime = System.currentTimeMillis() - 60000;
        SmsDbManager.getInstance().saveMessage(new MessageRecord(earlier));
        SimBox box = TestSupport.bondBox();
        ServiceController<SIMPlusService> service = Robolectric.buildService(SIMPlusService.class).create();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> CallState.getInstance().isChannelActive(2)));

        main.findViewById(R.id.segment_second_textview).performClick();
        ListView list = (ListView) ((PullToRefreshListView) main.findViewById(R.id.messages_listview)).getRefreshableView();
        View row = KeypadCallTest.row(list, "10086");
        list.performItemClick(row, list.getPositionForView(row), 0);
        Dialog sims = ShadowDialog.getLatestDialog();
        sims.findViewById(102).performClick();
        Activity call = KeypadCallTest.openScreen(CallActivity.class);
        String screen = visibleTexts(call.getWindow().getDecorView());
        assertTrue(screen, screen.contains("10086") && screen.contains("SIM 2"));
        call.findViewById(R.id.default_end_call_imagebutton).performClick();
        assertTrue(waitFor(() -> rows(list) == 2));

        View tab = list;
        while (!(tab instanceof TabMessagesView)) {
            tab = (View) tab.getParent();
        }
        tab.findViewById(R.id.right_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(waitFor(() -> rows(list) == 0));
        service.destroy();
    }

    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
