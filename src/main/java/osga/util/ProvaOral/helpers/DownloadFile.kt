package osga.util.ProvaOral.helpers

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import osga.util.ProvaOral.R
import osga.util.ProvaOral.bean.TracksItem

class DownloadFile {

    companion object {

        /**
         * Posts a notification keyed by the item id, streams the file on a background thread, then
         * calls back on the UI thread with null on success, or with an exception on a size mismatch
         * or when the transfer throws.
         */
        fun download(context: Context, item: TracksItem, callback: (Exception?) -> Unit) {
            val notificationCenter = NotificationCenter(context)
            notificationCenter.postMessage("A descarregar programa " + item.description, item.id.toInt())
            val galleryPath = PreferencesHelper(context).galleryPath
            val url: String = item.uri
            // The file name is the text after the last slash, so two URLs ending alike overwrite
            // the same file.
            val filename =  url.substring(url.lastIndexOf('/') + 1)
            notificationCenter.startProgress(item.id.toInt())

            doAsync({ e ->
                // A bad address, a network failure or a zero length ends here, and is reported
                // like a size mismatch.
                Handler(Looper.getMainLooper()).post {
                    notificationCenter.postMessage("Falha ao descarregar - "+item.description, item.id.toInt())
                    callback(Exception(e))
                }
            }) {
                val c = URL(url).openConnection()
                c.connect()
                // Content length is an Int and is -1 when the server does not send it; then the
                // percent goes negative and the download is complete when the stream ends.
                val fileSize = c.getContentLength()
                var percent = 0
                var lastBucket = 0
                // The folder is made after the connection opens, so a network failure leaves no
                // new folder behind.
                val dir_path = File(galleryPath)
                var outputFile = File(dir_path, filename)
                val input = BufferedInputStream(c.getInputStream(), 8192)
                if (!dir_path.exists()) {
                    try {
                        dir_path.mkdirs()
                    }
                    catch (e:Exception) {

                    }
                }
                val output = FileOutputStream(outputFile)


                val data = ByteArray(1024)
                var total: Long = 0
                var count = 0
                count = input.read(data)
                while (count != -1) {
                    total += count.toLong()
                    percent = (total * 100 / fileSize).toInt()
                    // The 5% bucket, so the notification is refreshed once per 5%.
                    val bucket = percent / 5
                    // Update the notification only when the progress bucket changes
                    if (lastBucket != bucket) {
                        uiThread {
                            notificationCenter.progressUpdate(percent,  item.id.toInt())
                        }
                        lastBucket = bucket
                    }
                    output.write(data, 0, count)
                    count = input.read(data)
                }

                output.flush()
                output.close()
                input.close()
                // Success means the byte count matches the announced length exactly, or any count
                // when no length was announced; only then are the path and icon updated and saved.
                // The last message is posted on the UI thread too, after the progress updates
                // still queued there.
                if (fileSize < 0 || total == fileSize.toLong()) {
                    item.filePath = galleryPath + "/" + filename
                    item.download = R.drawable.ic_action_discard
                    item.updateItem(context)
                    uiThread {
                        notificationCenter.postMessage("Descarga completa - "+item.description,  item.id.toInt())
                        callback(null)
                    }
                }else{
                    val ex = Exception("Download fail!")
                    uiThread {
                        notificationCenter.postMessage("Falha ao descarregar - "+item.description, item.id.toInt())
                        callback(ex)
                    }
                }
            }


        }
    }
}
