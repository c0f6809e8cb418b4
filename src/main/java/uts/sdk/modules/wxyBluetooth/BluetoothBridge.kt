/*
 * Wraps the Android classic Bluetooth adapter for a host layer that passes in string callbacks: it
 * checks hardware and settings, prompts for enabling and permissions, runs device discovery and
 * turns system broadcasts into JSON strings. init must run first, because it stores the Activity
 * (weakly), the application context and the adapter, and it registers the one receiver that every
 * event depends on. Found devices flow from the ACTION_FOUND broadcast through parseFoundDevice to
 * onDeviceFound as a one-element JSON array. Adapter status and ACL connect or disconnect events
 * go to onBleStateChange. Both callbacks are invoked on the main thread through mainHandler.
 * release, which needs the Activity still reachable, unregisters the receiver and clears the
 * shared state, after which most calls see null and return early or false.
 */
package uts.sdk.modules.wxyBluetooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

object BluetoothBridge {
    const val TAG = "BLUETOOTH_CLASSIC_SCAN"

    /**
     * Weak so the singleton does not keep the Activity alive; enabling, permission checks and
     * release all return early once it has been collected.
     */
    var appActivityRef: WeakReference<Activity>? = null
    /**
     * Application context, used for feature checks, settings reads and opening settings screens;
     * null before init and after release.
     */
    var appContext: Context? = null
    var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Set by startScan and cleared by stopScan and release; receives each found device as a JSON
     * array string holding a single object.
     */
    var onDeviceFound: ((String) -> Unit)? = null
    /**
     * Every callback invocation is posted here, so callers always receive results on the main
     * thread whatever thread delivered the broadcast.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Receives two different shapes, adapter status {"available","discovering"} and per-device
     * {"deviceId","connected"}, so the receiver must tell them apart by their keys.
     */
    var onBleStateChange: ((String) -> Unit)? = null
    /**
     * Kept so release can unregister the same receiver instance that registerScanBroadcast
     * registered.
     */
    var scanReceiver: BroadcastReceiver? = null

    /**
     * Last status string sent, used by sendBluetoothStatus to drop repeats; release resets it so
     * the first status after a new init is always delivered.
     */
    private var lastStateJson: String? = null

    // ==================== 硬件判断 ====================
    fun hasBluetoothHardware(): Boolean {
        val context = appContext ?: return false
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
    }

    fun hasGpsHardware(): Boolean {
        val context = appContext ?: return false
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
    }

    fun hasLocationHardware(): Boolean {
        val context = appContext ?: return false
        val pm = context.packageManager
        // Either a GPS or a network location provider is enough to count as location hardware.
        return pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) || pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)
    }

    fun isLocationEnabled(): Boolean {
        val context = appContext ?: return false
        return try {
            // A missing setting falls back to LOCATION_MODE_OFF, so it reads as disabled; any
            // other mode value counts as enabled.
            val mode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
            mode != Settings.Secure.LOCATION_MODE_OFF
        } catch (e: Exception) {
            Log.e(TAG, "read location mode error", e)
            false
        }
    }

    fun isBluetoothEnabled(): Boolean = bluetoothAdapter?.isEnabled == true

    fun isBluetoothDiscovering(): Boolean = bluetoothAdapter?.isDiscovering == true

    fun goToBleSettings() {
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an Activity; with a null context nothing is opened.
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        try {
            appContext?.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "jump bluetooth setting error", e)
        }
    }

    fun goToLocationSettings() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        try {
            appContext?.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "jump location setting error", e)
        }
    }

    fun enableBluetooth() {
        // Does nothing once the Activity has been collected, since both the enable request and the
        // permission request need it.
        val act = appActivityRef?.get() ?: return
        // The result goes to the Activity's onActivityResult with request code 999. Android 12+
        // refuses the request without BLUETOOTH_CONNECT, so the missing permissions are asked first.
        try {
            act.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 999)
        } catch (e: SecurityException) {
            requestPermissions()
        }
    }

    fun init(activity: Activity): Boolean {
        try {
            appActivityRef = WeakReference(activity)
            appContext = activity.applicationContext
            // Any failure while obtaining the manager or adapter lands in the catch below and
            // makes init return false.
            val manager = appContext?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            bluetoothAdapter = manager.adapter

            // Only prompts the user; init still returns true if they decline, and the outcome
            // later arrives as a status event from the receiver.
            if (!isBluetoothEnabled()) enableBluetooth()
            // Registered on the Activity itself, so release needs that same Activity to unregister
            // it.
            registerScanBroadcast(activity)

            return true
        } catch (e: Exception) {
            Log.e(TAG, "init error", e)
            return false
        }
    }

    fun startScan(callback: (String) -> Unit): Boolean {
        val adapter = bluetoothAdapter ?: return false
        // Each early false return also triggers a prompt, so the caller is expected to retry after
        // the user responds; enabling is checked first, so with Bluetooth off and permissions
        // missing only the enable prompt appears.
        if (!adapter.isEnabled) {
            enableBluetooth()
            return false
        }
        if (!hasAllRequiredPermissions()) {
            requestPermissions()
            return false
        }

        // Stored before discovery starts so ACTION_FOUND broadcasts arriving right away already
        // find a callback.
        onDeviceFound = callback
        // A running discovery is cancelled first so a fresh one starts; true only means discovery
        // was requested, and the actual start is reported through the DISCOVERY_STARTED status
        // event.
        if (adapter.isDiscovering) adapter.cancelDiscovery()
        adapter.startDiscovery()
        return true
    }

    fun stopScan() {
        // Clearing the callback first drops results already posted but not yet run, because each
        // posted block reads onDeviceFound when it runs.
        onDeviceFound = null
        bluetoothAdapter?.cancelDiscovery()
    }

    fun release() {
        val act = appActivityRef?.get() ?: return
        scanReceiver?.let {
            try {
                // Unregistering can throw if the receiver is not registered on this Activity; the
                // error is logged and cleanup continues.
                act.unregisterReceiver(it)
            } catch (e: Exception) {
                Log.e(TAG, "unregisterReceiver error", e)
            }
        }
        scanReceiver = null

        // Runs before the adapter is nulled so cancelDiscovery still reaches it.
        stopScan()
        bluetoothAdapter = null
        appActivityRef?.clear()
        appActivityRef = null
        appContext = null

        onBleStateChange = null
        onDeviceFound = null
        lastStateJson = null
    }

    private fun sendBluetoothStatus() {
        val adapter = bluetoothAdapter ?: return
        val enable = adapter.isEnabled
        val discover = adapter.isDiscovering

        // Built from live adapter state, not intent extras; for example, when discovery starts
        // with Bluetooth on this gives {"available":true,"discovering":true}.
        val json = JSONObject().apply {
            put("available", enable)
            put("discovering", discover)
        }.toString()

        // 状态未变化时不重复通知
        if (lastStateJson != json) {
            lastStateJson = json
            mainHandler.post { onBleStateChange?.invoke(json) }
        }
    }

    private fun sendDeviceConnectState(intent: Intent?, isConnect: Boolean) {
        val bd = getBluetoothDeviceFromIntent(intent) ?: return
        val deviceId = bd.address
        // Devices without an address are ignored; connect and disconnect events are not
        // de-duplicated the way status events are.
        if (deviceId.isNullOrBlank()) return

        mainHandler.post {
            val json = JSONObject().apply {
                put("deviceId", deviceId)
                put("connected", isConnect)
            }
            onBleStateChange?.invoke(json.toString())
        }
    }

    // 下面多处用到，单独抽方法兼容全版本
    private fun getBluetoothDeviceFromIntent(intent: Intent?): BluetoothDevice? {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // 安卓13+
                return intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
            } else {
                // 老版本写法
                @Suppress("DEPRECATION")
                return intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            }
        } catch (e: Throwable) {
            // Any extraction error yields null, which makes every caller silently skip that
            // broadcast.
            Log.e(TAG, "parse BluetoothDevice error", e)
            return null
        }
    }

    private fun registerScanBroadcast(activity: Activity) {
        val intentFilter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            @Suppress("DEPRECATION")
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            @Suppress("DEPRECATION")
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            @Suppress("DEPRECATION")
            addAction(BluetoothDevice.ACTION_FOUND)
        }

        scanReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.action?.let { action ->
                    when (action) {
                        // All three adapter actions produce the same status snapshot, which
                        // sendBluetoothStatus then filters for changes.
                        BluetoothAdapter.ACTION_STATE_CHANGED,
                        BluetoothAdapter.ACTION_DISCOVERY_STARTED,
                        BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                            sendBluetoothStatus()
                        }
                        BluetoothDevice.ACTION_ACL_CONNECTED -> {
                            sendDeviceConnectState(intent, true)
                        }
                        BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                            sendDeviceConnectState(intent, false)
                        }
                        BluetoothDevice.ACTION_FOUND -> {
                            // 扫描结果也用同一套NPE安全抽取
                            parseFoundDevice(intent)
                        }
                    }
                }
            }
        }
        activity.registerReceiver(scanReceiver, intentFilter)
    }

    // 单独解析FOUND
    private fun parseFoundDevice(intent: Intent?) {
        val device = getBluetoothDeviceFromIntent(intent) ?: return
        val mac = device.address
        if (mac.isNullOrBlank()) return

        // A failure while reading the class extra gives null, which later turns into -1 values and
        // an empty service list.
        val classObj = try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                intent?.getParcelableExtra(BluetoothDevice.EXTRA_CLASS, BluetoothClass::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent?.getParcelableExtra<BluetoothClass>(BluetoothDevice.EXTRA_CLASS)
            }
        } catch (e: Throwable) {
            null
        }

        val extraName = intent?.getStringExtra(BluetoothDevice.EXTRA_NAME)
        val deviceName = device.name
        // The broadcast name wins over the cached device name, and blank counts as missing; for
        // example, an EXTRA_NAME of "" with device.name "Speaker" gives "Speaker", and both blank
        // gives "".
        val finalName = extraName.takeIf { !it.isNullOrBlank() } ?: deviceName.takeIf { !it.isNullOrBlank() } ?: ""
        // -100 is used when the intent carries no RSSI extra or is null.
        val rssi = intent?.getShortExtra(BluetoothDevice.EXTRA_RSSI, -100) ?: -100
        val bondState = device.bondState
        val bondName = getBondStateName(bondState)
        val devType = device.type
        val devTypeName = getDeviceTypeName(devType)

        // Class data is read only for CLASSIC or DUAL devices; LE and unknown types get -1 for
        // both major and subclass.
        val majorClass = if (devType == BluetoothDevice.DEVICE_TYPE_CLASSIC || devType == BluetoothDevice.DEVICE_TYPE_DUAL) {
            classObj?.majorDeviceClass ?: -1
        } else -1
        val devClass = if (devType == BluetoothDevice.DEVICE_TYPE_CLASSIC || devType == BluetoothDevice.DEVICE_TYPE_DUAL) {
            classObj?.deviceClass ?: -1
        } else -1

        // Values are gathered on the broadcast thread, while the JSON object is built and
        // delivered on the main thread.
        mainHandler.post {
            val item = JSONObject().apply {
                put("name", finalName)
                put("deviceId", mac)
                put("mac", mac)
                put("rssi", rssi)
                put("bond", bondState)
                put("bondName", bondName)
                put("deviceType", devType)
                put("deviceName", devTypeName)
                if (devType == BluetoothDevice.DEVICE_TYPE_CLASSIC || devType == BluetoothDevice.DEVICE_TYPE_DUAL) {
                    put("major", majorClass)
                    // With no class data (major -1), both names are empty instead of going through
                    // the lookup tables.
                    put("majorName", if (majorClass == -1) "" else getMajorClassName(majorClass))
                    put("subClass", devClass)
                    put("subName", if (majorClass == -1) "" else getDeviceClassName(majorClass, devClass))
                    put("serviceState", getDeviceServiceStateArray(classObj))
                } else {
                    // Non-classic devices get fixed placeholder values, so consumers see the same
                    // keys for every device.
                    put("major", -1)
                    put("majorName", "未知设备")
                    put("subClass", -1)
                    put("subName", "")
                    put("serviceState", JSONArray())
                }
            }
            // Each discovery hit is wrapped in its own one-element array; nothing is
            // de-duplicated, so a device seen several times during one discovery is reported
            // several times.
            val arr = JSONArray()
            arr.put(item)
            onDeviceFound?.invoke(arr.toString())
        }
    }

    // ==================== 设备类型/服务映射 ====================

    private fun getMajorClassName(major: Int): String = when (major) {
        // Exact match on the major class value from BluetoothClass; any unlisted value falls
        // through to the generic label.
        0x0000 -> "杂项设备"
        0x0100 -> "电脑设备"
        0x0200 -> "手机/平板"
        0x0300 -> "网络设备"
        0x0400 -> "音视频设备"
        0x0500 -> "外设(键鼠/手柄)"
        0x0600 -> "图像设备(打印机/扫描仪)"
        0x0700 -> "可穿戴设备(手环/手表)"
        0x0800 -> "蓝牙玩具"
        0x0900 -> "健康医疗设备"
        else -> "未知设备"
    }

    /**
     * Selects first by major class, then by the full device class; major 0x0600 returns one label
     * whatever the subclass, and an unlisted major gives a fallback label different from
     * getMajorClassName's.
     */
    private fun getDeviceClassName(major: Int, devClass: Int): String = when (major) {
        0x0100 -> when (devClass) {
            0x0104 -> "台式电脑"
            0x0108 -> "服务器"
            0x010C -> "笔记本电脑"
            0x0110 -> "手持PDA"
            0x0114 -> "便携PDA"
            0x0118 -> "穿戴式电脑"
            else -> "其他电脑设备"
        }
        0x0200 -> when (devClass) {
            0x0204 -> "功能手机"
            0x0208 -> "无绳电话"
            0x020C -> "智能手机"
            0x0210 -> "调制解调器"
            0x0214 -> "ISDN电话"
            else -> "其他手机设备"
        }
        0x0400 -> when (devClass) {
            0x0400 -> "未分类音视频设备"
            0x0404 -> "穿戴式耳机"
            0x0408 -> "免提通话设备"
            0x0410 -> "蓝牙麦克风"
            0x0414 -> "蓝牙音箱"
            0x0418 -> "蓝牙耳机"
            0x041C -> "便携播放器"
            0x0420 -> "车载蓝牙"
            0x0424 -> "电视盒子"
            0x0428 -> "HiFi音频设备"
            0x042C -> "录像机"
            0x0430 -> "视频摄像头"
            0x0434 -> "摄像机"
            0x0438 -> "视频显示器"
            0x043C -> "带音响显示器"
            0x0440 -> "视频会议设备"
            0x0448 -> "影音游戏玩具"
            else -> "其他音视频设备"
        }
        0x0500 -> when (devClass) {
            0x0500 -> "无输入外设"
            0x0540 -> "键盘"
            0x0580 -> "鼠标"
            0x05C0 -> "键鼠套装"
            else -> "其他外设设备"
        }
        0x0600 -> "图像设备(打印机/扫描仪)"
        0x0700 -> when (devClass) {
            0x0704 -> "智能手表"
            0x0708 -> "智能寻呼机"
            0x070C -> "智能外套"
            0x0710 -> "智能头盔"
            0x0714 -> "智能眼镜"
            else -> "其他智能穿戴设备"
        }
        0x0800 -> when (devClass) {
            0x0804 -> "蓝牙机器人"
            0x0808 -> "遥控车/飞行器"
            0x080C -> "智能玩偶人偶"
            0x0810 -> "玩具遥控器"
            0x0814 -> "游戏玩具"
            else -> "其他蓝牙玩具"
        }
        0x0900 -> when (devClass) {
            0x0904 -> "血压计"
            0x0908 -> "体温计"
            0x090C -> "体重秤"
            0x0910 -> "血糖仪"
            0x0914 -> "血氧仪"
            0x0918 -> "心率监测仪"
            0x091C -> "健康数据显示屏"
            else -> "其他健康医疗设备"
        }
        else -> "未分类设备"
    }

    private fun getDeviceServiceStateArray(btClass: BluetoothClass?): JSONArray {
        // Order here sets the order of entries in the returned array.
        val serviceList = listOf(
            Triple(BluetoothClass.Service.LIMITED_DISCOVERABILITY, "LIMITED_DISCOVERABILITY", "有限可发现"),
            Triple(BluetoothClass.Service.POSITIONING, "POSITIONING", "定位服务"),
            Triple(BluetoothClass.Service.NETWORKING, "NETWORKING", "网络共享"),
            Triple(BluetoothClass.Service.RENDER, "RENDER", "音频渲染输出"),
            Triple(BluetoothClass.Service.CAPTURE, "CAPTURE", "音频采集输入"),
            Triple(BluetoothClass.Service.OBJECT_TRANSFER, "OBJECT_TRANSFER", "文件对象传输"),
            Triple(BluetoothClass.Service.AUDIO, "AUDIO", "经典蓝牙音频A2DP"),
            Triple(BluetoothClass.Service.TELEPHONY, "TELEPHONY", "通话语音HFP"),
            Triple(BluetoothClass.Service.INFORMATION, "INFORMATION", "信息同步服务"),
            Triple(BluetoothClass.Service.LE_AUDIO, "LE_AUDIO", "BLE低延迟音频")
        )
        val arr = JSONArray()
        // No class data gives an empty array rather than null.
        if (btClass == null) return arr
        // An error part-way through ends the loop, but the entries already added are still
        // returned.
        try {
            serviceList.forEach { (flag, enName, cnName) ->
                if (btClass.hasService(flag)) {
                    arr.put(JSONObject().apply {
                        put("flag", flag)
                        put("enName", enName)
                        put("cnName", cnName)
                    })
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "check service error", e)
        }
        return arr
    }

    private fun getBondStateName(state: Int): String = when (state) {
        BluetoothDevice.BOND_NONE -> "未配对"
        BluetoothDevice.BOND_BONDING -> "配对中"
        BluetoothDevice.BOND_BONDED -> "已配对"
        else -> ""
    }

    private fun getDeviceTypeName(type: Int): String = when (type) {
        BluetoothDevice.DEVICE_TYPE_CLASSIC -> "经典蓝牙"
        BluetoothDevice.DEVICE_TYPE_LE -> "低功耗BLE"
        BluetoothDevice.DEVICE_TYPE_DUAL -> "双模蓝牙"
        else -> ""
    }

    private fun getPerms(): Array<String> {
        val list = mutableListOf<String>()
        // For example, at API level S or above this yields BLUETOOTH_SCAN, BLUETOOTH_CONNECT and
        // ACCESS_FINE_LOCATION; below Q it yields BLUETOOTH, BLUETOOTH_ADMIN and
        // ACCESS_COARSE_LOCATION.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            list.add(Manifest.permission.BLUETOOTH_SCAN)
            list.add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            list.add(Manifest.permission.BLUETOOTH)
            list.add(Manifest.permission.BLUETOOTH_ADMIN)
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            list.add(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            list.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        return list.toTypedArray()
    }

    private fun hasAllRequiredPermissions(): Boolean {
        // Returns false when the Activity is gone, so startScan then calls requestPermissions,
        // which also returns early.
        val act = appActivityRef?.get() ?: return false
        return getPerms().all { ContextCompat.checkSelfPermission(act, it) == PackageManager.PERMISSION_GRANTED }
    }

    private fun requestPermissions() {
        val act = appActivityRef?.get() ?: return
        // Only ungranted permissions are requested; when all are granted no dialog is shown, and
        // the answer arrives in the Activity's onRequestPermissionsResult with request code 1001.
        val deniedPerms = getPerms().filter { ContextCompat.checkSelfPermission(act, it) != PackageManager.PERMISSION_GRANTED }
        if (deniedPerms.isNotEmpty()) {
            ActivityCompat.requestPermissions(act, deniedPerms.toTypedArray(), 1001)
        }
    }
}
