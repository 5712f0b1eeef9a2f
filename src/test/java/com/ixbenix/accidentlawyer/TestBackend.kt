package com.ixbenix.accidentlawyer

import android.os.Looper
import com.google.gson.Gson
import com.ixbenix.accidentlawyer.model.DetailResponse
import com.ixbenix.accidentlawyer.model.MoreModel
import com.ixbenix.accidentlawyer.model.MoreResponse
import com.ixbenix.accidentlawyer.model.PostModel
import com.ixbenix.accidentlawyer.model.PostResponse
import com.xwray.groupie.GroupAdapter
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

// The tests' backend, on this machine: 25 posts, 10 a page (later pages answer late, so the loading
// row can be seen); a post's detail (the 12 posts after it, none past 50); three more-apps entries;
// a youtube video's formats (itags 22 and 18 for odd ids, 18 alone for even ones). Media and the
// failing paths answer errors.
class TestBackend : Dispatcher() {
    val server = MockWebServer()
    val requests = CopyOnWriteArrayList<String>()
    val failing = mutableSetOf<String>()
    val url: String

    init {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.setDispatcher(this)
        server.start()
        url = server.url("/").toString()
        BASE_URL = url
        System.setProperty("youtube.server", url)
    }

    fun post(id: Int, status: String = "file") = PostModel(id, "Post $id", when (status) {
        "embed" -> url + "embed/$id"
        "stream" -> url + "media/$id.m3u8"
        "youtube" -> "https://www.youtube.com/watch?v=v$id"
        else -> url + "media/$id.mp4"
    }, status)

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request.path
        val query = request.requestUrl
        val number = (query.queryParameter("page") ?: query.queryParameter("id") ?: "0").removePrefix("v").toInt()
        if (query.encodedPath() in failing) return MockResponse().setResponseCode(500)
        val body: Any = when (query.encodedPath()) {
            "/posts" -> PostResponse(ArrayList((number * 10 - 9..minOf(number * 10, 25)).map { post(it) }))
            "/more" -> MoreResponse(arrayListOf(MoreModel("A", "http://a/"), MoreModel("B", "http://b/"), MoreModel("C", "http://c/")))
            "/detail" -> if (number > 50) return MockResponse().setResponseCode(404)
                         else DetailResponse(ArrayList((number + 1..number + 12).map { post(it) }))
            "/youtube" -> mapOf("formats" to (if (number % 2 == 1) listOf(22, 18) else listOf(18))
                .map { mapOf("itag" to it, "url" to url + "media/v$number-$it.mp4") })
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setBody(Gson().toJson(body)).setBodyDelay(if (query.encodedPath() == "/posts" && number > 1) 300L else 0L, TimeUnit.MILLISECONDS)
    }
}

// The kinds of a list's rows: Header, List, Grid, Gallery, Loading, Admob, Button.
fun kinds(adapter: GroupAdapter<*>) =
    (0 until adapter.itemCount).map { adapter.getItem(it).javaClass.simpleName.removeSuffix("Holder").removeSuffix("View") }

// Runs the main looper (and its clock) until the condition holds.
fun idleUntil(condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
