/*
 * Takes one video frame and saves it as a JPEG in the app cache, passing its path to success.
 * getVideoThumb picks the source by path kind. Network URLs go straight to MediaMetadataRetriever,
 * assets are first copied out with copyFile, and content URIs open with the activity. Each return
 * path calls fail or success and then complete with the same value.
 */
package uts.sdk.modules.limeVideoThumb

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.TextUtils
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Paths with this prefix count as packaged assets. copyFile strips the prefix to get the asset
 * name, so /android_asset/v.mp4 opens v.mp4.
 */
val ASSETS_PATH: String = "/android_asset/" // assets/ 

fun isNetworkUrl(src: String): Boolean {
	val lowerPath = src.lowercase()
	return lowerPath.startsWith("http://") || lowerPath.startsWith("https://")
}

/**
 * 获取视频封面，仅原生App
 */
fun getVideoThumb(options: GetVideoThumbOptions): Unit {
	var retriever: MediaMetadataRetriever? = null
	try {
		// For example, a time of 1500 becomes 1500000 microseconds. OPTION_CLOSEST_SYNC returns
		// the nearest sync frame, which may not be exactly at that time.
		val time: Number = options.time ?: 0
		var path: String? = options.path
		if (path == null) {
			if (options.fail != null) {
				options.fail!!("视频文件不存在")
			}
			options.complete?.invoke("视频文件不存在")
			return
		} else {
			retriever = MediaMetadataRetriever();
			if (isNetworkUrl(path)) {
				retriever.setDataSource(path, hashMapOf<String, String>())
			} else {
				val target = File(path)
				var absPath: String = path
				// If the path exists as given, the original File is still used for the check
				// below.
				if (!target.exists()) {
					absPath = UTSAndroid.convert2AbsFullPath(path)
				}
				// assets 中的文件先复制到缓存目录
				if (absPath.startsWith(ASSETS_PATH)) {
					val cachePath = UTSAndroid.getAppCachePath() + "lime-video-thumb/_" + System.currentTimeMillis()
					val copyResult = copyFile(absPath, cachePath)
					if (!copyResult) {
						if (options.fail != null) {
							options.fail!!("获取视频封面失败")
						}
						options.complete?.invoke("获取视频封面失败")
						return
					}
					absPath = cachePath
				}
				var targetCheck: File = File(absPath)
				if (target.exists()) {
					targetCheck = target
				}
				if (!targetCheck.exists() && !path.startsWith("content://")) {
					if (options.fail != null) {
						options.fail!!("获取视频封面失败")
					}
					options.complete?.invoke("获取视频封面失败")
					return
				}
				if (path.startsWith("content://")) {
					val activity = UTSAndroid.getUniActivity()!!
					retriever.setDataSource(activity, Uri.parse(absPath))
				} else {
					retriever.setDataSource(absPath)
				}
			}
			// 毫秒转微秒
			val bitmap = retriever.getFrameAtTime(time.toLong() * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
			if (bitmap == null) {
				if (options.fail != null) {
					options.fail!!("获取视频封面失败")
				}
				options.complete?.invoke("获取视频封面失败")
				return
			}
			val localResultPath: String = UTSAndroid.getAppCachePath() + "video_cover_" + System.currentTimeMillis() + ".jpg";
			val saveResult = saveBitmapToLocalPath(bitmap, localResultPath);
			if (saveResult) {
				if (options.success != null) {
					options.success!!(localResultPath)
				}
				options.complete?.invoke(localResultPath)
				return
			} else {
				if (options.fail != null) {
					options.fail!!("获取视频封面失败")
				}
				options.complete?.invoke("获取视频封面失败")
				return
			}
		}
	} catch (err: Throwable) {
		// Any exception, including a failed setDataSource or a missing activity, ends with the
		// same generic failure message.
		if (options.fail != null) {
			options.fail!!("获取视频封面失败")
		}
		options.complete?.invoke("获取视频封面失败")
	} finally {
		// This runs on every exit, including the early returns.
		retriever?.release()
	}
}
/**
 * Returns false for a null or empty path, a null bitmap or a failed compression. The file is
 * created before the bitmap check, so a null bitmap leaves an empty file.
 */
fun saveBitmapToLocalPath(bitmap: Bitmap?, filePath: String?): Boolean {
	if (filePath == null) {
		return false
	}
	if (TextUtils.isEmpty(filePath)) {
		return false
	}
	val file = File(filePath)
	// 创建文件夹
	if (file.getParentFile() == null || !file.getParentFile().exists()) {
		file.getParentFile()?.mkdirs()
	}
	if (!file.exists()) {
		file.createNewFile()
	}
	if (bitmap == null) {
		return false
	}
	var fOutputStream: FileOutputStream? = null;
	try {
		fOutputStream = FileOutputStream(file)
		if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream)) {
			fOutputStream.close()
			return false
		}
	} catch (err: Throwable) {
		if (fOutputStream != null) {
			fOutputStream.close()
		}
		return false
	}
	fOutputStream!!.close()
	return true
}

/**
 * Opens the source as an asset, a content URI or a readable regular file, then copies it in 1 KB
 * chunks. Returns false if the source cannot be opened or a write throws.
 */
fun copyFile(fromFilePath: String, toFilePath: String): Boolean {
	val fromStream: InputStream? = try {
		if (fromFilePath.startsWith(ASSETS_PATH)) {
			// 读取assets下的文件
			val activity = UTSAndroid.getUniActivity()!!
			activity.getAssets().open(fromFilePath.replaceFirst(ASSETS_PATH, ""))
		} else if (fromFilePath.startsWith("content://")) {
			// 处理媒体库uri
			val activity = UTSAndroid.getUniActivity()!!
			activity.getContentResolver().openInputStream(Uri.parse(fromFilePath))
		} else {
			val origin = File(fromFilePath)
			if (!origin.exists()) {
				return false
			}
			if (!origin.isFile()) {
				return false
			}
			if (!origin.canRead()) {
				return false
			}
			FileInputStream(origin)
		}
	} catch (err: Throwable) {
		return false
	}
	if (fromStream == null) {// 无法打开源文件
		return false
	}
	val target = File(toFilePath)
	// 创建文件夹
	if (target.getParentFile() == null || !target.getParentFile().exists()) {
		target.getParentFile().mkdirs()
	}
	if (!target.exists()) {
		target.createNewFile()
	}
	var outStream: FileOutputStream? = null
	try {
		// 写入文件
		outStream = FileOutputStream(target)
		// 读取文件
		var bytesRead = 0
		val buffer = ByteArray(1024)
		bytesRead = fromStream.read(buffer)
		// read returns -1 at the end of the stream, which ends the loop.
		while (bytesRead > 0) {
			outStream.write(buffer, 0, bytesRead)
			bytesRead = fromStream.read(buffer)
		}
		fromStream.close()
		outStream.close()
		return true
	} catch (err: Throwable) {
		fromStream.close()
		outStream?.close()
	}
	return false
}

/**
 * Adapts the JS options the same way the share module does, forwarding each callback only when it
 * is set.
 */
fun getVideoThumbByJs(options: GetVideoThumbOptionsJSONObject) {
	getVideoThumb(GetVideoThumbOptions(options.path, options.time, { res ->
		if (options.success != null) {
			options.success!!(res)
		}
	}, { err ->
		if (options.fail != null) {
			options.fail!!(err)
		}
	}, { complete ->
		if (options.complete != null) {
			options.complete!!(complete)
		}
	}))
}
