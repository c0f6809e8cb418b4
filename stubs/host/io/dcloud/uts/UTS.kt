// Stand-in for the uni-app runtime's UTS classes (io.dcloud.uts) that the UTS modules call.
// A real app brings the runtime itself; here only the members the modules use are written.
package io.dcloud.uts

import android.app.Activity
import android.net.Uri
import java.io.File

/** Base of the option objects that native code builds. */
open class UTSObject

/** Base of the option objects that JS hands in. */
open class UTSJSONObject

/** Marks a field that JS must always set. */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

/** A JS function handed to native code; the host calls JS in invoke. */
abstract class UTSCallback {
	// Free for native code to cache a function built around this callback.
	var fnJS: Any? = null

	abstract operator fun invoke(vararg args: Any?): Any?
}

/** A JS array. */
class UTSArray<T> : ArrayList<T>() {
	fun includes(element: Any?): Boolean = any { it == element }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

/** A JS Map, built from [key, value] pairs. */
class Map<K, V>(pairs: List<List<Any?>>) {
	private val entries = LinkedHashMap<Any?, Any?>()

	init {
		pairs.forEach { entries[it[0]] = it[1] }
	}

	@Suppress("UNCHECKED_CAST")
	fun get(key: K): V? = entries[key] as V?
}

/** The error that uni-app APIs hand to fail callbacks. */
open class UniError(var errSubject: String, var errCode: Number, var errMsg: String)

/** The app's side of the runtime: answers from the Activity the host sets. */
object UTSAndroid {
	private var uniActivity: Activity? = null

	@JvmStatic
	fun setUniActivity(activity: Activity?) {
		uniActivity = activity
	}

	@JvmStatic
	fun getUniActivity(): Activity? = uniActivity

	/** The app's cache folder, ending in "/" so callers can append names. */
	@JvmStatic
	fun getAppCachePath(): String? = uniActivity?.cacheDir?.path?.plus("/")

	@JvmStatic
	fun getFileProviderUri(file: File): Uri = Uri.fromFile(file)

	/**
	 * Absolute paths and content:// uris stay as they are; unifile:// names the app's own files;
	 * any other path is the app's, bundled as an asset.
	 */
	@JvmStatic
	fun convert2AbsFullPath(path: String): String = when {
		path.startsWith("/") || path.startsWith("content://") -> path
		path.startsWith("unifile://") -> uniActivity!!.filesDir.path + "/" + path.removePrefix("unifile://")
		else -> "/android_asset/" + path.removePrefix("./")
	}
}
