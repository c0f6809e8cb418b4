/*
 * Tests drive the Bluetooth module's JS-facing functions (the ByJs members imported from IndexKt)
 * under Robolectric, against a host activity and an adapter described per test. Each test starts
 * the app and builds the adapter from a JSON description, which also initialises the module. It
 * then calls module functions and checks what the activity started, which permissions it
 * requested, and what reached the Recording callbacks. Found devices come in through
 * HostExample.found and broadcasts through sendBroadcast followed by HostExample.idle. Each test
 * ends by releasing the module.
 */
package uts.sdk.modules.wxyBluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uts.sdk.modules.wxyBluetooth.IndexKt.*;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import io.dcloud.uniplugin.example.HostExample;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.Recording;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * A classic device (type 1) with name, rssi and class set; the scan test expects major 0x0400,
     * subclass 0x0414 and the RENDER and AUDIO services from it.
     */
    private static final String SPEAKER = "{\"address\":\"00:11:22:33:44:55\",\"name\":\"Speaker\",\"rssi\":-60,\"deviceClass\":2360340,\"type\":1}";
    /**
     * A device of type 2 with no name, rssi or class; the scan test expects rssi -100, major and
     * subclass -1 and no services, the values the module gives for missing fields.
     */
    private static final String BAND = "{\"address\":\"66:77:88:99:AA:BB\",\"type\":2}";

    private Activity activity;
    /**
     * found gets scan results and events gets state and connection changes; each keeps its
     * invocations in calls for the assertions.
     */
    private final Recording found = new Recording();
    private final Recording events = new Recording();

    @Before
    public void startApp() {
        // The EnableNeedsConnect test replaces this activity with its own after this runs.
        activity = HostExample.startApp();
    }

    @After
    public void release() {
        // The release test shows this unregisters every receiver, so receivers and listeners from
        // one test do not reach the next.
        releaseBleByJs();
    }

    private BluetoothAdapter device(String args) {
        // The adapter is configured before initBleByJs runs, so init already sees the test's
        // flags; the receiver count asserted later is taken right after this init.
        BluetoothAdapter adapter = HostExample.device(JSON.parseObject(args));
        initBleByJs();
        return adapter;
    }

    private void radio(String action, BluetoothDevice device) {
        // State-change broadcasts pass a null device; the idle call lets the broadcast be handled
        // before the caller asserts.
        activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        HostExample.idle();
    }

    private JSONObject onlyItem(Object result) {
        // Each scan callback carries a JSON array string; this asserts it holds exactly one
        // device.
        JSONArray array = JSON.parseArray((String) result);
        assertEquals(1, array.size());
        return array.getJSONObject(0);
    }

    @Test
    public void queriesAnswerFromTheDevice() {
        BluetoothAdapter adapter = device("{\"bluetoothHardware\":true,\"networkLocation\":true,\"enabled\":true}");
        assertTrue(hasBluetoothHardwareByJs());
        // Only networkLocation was set, so GPS hardware is false while location hardware is true.
        assertFalse(hasGpsHardwareByJs());
        assertTrue(hasLocationHardwareByJs());
        assertFalse(isLocationEnabledByJs());
        assertTrue(isBluetoothEnabledByJs());
        assertFalse(isBluetoothDiscoveringByJs());
        // Switching to sensors-only mode makes isLocationEnabledByJs true, so location and
        // Bluetooth state are read from the device on each call.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
        shadowOf(adapter).setEnabled(false);
        assertTrue(isLocationEnabledByJs());
        assertFalse(isBluetoothEnabledByJs());
    }

    @Test
    public void opensSettingsInANewTaskAndAsksToEnableWithCode999() {
        device("{\"enabled\":true}");
        goToBleSettingsByJs();
        Intent ble = shadowOf(activity).getNextStartedActivity();
        goToLocationSettingsByJs();
        Intent location = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, ble.getAction());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, location.getAction());
        // ANDing both flags with NEW_TASK yields NEW_TASK only when both intents carry it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, ble.getFlags() & location.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        enableBluetoothByJs();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(999, request.requestCode);
    }

    @Test
    public void scanDeliversEachFoundDeviceUntilStopped() {
        BluetoothAdapter adapter = device("{\"enabled\":true,\"granted\":true}");
        // The speaker's JSON name "Speaker" is what the result shows instead of this name, while
        // the band, with no name in its JSON, shows "Band".
        shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")).setName("Device name");
        shadowOf(adapter.getRemoteDevice("66:77:88:99:AA:BB")).setName("Band");
        assertTrue(startScanByJs(found));
        HostExample.found(activity, adapter, JSON.parseObject(SPEAKER));
        HostExample.found(activity, adapter, JSON.parseObject(BAND));
        assertEquals(2, found.calls.size());

        JSONObject speaker = onlyItem(found.calls.get(0));
        assertEquals("Speaker", speaker.getString("name"));
        assertEquals("00:11:22:33:44:55", speaker.getString("deviceId"));
        assertEquals("00:11:22:33:44:55", speaker.getString("mac"));
        assertEquals(-60, speaker.getIntValue("rssi"));
        assertEquals("未配对", speaker.getString("bondName"));
        assertEquals("经典蓝牙", speaker.getString("deviceName"));
        assertEquals(0x0400, speaker.getIntValue("major"));
        assertEquals("音视频设备", speaker.getString("majorName"));
        assertEquals(0x0414, speaker.getIntValue("subClass"));
        assertEquals("蓝牙音箱", speaker.getString("subName"));
        assertEquals(List.of("RENDER", "AUDIO"), speaker.getJSONArray("serviceState").stream()
                .map(s -> ((JSONObject) s).getString("enName")).toList());

        JSONObject band = onlyItem(found.calls.get(1));
        assertEquals("Band", band.getString("name"));
        assertEquals(-100, band.getIntValue("rssi"));
        assertEquals("低功耗BLE", band.getString("deviceName"));
        assertEquals(-1, band.getIntValue("major"));
        assertEquals("未知设备", band.getString("majorName"));
        assertEquals(-1, band.getIntValue("subClass"));
        assertEquals(0, band.getJSONArray("serviceState").size());

        // Once scanning stops, another found speaker is not delivered and the count stays at 2.
        stopScanByJs();
        HostExample.found(activity, adapter, JSON.parseObject(SPEAKER));
        assertEquals(2, found.calls.size());
    }

    @Test
    public void scanIsRefusedWhileBluetoothIsOffOrPermissionsAreMissing() {
        BluetoothAdapter adapter = device("{\"enabled\":false,\"granted\":false}");
        // Takes any enable request made during init, so the next read returns the one
        // startScanByJs makes.
        shadowOf(activity).getNextStartedActivityForResult();
        assertFalse(startScanByJs(found));
        assertEquals(999, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        shadowOf(adapter).setEnabled(true);
        // With BLUETOOTH_SCAN already granted, the 1001 request lists exactly BLUETOOTH_CONNECT
        // and ACCESS_FINE_LOCATION, so only missing permissions are asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertFalse(startScanByJs(found));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertEquals(List.of(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION),
                List.of(request.requestedPermissions));
        // A refused scan never starts discovery on the adapter.
        assertFalse(adapter.isDiscovering());
    }

    /** Android 12+ starts the enable request only for an app that holds BLUETOOTH_CONNECT. */
    public static class EnableNeedsConnect extends Activity {
        @Override
        public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
            // Mirrors the platform: only the enable request is refused without BLUETOOTH_CONNECT;
            // every other intent goes on to the normal start.
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())
                    && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Need android.permission.BLUETOOTH_CONNECT permission");
            }
            super.startActivityForResult(intent, requestCode, options);
        }
    }

    @Test
    public void withBluetoothOffAndNoConnectPermissionItStartsAndAsksForPermissions() {
        activity = Robolectric.buildActivity(EnableNeedsConnect.class).setup().get();
        // The module works through the activity set here, so it sees the throwing
        // startActivityForResult.
        UTSAndroid.setUniActivity(activity);
        device("{\"enabled\":false}");
        // Init still leaves exactly one receiver registered even though the enable request throws
        // with Bluetooth off.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        assertFalse(startScanByJs(found));
        // startScanByJs then requests permissions with code 1001 instead of failing on the refused
        // enable request.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void stateAndConnectionChangesReachTheListenerOnce() {
        BluetoothAdapter adapter = device("{\"enabled\":true}");
        onBleStateChangeByJs(events);
        radio(BluetoothAdapter.ACTION_STATE_CHANGED, null);
        // The second identical state broadcast adds no event: the listener only hears when
        // availability or discovery changes.
        radio(BluetoothAdapter.ACTION_STATE_CHANGED, null);
        shadowOf(adapter).setEnabled(false);
        radio(BluetoothAdapter.ACTION_STATE_CHANGED, null);
        // Connection broadcasts reach the same listener, with the device address as deviceId and
        // connected true or false.
        radio(BluetoothDevice.ACTION_ACL_CONNECTED, adapter.getRemoteDevice("00:11:22:33:44:55"));
        radio(BluetoothDevice.ACTION_ACL_DISCONNECTED, adapter.getRemoteDevice("00:11:22:33:44:55"));
        assertEquals(List.of("{\"available\":true,\"discovering\":false}",
                "{\"available\":false,\"discovering\":false}",
                "{\"deviceId\":\"00:11:22:33:44:55\",\"connected\":true}",
                "{\"deviceId\":\"00:11:22:33:44:55\",\"connected\":false}"), events.calls);
    }

    @Test
    public void nothingArrivesAfterRelease() {
        BluetoothAdapter adapter = device("{\"enabled\":true,\"granted\":true}");
        onBleStateChangeByJs(events);
        assertTrue(startScanByJs(found));
        releaseBleByJs();
        // Release unregisters every receiver that init and the scan registered.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        HostExample.found(activity, adapter, JSON.parseObject(SPEAKER));
        shadowOf(adapter).setEnabled(false);
        radio(BluetoothAdapter.ACTION_STATE_CHANGED, null);
        // Neither a found device nor a state change reaches either recording after release.
        assertEquals(List.of(), found.calls);
        assertEquals(List.of(), events.calls);
    }
}
