/*
 * Robolectric tests for the player screen. start sends PlayerActivity a post plus a detail answer
 * of posts 101 to 112, where 102 is a YouTube post, 103 an embed and the rest plain files, all
 * served by a fresh TestBackend. The tests cover how each post status plays, the full-screen
 * toggle, the ad, button and gallery rows, switching posts from the gallery, and that every exit
 * releases the player.
 */
package com.ixbenix.accidentlawyer

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.RelativeLayout
import com.ixbenix.accidentlawyer.activity.PlayerActivity
import com.ixbenix.accidentlawyer.model.DetailResponse
import com.ixbenix.accidentlawyer.model.PostModel
import kotlinx.android.synthetic.main.activity_player.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val backend = TestBackend()

    @After
    fun tearDown() = backend.server.shutdown()

    private fun play(post: PostModel) = start(post).get()

    private fun start(post: PostModel): ActivityController<PlayerActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
            .putExtra("postModel", post)
            .putExtra("detailResponse", DetailResponse(ArrayList((101..112).map {
                backend.post(it, when (it) { 102 -> "youtube"; 103 -> "embed"; else -> "file" }) })))
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    @Test
    fun eachPostStatusPlaysItsOwnWay() {
        val embed = play(backend.post(4, "embed"))
        // An embed post loads its URL in the WebView and hides the player area.
        assertEquals(backend.url + "embed/4", shadowOf(embed.webViewPlayer).lastLoadedUrl)
        assertEquals(View.GONE, embed.player_layout.visibility)

        // Every other status shows the progress bar while the media is fetched, hides the WebView
        // and replaces post_content with the resolved media URL; YouTube id 3 is odd, so itags 22
        // and 18 are offered and 22 is expected, while even id 6 offers only 18.
        for ((post, media) in listOf(backend.post(2, "stream") to "/media/2.m3u8", backend.post(1) to "/media/1.mp4",
                backend.post(3, "youtube") to "/media/v3-22.mp4", backend.post(6, "youtube") to "/media/v6-18.mp4")) {
            val activity = play(post)
            assertEquals(View.VISIBLE, activity.progressBar.visibility)
            // Media paths answer errors, so the wait is only for the request itself.
            idleUntil { media in backend.requests }
            assertEquals(View.GONE, activity.webViewPlayer.visibility)
            assertEquals(backend.url + media.substring(1), activity.postModel!!.post_content)
        }
    }

    @Test
    fun fullScreenTogglesAndRestoresThePlayerHeight() {
        val activity = play(backend.post(1))
        val height = activity.play.layoutParams.height
        // Full screen turns to landscape, hides the action bar, shows the back icon and makes the
        // player fill the height.
        activity.img_full_scr.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(View.VISIBLE, activity.img_back.visibility)
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, activity.play.layoutParams.height)
        activity.video_view.hideController()
        assertEquals(listOf(View.GONE, View.GONE), listOf(activity.img_back.visibility, activity.img_full_scr.visibility))
        activity.video_view.showController()
        activity.img_full_scr.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // Back in portrait the action bar returns asynchronously, and the height returns to the
        // value read before.
        idleUntil { activity.supportActionBar!!.isShowing }
        assertEquals(View.GONE, activity.img_back.visibility)
        assertEquals(height, activity.play.layoutParams.height)
    }

    @Test
    fun listShowsAdAndButtonRowsThenTheGalleryWithAds() {
        val activity = play(backend.post(1))
        // Fifteen rows: an ad, the buttons, posts 101 to 109, another ad, then posts 110 to 112.
        assertEquals(listOf("Admob", "Button") + List(9) { "Gallery" } + "Admob" + List(3) { "Gallery" }, kinds(activity.groupAdapter))
        idleUntil { activity.recyclerView.findViewHolderForAdapterPosition(1) != null }
        val buttons = activity.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView
        buttons.findViewById<View>(R.id.btn_download).performClick()
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Download and share both use the current post's file URL.
        assertEquals(backend.url + "media/1.mp4", shadowOf(downloads.getRequest(0)).uri.toString())
        buttons.findViewById<View>(R.id.btn_share).performClick()
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(backend.url + "media/1.mp4", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun galleryTapMakesThatPostCurrentInPlaceAndLeavesNothingOfTheOldOne() {
        val activity = play(backend.post(1))
        val player = activity.player
        idleUntil { activity.recyclerView.findViewHolderForAdapterPosition(4) != null }
        // Rows 2 to 4 are posts 101, 102 and 103: a file, a YouTube post and an embed.
        val (file, youtube, embed) = (2..4).map { activity.recyclerView.findViewHolderForAdapterPosition(it)!!.itemView }
        youtube.performClick()
        // Each tap builds a new player, which holds no media item right after the tap.
        assertNotSame(player, activity.player)
        assertEquals(0, activity.player!!.mediaItemCount)
        file.performClick()
        assertEquals("Post 101", activity.title)
        idleUntil { "/youtube?id=v102" in backend.requests && "/media/101.mp4" in backend.requests }
        // Post 101 was tapped before 102's YouTube answer came; the sleep lets that late answer
        // land, and it must not replace 101's media, while the list keeps its fifteen rows.
        Thread.sleep(500)
        idleUntil { true }
        assertEquals(backend.url + "media/101.mp4", activity.postModel!!.post_content)
        assertEquals(15, activity.groupAdapter.itemCount)
        youtube.performClick()
        // 102 is even, so only itag 18 exists.
        idleUntil { activity.postModel!!.post_content == backend.url + "media/v102-18.mp4" }
        // The gallery entry keeps its YouTube page link; only the current post gets the resolved
        // URL.
        assertEquals("https://www.youtube.com/watch?v=v102", activity.postModelArrayList!![1].post_content)
        embed.performClick()
        // An embed post plays in the WebView and leaves no player.
        assertNull(activity.player)
    }

    @Test
    fun pauseStopsResumeRestartsAndEachWayOutReleasesThePlayer() {
        val controller = start(backend.post(1))
        // Pause stops playback, resume restarts it, and destroy releases the player.
        assertFalse(controller.pause().get().player!!.playWhenReady)
        assertTrue(controller.resume().get().player!!.playWhenReady)
        assertNull(controller.pause().stop().destroy().get().player)
        // Back, the back icon and the home menu item each release the player and finish.
        for (leave in listOf<(PlayerActivity) -> Unit>({ it.onBackPressed() }, { it.img_back.performClick() },
                { shadowOf(it).clickMenuItem(android.R.id.home) })) {
            val activity = play(backend.post(1))
            leave(activity)
            assertNull(activity.player)
            assertTrue(activity.isFinishing)
        }
    }
}
