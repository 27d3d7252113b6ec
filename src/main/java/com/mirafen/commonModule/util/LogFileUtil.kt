/*
 * Appends timestamped lines to a per-day text log and prunes old logs in the background. Logs go
 * under an external-storage directory, or into the app's internal files directory when storage
 * isn't mounted. saveJNLog2File resolves the log path once through getFileDir and createFile and
 * caches it, so every later write in the process goes to the file named for the date of the first
 * write. deleteAllLogFile launches an IO coroutine that deletes entries in the log directory last
 * modified before the retention cutoff. Setting mIsOpen to false turns writing off.
 */
package com.mirafen.commonModule.util

import android.content.Context
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LogFileUtil {
    companion object {
        private const val DIR_ROOT = "LeyDreamer" // 目录名称
        private const val JN_LOG = "LOG"

        /**
         * When false, saveJNLog2File returns before touching any file.
         */
        var mIsOpen = true // 只针对JN协议存储日志文件

        /**
         * Empty until the first write; after that it holds the absolute path of the log file and
         * is not recomputed.
         */
        private var mJNLogFilePath: String = ""

        // 日志文件保留的天数（负值，用于日期偏移）
        private var LOG_SAVE_DATE: Int = -16

        /**
         * 日志根目录路径
         */
        fun getDirPath(): String {
            // Returns the external-storage root plus the directory name with a trailing slash;
            // unlike getFileDir, it neither checks mounting nor creates the directory.
            return Environment.getExternalStorageDirectory().absoluteFile.toString() + "/$DIR_ROOT/"
        }

        /**
         * 存储JN协议的日志文件信息
         */
        fun saveJNLog2File(context: Context, msg: String) {
            try {
                if (!mIsOpen) return
                if (TextUtils.isEmpty(mJNLogFilePath)) {
                    mJNLogFilePath = createLogFile(
                        context,
                        DIR_ROOT, JN_LOG
                    )
                }

                val file = File(mJNLogFilePath)
                RandomAccessFile(file, "rw").use { raf -> //第一个参数是存储的路径  第二个是读写模式 有r:只读模式,rw:读写模式
                    raf.seek(file.length())
                    val data = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis())
                    // Each entry is one line: timestamp, three spaces, the message and CRLF,
                    // encoded as UTF-8 by toByteArray.
                    val ss = "$data   $msg\r\n"
                    raf.write(ss.toByteArray())
                }
            } catch (e: Exception) {
                // Failures are only logged to logcat, and an exception without a message leaves no
                // trace.
                e.message?.let { Log.e("LogFileUtil", it) }
            }
        }

        /**
         * 删除文件
         */
        fun delete(path: String) {
            // Empty paths and missing files are ignored, and the result of delete is not checked.
            if (TextUtils.isEmpty(path)) return
            val file = File(path)
            if (file.exists()) {
                file.delete()
            }
        }

        /**
         * 创建文件 :每天创建一个txt文件，当文件存在的时候，每次保存一行数据
         */
        private fun createLogFile(
            context: Context, dirRootName: String,
            dirName: String
        ): String {
            val path = getFileDir(
                context, dirRootName,
                dirName
            ).absolutePath
            // The file name is the current date in yyyy-MM-dd form plus .txt, giving one file per
            // calendar day.
            return createFile(
                path,
                SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis()) + ".txt"
            )
        }

        /*
     * summary getFileDir(创建存放这个文件的目录)
     * content 有则获取，无则创建整个文件的目录
     *
     * */
        private fun getFileDir(
            mContext: Context, dirRootName: String,
            dirName: String
        ): File {
            val file: File
            //判断sd卡是否存在
            file = if (Environment.getExternalStorageState() ==
                Environment.MEDIA_MOUNTED
            ) {
                val path =
                    Environment.getExternalStorageDirectory().absoluteFile
                        .toString() + "/" + dirRootName +
                            "/" + dirName
                val dir = File(path)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                dir
            } else {
                mContext.filesDir
            }
            return file
        }

        /*
     * summary createFile(在目录中创建文件，已存在则直接返回其路径)
     * @path 存放文件的目录
     * @fileName  创建的文件名称
     *
     * */
        private fun createFile(filePath: String, fileName: String): String {
            val file = File(filePath, fileName)
            if (!file.exists()) {
                // An existing file is reused as is, so lines from the same day accumulate in one
                // file.
                file.createNewFile()
            }
            return file.absolutePath
        }



        /**
         * 删除App进程中过期的日志文件
         */
        fun deleteAllLogFile(context: Context) {
            delete3DayBeforeJNFile(context)
        }

        /**
         * 删除存储文件时候的：保留期之内创建的文件不删除，之前的删除
         *
         *
         * 此方法，需要长时间的检索文件的创建情况，最好放到子线程里面
         */
        private fun delete3DayBeforeJNFile(context: Context) {
            // Runs on the IO dispatcher in GlobalScope, so the call returns at once and the scan
            // is not tied to any lifecycle.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val file = getFileDir(context, DIR_ROOT, JN_LOG)
                    if (!file.exists()) {
                        file.createNewFile()
                    }
                    // Pruning is skipped when the directory has no entries.
                    if (file.list().isNotEmpty()) {
                        deleteFile2Days(file)
                    }
                } catch (e: Exception) {
                    e.message?.let { Log.e("LogFileUtil", it) }
                }
            }
        }

        private fun deleteFile2Days(file: File) {
            val path = file.absolutePath
            //保留期内的文件不删除
            val cutoffCalendar = Calendar.getInstance()
            // LOG_SAVE_DATE is -16, so the cutoff is 16 days before now at the current time of
            // day. A file last modified 17 days ago is deleted, and one modified 10 days ago is
            // kept.
            cutoffCalendar.add(Calendar.DATE, LOG_SAVE_DATE)
            val deleteDate = cutoffCalendar.time
            val list = file.list()
            run {
                var i = 0
                // Each entry is judged by its last-modified time, not by the date in its name.
                while (i < list.size) {
                    val fileInfo = File(path + File.separator + list[i])  //创建文件
                    val mTimestamp = fileInfo.lastModified()
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = mTimestamp //得到此文件的修改时间
                    val createDate = calendar.time //转换为date类型
                    if (createDate.before(deleteDate)) {//两次时间做比较，删除保留期之前的文件
                        // Subdirectories are listed too, but delete only removes them when they
                        // are empty.
                        fileInfo.delete()
                    } else {
                        Log.d(
                            "LogFileUtil",
                            list[i] + "：是3天内创建的文件，不需要删除"
                        )
                    }
                    i++
                }
            }
        }
    }
}
