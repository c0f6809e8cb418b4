/*
 * Runs one plugin entry point per run inside an Android app simulated by Robolectric, and prints
 * every result so a module can be tried without a device. run reads the call name and JSON
 * arguments from system properties. It starts a bare Activity, registers it with the runtime and
 * then dispatches on the call name. Callbacks are wrapped by printing, which flattens a UniError
 * into its code, message and subject. Activities and permission requests that a call causes are
 * drained and printed by printStarted. For Bluetooth, device first sets up the simulated hardware,
 * settings and permissions; found and radio then send the broadcasts a real radio would, each
 * followed by idle so queued receivers run before the next step.
 */
package io.dcloud.uniplugin.example;

import static org.robolectric.Shadows.shadowOf;
import static uts.sdk.modules.limeShare.IndexKt.getResourcePathByJs;
import static uts.sdk.modules.limeShare.IndexKt.shareWithSystemByJs;
import static uts.sdk.modules.limeVideoThumb.IndexKt.getVideoThumbByJs;
import static uts.sdk.modules.wxyBluetooth.IndexKt.*;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uniplugin.PrinterUtil;
import io.dcloud.uniplugin.S3Uploader;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UniError;
import spooler.PrintSpooler;
import uts.sdk.modules.limeShare.ShareOptionJSONObject;
import uts.sdk.modules.limeVideoThumb.GetVideoThumbOptionsJSONObject;

/**
 * The uni-app app's part, played under Robolectric: it creates an Activity, hands it to the
 * runtime's stand-in, calls a module's entry point as the app would and prints every callback.
 * Where a device would answer (the Bluetooth radio, the media decoder), it plays the device.
 * It is not a test: mvn test -Dtest=HostExample -Dcall=NAME -Dargs='{json}' runs it (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintSpooler.class)
public class HostExample {
    /**
     * Set by run before any helper runs; print, bluetooth, radio and printStarted read it.
     */
    private Activity activity;
    /**
     * The permission request printStarted has already printed. It is compared by identity because
     * Robolectric keeps returning the same last request until a new one is made.
     */
    private ShadowActivity.PermissionsRequest lastRequest;

    /**
     * Runs as a JUnit test only so Robolectric builds the Android environment; it asserts nothing.
     */
    @Test
    public void run() throws Exception {
        activity = startApp();
        // Without -Dargs this parses an empty object, so each getString below yields null and each
        // getBooleanValue yields false.
        JSONObject args = JSON.parseObject(System.getProperty("args", "{}"));
        // An unset -Dcall matches no case and reaches the default, which lists the accepted names.
        switch (System.getProperty("call", "")) {
            case "share": share(args); break;
            // Prints the module's local path for a uni-app path. ShareTest shows that remote, SVG
            // and data inputs give null here, printed as "path: null".
            case "resourcePath": System.out.println("path: " + getResourcePathByJs(args.getString("path"))); break;
            case "upload": upload(args); break;
            case "print": print(args); break;
            case "videoThumb": videoThumb(args); break;
            case "bluetoothSettings": bluetoothSettings(args); break;
            case "bluetooth": bluetooth(args); break;
            default: throw new IllegalArgumentException(
                    "-Dcall is one of share, resourcePath, upload, print, videoThumb, bluetoothSettings, bluetooth");
        }
    }

    /** Starts the app's Activity and hands it to the runtime as the uni-app activity. */
    public static Activity startApp() {
        // setup drives the Activity through create, start and resume, so it is in the resumed
        // state of a foreground app.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered before any module call; run and every test call startApp first.
        UTSAndroid.setUniActivity(activity);
        return activity;
    }

    /**
     * Builds a callback that prints only its first argument under name. A UniError is spelled out
     * field by field, e.g. "fail: errCode=9010004 errMsg=… errSubject=lime-share" for a refused
     * text share.
     */
    private static UTSCallback printing(String name) {
        return new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                Object arg = args[0];
                if (arg instanceof UniError) {
                    UniError e = (UniError) arg;
                    arg = "errCode=" + e.getErrCode() + " errMsg=" + e.getErrMsg() + " errSubject=" + e.getErrSubject();
                }
                System.out.println(name + ": " + arg);
                return null;
            }
        };
    }

    /**
     * Copies the JSON fields onto the options the module reads. A missing type throws at setType,
     * because Kotlin rejects null for its non-null String parameter.
     */
    private void share(JSONObject args) {
        ShareOptionJSONObject options = new ShareOptionJSONObject();
        options.setType(args.getString("type"));
        options.setTitle(args.getString("title"));
        options.setSummary(args.getString("summary"));
        options.setPath(args.getString("path"));
        options.setImageUrl(args.getString("imageUrl"));
        options.setSuccess(printing("success"));
        options.setFail(printing("fail"));
        options.setComplete(printing("complete"));
        // ShareTest checks success and complete right after this call returns, so they are called
        // during it.
        shareWithSystemByJs(options);
        // Prints the chooser intent it started, with the wrapped send intent shown inside it by
        // describe.
        printStarted();
    }

    /**
     * The uploader reports intermediate events through invokeAndKeepAlive and the final result
     * through invoke. Only invoke releases the latch.
     */
    private void upload(JSONObject args) throws InterruptedException {
        // A count of one, opened only by the final invoke, keeps run from returning before the
        // final result arrives.
        CountDownLatch finished = new CountDownLatch(1);
        new S3Uploader().upload(args, new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("invoke: " + data);
                finished.countDown();
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("invokeAndKeepAlive: " + data);
            }
        });
        // await returns false when 30 minutes pass first; the run then ends with this line and no
        // final result.
        if (!finished.await(30, TimeUnit.MINUTES)) {
            System.out.println("no final callback within 30 minutes");
        }
    }

    /**
     * Prints what the PrintSpooler shadow recorded: the job name, the layout and write outcomes
     * ("finished" or "failed: …", as PrinterUtilTest shows) and the output file's size, or "none"
     * when nothing was written.
     */
    private void print(JSONObject args) {
        new PrinterUtil().doPrint(activity, args.getString("path"));
        System.out.println("print job " + PrintSpooler.jobName + ": layout " + PrintSpooler.layout
                + ", write " + PrintSpooler.write + ", printer output "
                + (PrintSpooler.output == null ? "none" : PrintSpooler.output.length() + " bytes"));
    }

    private void videoThumb(JSONObject args) {
        String path = args.getString("path");
        // getLongValue gives 0 when time is absent. The frame below is registered in microseconds,
        // so a time of 1500 ms is registered at 1,500,000 µs.
        long time = args.getLongValue("time");
        // The device's decoder: a frame exists for this source at this time (ms to µs).
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), time * 1000,
                Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        // The frame is keyed by the plain path, which matches a file path. VideoThumbTest uses
        // other addFrame forms for content URIs and URLs, so such inputs would find no frame here
        // and go to fail.
        GetVideoThumbOptionsJSONObject options = new GetVideoThumbOptionsJSONObject();
        options.setPath(path);
        options.setTime(time);
        options.setSuccess(new UTSCallback() {
            @Override
            public Object invoke(Object... res) {
                // res[0] is the saved JPEG's path; VideoThumbTest shows it in the cache directory,
                // named video_cover_ followed by digits and .jpg.
                System.out.println("success: " + res[0] + " (" + new File((String) res[0]).length() + " bytes)");
                return null;
            }
        });
        options.setFail(printing("fail"));
        getVideoThumbByJs(options);
    }

    /** Plays the device: hardware, location mode, the radio's state and the granted permissions. */
    public static BluetoothAdapter device(JSONObject args) {
        // Every switch comes from args, and a missing key reads as false. An empty object
        // therefore gives no Bluetooth or location hardware, location off, no granted permissions
        // and the radio off.
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, args.getBooleanValue("bluetoothHardware"));
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, args.getBooleanValue("gps"));
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, args.getBooleanValue("networkLocation"));
        // Only two location modes are played: high accuracy or off.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, args.getBooleanValue("locationOn")
                ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
        // Nothing here denies permissions, so false leaves the three permissions ungranted in a
        // fresh test application.
        if (args.getBooleanValue("granted")) {
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // setEnabled sets the shadow adapter's state directly; isBluetoothEnabledByJs and later
        // queries see that state.
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(args.getBooleanValue("enabled"));
        return adapter;
    }

    /** The radio's broadcast for a device found by the scan: address, name, rssi, deviceClass, type. */
    public static void found(Activity activity, BluetoothAdapter adapter, JSONObject d) {
        // getRemoteDevice throws IllegalArgumentException for an address that is not a
        // colon-separated Bluetooth MAC address.
        BluetoothDevice device = adapter.getRemoteDevice(d.getString("address"));
        // A missing type reads as 0, which is BluetoothDevice.DEVICE_TYPE_UNKNOWN.
        shadowOf(device).setType(d.getIntValue("type"));
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        // Optional extras are added only when their key is present, so a receiver sees them as
        // absent rather than as default values.
        if (d.containsKey("name")) intent.putExtra(BluetoothDevice.EXTRA_NAME, d.getString("name"));
        // Receivers read EXTRA_RSSI as a short, and getShortExtra returns its default for an int
        // extra, so the value is put as a short.
        if (d.containsKey("rssi")) intent.putExtra(BluetoothDevice.EXTRA_RSSI, d.getShortValue("rssi"));
        if (d.containsKey("deviceClass")) {
            // BluetoothClass is rebuilt from a parcel holding only its int. The position is reset
            // to 0 so createFromParcel reads that int from the start.
            Parcel parcel = Parcel.obtain();
            parcel.writeInt(d.getIntValue("deviceClass"));
            parcel.setDataPosition(0);
            intent.putExtra(BluetoothDevice.EXTRA_CLASS, BluetoothClass.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
        // idle then runs the receivers, so anything the module prints for this device appears
        // before the caller's next step.
        activity.sendBroadcast(intent);
        idle();
    }

    /** Runs what the main thread has queued: broadcasts, and the callbacks posted from them. */
    public static void idle() {
        // Runs only the tasks already due on the main looper; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls each settings entry point and prints after each one, so every intent or permission
     * request is listed under the call that caused it.
     */
    private void bluetoothSettings(JSONObject args) {
        device(args);
        initBleByJs();
        printStarted();
        goToBleSettingsByJs();
        printStarted();
        goToLocationSettingsByJs();
        printStarted();
        enableBluetoothByJs();
        printStarted();
    }

    /**
     * Plays a whole scan: capability queries, startScan, then a found and an ACL_CONNECTED
     * broadcast per device, a repeated DISCOVERY_STARTED, stopScan and DISCOVERY_FINISHED. The
     * same devices are then found again, followed by release and a state change. The later rounds
     * show what the module prints after it has stopped scanning or released.
     */
    private void bluetooth(JSONObject args) {
        BluetoothAdapter adapter = device(args);
        initBleByJs();
        // Registered before any broadcast, so the state change at the end reaches it.
        onBleStateChangeByJs(printing("state"));
        System.out.println("hasBluetoothHardware: " + hasBluetoothHardwareByJs());
        System.out.println("hasGpsHardware: " + hasGpsHardwareByJs());
        System.out.println("hasLocationHardware: " + hasLocationHardwareByJs());
        System.out.println("isLocationEnabled: " + isLocationEnabledByJs());
        System.out.println("isBluetoothEnabled: " + isBluetoothEnabledByJs());
        System.out.println("isBluetoothDiscovering: " + isBluetoothDiscoveringByJs());
        printStarted();
        // One callback for every device, so each found event prints under the same name.
        UTSCallback found = printing("found");
        System.out.println("startScan: " + startScanByJs(found));
        printStarted();
        radio(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        for (Object d : args.getJSONArray("devices")) {
            found(activity, adapter, (JSONObject) d);
            radio(BluetoothDevice.ACTION_ACL_CONNECTED, adapter.getRemoteDevice(((JSONObject) d).getString("address")));
        }
        radio(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        stopScanByJs();
        System.out.println("stopScan");
        radio(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // This second round comes after stopScan and DISCOVERY_FINISHED, so any found line it
        // prints was reported after the scan ended.
        for (Object d : args.getJSONArray("devices")) {
            found(activity, adapter, (JSONObject) d);
        }
        releaseBleByJs();
        System.out.println("releaseBle");
        // The ACTION_STATE_CHANGED broadcast below carries no EXTRA_STATE, so a receiver reading
        // that extra gets its default value.
        adapter.disable();
        radio(BluetoothAdapter.ACTION_STATE_CHANGED);
        System.out.println("done");
    }

    /**
     * Sends an intent carrying only the action and, if a device is given, device[0] as
     * EXTRA_DEVICE. The action is printed before sending, so the callbacks it causes print under
     * it.
     */
    private void radio(String action, BluetoothDevice... device) {
        Intent intent = new Intent(action);
        if (device.length > 0) intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device[0]);
        System.out.println("radio: " + action);
        activity.sendBroadcast(intent);
        idle();
    }

    /** Prints the activities the code started, their request codes, and a new permission request. */
    private void printStarted() {
        Intent started;
        // getNextStartedActivity removes what it returns, so each started intent prints once
        // across repeated calls.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("started: " + describe(started));
        }
        ShadowActivity.IntentForResult forResult;
        // Drains the for-result queue so old entries never print after later calls. Entries with a
        // negative code are skipped because a plain startActivity passes -1 as its request code.
        while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (forResult.requestCode >= 0) {
                System.out.println("  for result, request code " + forResult.requestCode + ": " + forResult.intent.getAction());
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Identity, not equality, tells a new request from the one already printed.
        if (request != null && request != lastRequest) {
            lastRequest = request;
            System.out.println("permissions requested, request code " + request.requestCode + ": "
                    + String.join(", ", request.requestedPermissions));
        }
    }

    /**
     * One line per intent: action, type, flags in hex, then each extra. A nested Intent extra,
     * such as a chooser's EXTRA_INTENT, is described recursively inside braces.
     */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction() + " type=" + intent.getType()
                + " flags=0x" + Integer.toHexString(intent.getFlags()));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(' ').append(key).append('=')
                        .append(value instanceof Intent ? "{" + describe((Intent) value) + "}" : value);
            }
        }
        return text.toString();
    }
}
