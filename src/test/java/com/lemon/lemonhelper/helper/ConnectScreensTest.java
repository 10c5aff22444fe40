/*
 * These tests drive the gamepad connection screens under Robolectric. Each test builds an
 * activity, feeds it Bluetooth state or broadcasts, taps list rows and compares the texts each row
 * shows. rows and texts flatten every list child into its TextView texts joined by "|", found
 * replays discovery broadcasts, and confirm presses OK on the latest alert; rows, tap and found
 * idle the main looper before the view is read. The shadowed default adapter and
 * ApplicationMain.mController keep state between the steps of a test, so connection changes are
 * awaited before the list is read again.
 */
package com.lemon.lemonhelper.helper;

import static com.belrorix.gamepad.GamepadHost.await;
import static com.belrorix.gamepad.GamepadHost.pad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrorix.gamepad.GamepadHost;
import com.lemon.lemonhelper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Connecting a gamepad from the app's screens, one test a job. */
@RunWith(RobolectricTestRunner.class)
public class ConnectScreensTest {
    /**
     * The application context; it resolves string resources and sends the test's broadcasts.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric shadows this default adapter, so tests can switch it on or off and set its
     * bonded devices through shadowOf(bt).
     */
    private final BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void bindGamepadService() {
        // Runs before every test, so each test starts with the gamepad service bound.
        GamepadHost.bindService();
    }

    /**
     * Expected texts come from resources, so the assertions follow the app's strings rather than
     * literals.
     */
    private String s(int id) {
        return app.getString(id);
    }

    /** The texts of each row the list shows, joined by "|". */
    private static List<String> rows(ListView list) {
        // Pending main-looper work runs first, so adapter changes posted by receivers or the
        // service show up in the child views before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // texts puts "|" before every TextView, so substring(1) drops only the leading one; a
            // row with "Speaker", its address and an empty status reads
            // "Speaker|00:11:22:33:44:03|".
            rows.add(texts(list.getChildAt(i)).substring(1));
        }
        return rows;
    }

    /**
     * Walks the view tree depth first, so the texts come out in layout order.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "|" + ((TextView) view).getText();
        }
        String texts = "";
        // A view that is neither a TextView nor a ViewGroup never enters the loop and adds "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    private static void tap(ListView list, int position) {
        // getChildAt counts only the visible children, so the first visible position is
        // subtracted, while performItemClick gets the adapter position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(ExpandableListView list, int group, int child) {
        // The flat position counts group headers too; with rows paired, Lemon Joys, available,
        // Speaker, LEMONJOYS, group 1 child 0 is flat position 3 (Speaker) and child 1 is 4.
        tap(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
    }

    /**
     * Sends one ACTION_FOUND per device, in order, and then discovery-finished; the idle lets the
     * screen's receivers handle all of them before the caller asserts.
     */
    private void found(BluetoothDevice... devices) {
        for (BluetoothDevice device : devices) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // The finished broadcast is what the device-list test expects to close the search progress
        // dialog.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the disconnect dialog with its OK button. */
    private void confirm() {
        // The message and the positive button text are checked before the click, so the tap can
        // only land on the disconnect prompt.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.sure_disconnected_bluetooth), shadowOf(dialog).getMessage());
        assertEquals(s(R.string.toast_ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void hidOpensBluetoothSettingsAndSppTheDeviceList() {
        ConnectActivity a = Robolectric.setupActivity(ConnectActivity.class);
        a.findViewById(R.id.btn_hid).performClick();
        // getNextStartedActivity hands out started intents one at a time in order, so the read
        // after the second click sees the SPP screen's intent.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.btn_spp).performClick();
        assertEquals(BluetoothDeviceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceListConnectsAFoundPadAndDisconnectsIt() throws Exception {
        // With Bluetooth off, the screen asks for it to be enabled through startActivityForResult,
        // which is read back below.
        shadowOf(bt).setEnabled(false);
        ActivityController<BluetoothDeviceActivity> screen = Robolectric.buildActivity(BluetoothDeviceActivity.class).setup();
        Intent enable = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The bonded set is there once Bluetooth is on.
        shadowOf(bt).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(
                pad("00:11:22:33:44:01", "Lemon Joys"), pad("00:11:22:33:44:02", null))));
        // The adapter is turned on before RESULT_OK is delivered, as if the user accepted the
        // request.
        shadowOf(bt).setEnabled(true);
        shadowOf(screen.get()).receiveResult(enable, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothDeviceActivity a = screen.get();
        ExpandableListView list = (ExpandableListView) a.findViewById(R.id.bluetoothdevice_expandlistview);
        String paired = s(R.string.paireddevices), available = s(R.string.availabledevices);
        String lemonJoys = "Lemon Joys|00:11:22:33:44:01|" + paired;
        // Only the named bonded pad gets a row; the bonded device made with a null name is not
        // expected in the list.
        assertEquals(Arrays.asList(paired, lemonJoys, available), rows(list));

        a.findViewById(R.id.search_btn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The search button both shows a progress dialog and starts discovery on the adapter.
        assertTrue(progress.isShowing() && bt.isDiscovering());
        BluetoothDevice speaker = pad("00:11:22:33:44:03", "Speaker"), lemonjoys = pad("00:11:22:33:44:04", "LEMONJOYS");
        // lemonjoys is reported twice, but the expected rows hold it once, so a repeated discovery
        // of the same device adds no row.
        found(speaker, lemonjoys, lemonjoys);
        assertFalse(progress.isShowing());
        String speakerRow = "Speaker|00:11:22:33:44:03|";
        assertEquals(Arrays.asList(paired, lemonJoys, available, speakerRow, "LEMONJOYS|00:11:22:33:44:04|"), rows(list));

        // Flat position 3 is Speaker; this tap only yields the connecting toast, and Speaker stays
        // under the available group afterwards.
        tap(list, 1, 0);
        assertEquals(s(R.string.connecting), ShadowToast.getTextOfLatestToast());
        tap(list, 1, 1);
        // The connection completes asynchronously, so the test polls for the connected toast
        // instead of asserting at once.
        await(() -> ShadowToast.showedToast(s(R.string.connected_bluetooth)));
        // Once connected, LEMONJOYS leaves the available group and sits first under the paired
        // header, with the connected text as its status.
        assertEquals(Arrays.asList(paired, "LEMONJOYS|00:11:22:33:44:04|" + s(R.string.connected_bluetooth), lemonJoys,
                available, speakerRow), rows(list));
        // The test expects getInfo(1) to read 1 after this one connection and 0 after the
        // disconnect below.
        assertEquals(1, ApplicationMain.mController.getInfo(1));

        // Group 0 child 0 is the connected pad at the top; tapping a connected row opens the
        // disconnect prompt.
        tap(list, 0, 0);
        confirm();
        await(() -> ApplicationMain.mController.getInfo(1) == 0);
        assertEquals(s(R.string.disconnected_bluetooth), ShadowToast.getTextOfLatestToast());
        // After the disconnect, the LEMONJOYS row is gone from both groups, not moved back under
        // the available group.
        assertEquals(Arrays.asList(paired, lemonJoys, available, speakerRow), rows(list));

        // Connecting through the controller, outside the screen, checks that a newly created
        // device list shows a connection it did not make itself.
        ApplicationMain.mController.connectToDevice("00:11:22:33:44:01", true);
        await(() -> ApplicationMain.mController.getInfo(1) == 1);
        ExpandableListView reopened = (ExpandableListView) Robolectric.setupActivity(BluetoothDeviceActivity.class)
                .findViewById(R.id.bluetoothdevice_expandlistview);
        assertEquals(Arrays.asList(paired, "Lemon Joys|00:11:22:33:44:01|" + s(R.string.connected_bluetooth), available),
                rows(reopened));
    }

    @Test
    public void deviceListClosesOnBackWithoutBluetooth() {
        // This Robolectric flag makes the default adapter report no Bluetooth support for this
        // test.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothDeviceActivity a = Robolectric.setupActivity(BluetoothDeviceActivity.class);
        assertEquals(s(R.string.not_support_bluetooth), ShadowToast.getTextOfLatestToast());
        // With no Bluetooth, the back key must still finish the screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void connectDeviceListsConnectsAndDisconnectsPads() throws Exception {
        pad("00:11:22:33:44:01", "Lemon Joys");
        // The pad is connected before the screen opens, so the first list already shows it as
        // connected.
        ApplicationMain.mController.connectToDevice("00:11:22:33:44:01", true);
        await(() -> ApplicationMain.mController.getInfo(1) == 1);
        ConnectDeviceActivity a = Robolectric.setupActivity(ConnectDeviceActivity.class);
        ListView list = (ListView) a.findViewById(R.id.lv_device);
        // Child 0 of the list is the header, which holds two texts; the device rows follow it.
        String header = s(R.string.lbl_connect_handler) + "|" + s(R.string.lbl_click_add_handler);
        // Here the status is appended to the address text after two spaces, not kept as its own
        // TextView as in the device list.
        String connected = "  " + s(R.string.connected_bluetooth);
        assertEquals(Arrays.asList(header, "Lemon Joys|00:11:22:33:44:01" + connected), rows(list));
        // Reflection reaches the manager's private ServiceConnection and bound service, so the
        // test can drop the binding and restore it with the same binder.
        Object manager = ReflectionHelpers.getField(a, "mGamePadManager");
        ServiceConnection connection = ReflectionHelpers.getField(manager, "mServiceConnection");
        IBinder binder = ((IInterface) ReflectionHelpers.getField(manager, "mService")).asBinder();
        connection.onServiceDisconnected(null);
        connection.onServiceConnected(null, binder);
        // After the service comes back, the list is rebuilt with the same rows.
        assertEquals(Arrays.asList(header, "Lemon Joys|00:11:22:33:44:01" + connected), rows(list));

        // Position 0 is the header; tapping it shows a progress dialog and starts discovery.
        tap(list, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && bt.isDiscovering());
        // Of the two devices found, only LEMONJOYS gets a row, and it shows as connected; Speaker
        // never appears in this list.
        found(pad("00:11:22:33:44:03", "Speaker"), pad("00:11:22:33:44:04", "LEMONJOYS"));
        await(() -> rows(list).size() == 3);
        assertEquals(Arrays.asList(header, "Lemon Joys|00:11:22:33:44:01" + connected,
                "LEMONJOYS|00:11:22:33:44:04" + connected), rows(list));
        // With both pads connected, the test expects getInfo(1) to read 2.
        assertEquals(2, ApplicationMain.mController.getInfo(1));

        // Position 1 is Lemon Joys; after the confirmed disconnect its row stays in the list with
        // the disconnected status, unlike in the device list.
        tap(list, 1);
        confirm();
        // The await also waits for the row text, because the status in the row can change after
        // the controller's value does.
        await(() -> ApplicationMain.mController.getInfo(1) == 1 && rows(list).get(1).endsWith(s(R.string.disconnected_bluetooth)));
        assertEquals(Arrays.asList(header, "Lemon Joys|00:11:22:33:44:01  " + s(R.string.disconnected_bluetooth),
                "LEMONJOYS|00:11:22:33:44:04" + connected), rows(list));

        a.findViewById(R.id.tv_help).performClick();
        assertEquals(HelperAcitivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
