/*
 * Handles local storage: finding the external storage root and a cache folder, creating
 * directories, extracting a zip bundled in assets, and copying single files. The functions share
 * no state; each reads the storage environment or the given paths afresh on every call. The zip
 * and copy routines turn failures into a false result instead of throwing.
 */
package com.evrania.util

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

object FileUtils {

    fun getExternalStoragePath(): String? {
        // Stays an empty string when storage is not mounted; the return type is nullable because
        // the environment fallback below can be null.
        var rootDir: String? = ""
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            val sdDir = Environment.getExternalStorageDirectory()
            val sdPath = sdDir.absolutePath

            if (sdPath != null) {
                val sdStatFs = StatFs(sdPath)
                // Before JELLY_BEAN_MR2 only the int getters exist, so they are widened to Long to
                // keep both branches the same type.
                val blockSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    sdStatFs.blockSizeLong
                } else {
                    @Suppress("DEPRECATION")
                    sdStatFs.blockSize.toLong()
                }
                val availableBlocks = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    sdStatFs.availableBlocksLong
                } else {
                    @Suppress("DEPRECATION")
                    sdStatFs.availableBlocks.toLong()
                }
                // Fall back to the EXTERNAL_STORAGE variable when the mounted storage reports no usable space
                @Suppress("RedundantIf")
                if (blockSize == 0L || availableBlocks == 0L) {
                    rootDir = System.getenv("EXTERNAL_STORAGE")
                } else {
                    rootDir = sdPath
                }
            } else {
                rootDir = ""
            }
        }
        return rootDir
    }

    fun isExternalStorageMounted(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state
    }


    /**
     * Tries, in order, the external cache when storage is mounted, then the internal cache, then a
     * path built from EXTERNAL_STORAGE; with that variable set to /sdcard, the last gives
     * /sdcard/Android/data/<package>/cache.
     */
    fun getCacheDirPath(context: Context): String {
        return if ((Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() &&
                        context.externalCacheDir != null)
        ) {
            context.externalCacheDir!!.path
        } else if (context.cacheDir != null) {
            context.cacheDir.path
        } else {
            (System.getenv("EXTERNAL_STORAGE")+ File.separator + "Android" + File.separator + "data"
                    + File.separator + context.packageName
                    + File.separator + "cache")
        }
    }

    /**
     * mkdirs also makes missing parents; an existing path, even a plain file, is left as is, and
     * the result of mkdirs is not checked.
     */
    fun createDir(path: String) {
        val fd = File(path)
        if (!fd.exists()) {
            fd.mkdirs()
        }
    }

    /**
     * Any exception ends extraction and gives false; files already written stay in place.
     */
    fun unzipAsset(context: Context, assetName: String, outputDirectory: String): Boolean {
        // Create target location if it does not exist
        try {
            val target = File(outputDirectory)  // The location where you want your files to go
            if (!target.exists()) {
                target.mkdirs()
            }
            val stream = context.assets.open(assetName)

            // One 1 MiB buffer is reused for every entry.
            val bufferSize = 1024 * 1024
            // use closes the zip stream, and with it the asset stream, on both success and
            // failure.
            ZipInputStream(stream).use { zipInputStream ->
                var zipEntry = zipInputStream.nextEntry
                val buffer = ByteArray(bufferSize)
                var size: Int
                while (zipEntry != null) {
                    val name = zipEntry.name
                    if (zipEntry.isDirectory) {
                        // mkdirs also creates parent directories that have no entry of their own.
                        File(outputDirectory + File.separator + name).mkdirs()
                    } else {
                        // Entry names are appended to outputDirectory as written in the archive,
                        // so a nested name like a/b.txt lands in a/b.txt under it.
                        val unzipFile = File(outputDirectory + File.separator + name)
                        unzipFile.parentFile?.mkdirs()
                        // FileOutputStream truncates the file, so an entry that already exists on
                        // disk is overwritten.
                        unzipFile.createNewFile()
                        FileOutputStream(unzipFile).use { fos ->
                            while (true) {
                                // read returns -1 at the end of the current entry, not of the
                                // archive, so each file gets only its own bytes; nextEntry then
                                // moves on.
                                size = zipInputStream.read(buffer)
                                if (size <= 0) {
                                    break
                                }
                                fos.write(buffer, 0, size)
                            }
                        }
                    }
                    zipEntry = zipInputStream.nextEntry
                }
            }
            return true
        } catch (e: Exception) {
            return false
        }

    }

    /**
     * Gives false if the source is missing or the copy fails. An existing target is truncated and
     * overwritten.
     */
    fun copyFile(oldPath: String, newPath: String): Boolean {
        try {
            val oldfile = File(oldPath)
            if (oldfile.exists()) { //文件存在时
                FileInputStream(oldPath).use { fs ->
                    FileOutputStream(newPath).use { fos ->
                        val bt = ByteArray(1444)

                        var length: Int = fs.read(bt)
                        while (length != -1) {
                            fos.write(bt, 0, length)
                            length = fs.read(bt)
                        }


                        fos.flush()
                    }
                }
                return true
            }
        } catch (e: Exception) {
            // Any failure, including an unwritable target, only prints this message and falls
            // through to false.
            println("复制单个文件操作出错")
        }
        return false

    }
}
