/*
 * Exposes Bluetooth and location hardware checks, settings shortcuts, scanning and state-change
 * callbacks as top-level functions, each of which forwards to BluetoothBridge. The ByJs variants
 * call the plain functions, and the callback-taking ones wrap the UTSCallback in a Kotlin function
 * that receives the JSON string. initBle supplies the bridge with the current uni Activity.
 */
package uts.sdk.modules.wxyBluetooth

import android.app.Activity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

// 检测当前手机设备是否具有蓝牙功能
//export
fun hasBluetoothHardware(): Boolean {
	return BluetoothBridge.hasBluetoothHardware();
}

// 检测当前设备是否具备 GPS 硬件
//export
fun hasGpsHardware(): Boolean {
	return BluetoothBridge.hasGpsHardware();
}

// 检测当前设备是否具备位置硬件
//export
fun hasLocationHardware(): Boolean {
	return BluetoothBridge.hasLocationHardware();
}

// 检测当前位置功能是否开启
//export
fun isLocationEnabled(): Boolean {
	return BluetoothBridge.isLocationEnabled();
}

// 检测当前蓝牙功能是否开启
//export
fun isBluetoothEnabled(): Boolean {
	return BluetoothBridge.isBluetoothEnabled();
}
// 检测当前蓝牙是否处于搜索状态
//export
fun isBluetoothDiscovering(): Boolean {
	return BluetoothBridge.isBluetoothDiscovering();
}
// 跳转至系统蓝牙设置
//export
fun goToBleSettings() {
	BluetoothBridge.goToBleSettings()
}

// 前往位置设置
//export
fun goToLocationSettings() {
	BluetoothBridge.goToLocationSettings()
}

//弹出蓝牙功能开启提示
//export
fun enableBluetooth() {
	BluetoothBridge.enableBluetooth()
}

// 初始化蓝牙模块，无当前 Activity 时不做处理
//export
fun initBle() {
	// With no Activity available, the bridge is never given one and the call returns silently.
	val uniActivity: Activity? = UTSAndroid.getUniActivity()
	if (uniActivity != null) {
		BluetoothBridge.init(uniActivity)
	}
}

//export
/**
 * 每发现一个符合条件的设备回调一次 onFound(jsonString)
 */
fun startScan(onFound: (String) -> Unit): Boolean {
	return BluetoothBridge.startScan(onFound)
}

//export
/**
 * 蓝牙状态变化回调 onChange(jsonString)：{"available","discovering"} 或 {"deviceId","connected"}
 */
fun onBleStateChange(onChange: (String) -> Unit) {
	// This is a plain assignment, so a later registration replaces the earlier listener and only
	// the latest one receives events.
	BluetoothBridge.onBleStateChange = onChange
}

//export
fun stopScan() {
	BluetoothBridge.stopScan()
}

//export
fun releaseBle() {
	BluetoothBridge.release()
}
/** --------------------------------- JS 包装 --------------------------------- */

//export
fun hasBluetoothHardwareByJs(): Boolean {
	return hasBluetoothHardware()
}

//export
fun hasGpsHardwareByJs(): Boolean {
	return hasGpsHardware()
}

//export
fun hasLocationHardwareByJs(): Boolean {
	return hasLocationHardware()
}
//export
fun isLocationEnabledByJs(): Boolean {
	return isLocationEnabled()
}
//export
fun isBluetoothEnabledByJs(): Boolean {
	return isBluetoothEnabled()
}
//export
fun isBluetoothDiscoveringByJs(): Boolean {
	return isBluetoothDiscovering()
}
//export
fun goToBleSettingsByJs() {
	goToBleSettings()
}
//export
fun goToLocationSettingsByJs() {
	goToLocationSettings()
}
//export
fun enableBluetoothByJs() {
	enableBluetooth()
}

//export
fun initBleByJs() {
	initBle()
}

//export
fun startScanByJs(onFound: UTSCallback): Boolean {
	// 复用回调上已缓存的函数，没有时创建一个转发给 JS 回调的函数
	if (onFound.fnJS == null) {
		// The wrapper is cached on fnJS, so repeated scans with the same UTSCallback hand the
		// bridge the same function instance.
		onFound.fnJS = fun(jsonStr: String) {
			onFound(jsonStr)
		}
	}
	// fnJS must already hold a function taking one String, or this cast fails at runtime.
	return startScan(onFound.fnJS as (jsonStr: String) -> Unit)
}

//export
fun onBleStateChangeByJs(onChange: UTSCallback) {
	// Unlike startScanByJs, this builds a fresh lambda on every call and caches nothing on the
	// UTSCallback.
	onBleStateChange { jsonStr -> onChange(jsonStr) }
}

//export
fun stopScanByJs() {
	stopScan()
}

//export
fun releaseBleByJs() {
	releaseBle()
}
