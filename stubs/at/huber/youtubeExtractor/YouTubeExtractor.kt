// Stand-in for YouTubeExtractor (at.huber.youtubeExtractor), which no registry here serves and whose
// video site can't be reached: it reads the video id from the link, asks the stub server (system
// property youtube.server, by default stubs/server.py on this machine) for that video's formats, and
// calls onExtractionComplete on the main thread with them keyed by itag; none when the id is unknown.
package at.huber.youtubeExtractor

import android.content.Context
import android.os.Handler
import android.util.SparseArray
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

class YtFile(val url: String)

class VideoMeta(val videoId: String?)

abstract class YouTubeExtractor(private val context: Context) {
    abstract fun onExtractionComplete(ytFiles: SparseArray<YtFile>, videoMeta: VideoMeta)

    fun extract(youtubeLink: String?, parseDashManifest: Boolean, includeWebM: Boolean) {
        val videoId = Regex("(?:v=|youtu\\.be/|embed/)([\\w-]+)").find(youtubeLink ?: "")?.groupValues?.get(1)
        thread {
            val ytFiles = SparseArray<YtFile>()
            try {
                val server = System.getProperty("youtube.server", "http://localhost:8080/")
                val text = URL(server + "youtube?id=" + URLEncoder.encode(videoId!!, "UTF-8")).readText()
                val formats = JSONObject(text).getJSONArray("formats")
                for (i in 0 until formats.length()) {
                    val format = formats.getJSONObject(i)
                    ytFiles.put(format.getInt("itag"), YtFile(format.getString("url")))
                }
            } catch (e: Exception) {
                // no id, an unknown one, or no server: no formats
            }
            Handler(context.mainLooper).post { onExtractionComplete(ytFiles, VideoMeta(videoId)) }
        }
    }
}
