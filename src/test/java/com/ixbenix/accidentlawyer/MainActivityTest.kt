/*
 * Robolectric tests for the post list screen, each against a fresh TestBackend whose constructor
 * points BASE_URL at it. They cover the first page's layout in list and grid mode, endless paging
 * and its retry, pull to refresh, the privacy dialog, the drawer entries, back handling and the
 * path from a tapped post to the player. tearDown resets SHOW_GRID_VIEW because that global flag
 * outlives each test.
 */
package com.ixbenix.accidentlawyer

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat.START
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixbenix.accidentlawyer.activity.DetailActivity
import com.ixbenix.accidentlawyer.activity.MainActivity
import com.ixbenix.accidentlawyer.model.DetailResponse
import com.ixbenix.accidentlawyer.model.PostModel
import com.ixbenix.newsapplication.helper.Prefs
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val backend = TestBackend()
    /**
     * Page one holds posts 1 to 10: post 1 as the header, posts 2 and 3, an ad after the third
     * post, six posts, the next ad, then post 10, twelve rows in all.
     */
    private val firstPage = listOf("Header", "List", "List", "Admob") + List(6) { "List" } + listOf("Admob", "List")

    @After
    fun tearDown() {
        backend.server.shutdown()
        SHOW_GRID_VIEW = false
    }

    private fun start(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idleUntil { !activity.swipeRefresh.isRefreshing }
        return activity
    }

    /**
     * Page numbers of every posts request in order, taken from the text after the equals sign, so
     * posts?page=3 gives 3.
     */
    private fun MainActivity.pages() = backend.requests.filter { it.startsWith("/posts") }.map { it.substringAfter("=").toInt() }

    // Opens the drawer, does the action, and waits until the drawer has closed.
    private fun MainActivity.inDrawer(action: () -> Unit) {
        drawer_layout.openDrawer(START, false)
        idleUntil { true }
        action()
        // Each round calls computeScroll to move the drawer's close animation along until it
        // reports closed.
        idleUntil { drawer_layout.computeScroll(); !drawer_layout.isDrawerOpen(START) }
    }

    private fun MainActivity.select(id: Int): Intent? {
        inDrawer { nav_view.menu.performIdentifierAction(id, 0) }
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun firstPageShowsHeaderRowsAndAnAdAfterEachCountdown() {
        val activity = start()
        assertEquals(firstPage, kinds(activity.groupAdapter).take(12))
        assertEquals(1, activity.pages()[0])
    }

    @Test
    fun gridModeShowsCellsWithFullWidthHeaderAndAds() {
        SHOW_GRID_VIEW = true
        val activity = start()
        assertEquals(firstPage.map { if (it == "List") "Grid" else it }, kinds(activity.groupAdapter).take(12))
        val spans = (activity.recyclerView.layoutManager as GridLayoutManager).spanSizeLookup
        // The header at 0 and the ad at 3 take all SHOW_GRID_COL columns; the cell at 1 takes one.
        assertEquals(listOf(SHOW_GRID_COL, 1, SHOW_GRID_COL), listOf(0, 1, 3).map { spans.getSpanSize(it) })
    }

    @Test
    fun scrollingToTheEndLoadsEachPageOnceUntilTheServerHasNoMore() {
        val activity = start()
        var sawLoadingRow = false
        // Keeps scrolling to the last row, noting whether the loading row was ever last, until
        // page 4 was asked and nothing is loading; later pages answer 300 ms late, so the loading
        // row stays up long enough to be seen.
        idleUntil {
            activity.recyclerView.scrollToPosition(activity.groupAdapter.itemCount - 1)
            sawLoadingRow = sawLoadingRow || kinds(activity.groupAdapter).last() == "Loading"
            4 in activity.pages() && !activity.isLoading
        }
        repeat(20) { idleUntil { true }; activity.recyclerView.scrollBy(0, 100) }
        assertTrue(sawLoadingRow)
        // 25 posts at 10 a page fill pages 1 to 3; page 4 comes back empty, which ends the paging,
        // and no page is asked twice, even after the twenty extra scrolls.
        assertEquals(listOf(1, 2, 3, 4), activity.pages())
        assertEquals(25, kinds(activity.groupAdapter).count { it != "Admob" })
        assertEquals("List", kinds(activity.groupAdapter).last())
    }

    @Test
    fun aFailedLaterPageIsAskedForAgain() {
        // Two ways a later page fails: a 500 answer for posts, or no server at all.
        for (fail in listOf({ backend.failing += "/posts" }, { backend.server.shutdown() })) {
            val activity = start()
            fail()
            // Waits until page 2 was asked or a toast appeared, and loading is over; with the
            // server down no request is recorded, so only the toast ends the wait.
            idleUntil {
                activity.recyclerView.scrollToPosition(activity.groupAdapter.itemCount - 1)
                (activity.pages().last() == 2 || ShadowToast.getLatestToast() != null) && !activity.isLoading
            }
            // The failed page is not counted, so the next scroll asks for page 2 again.
            assertEquals(1, activity.post_page)
            backend.failing.clear()
        }
    }

    @Test
    fun pullToRefreshStartsOverAtPageOne() {
        val activity = start()
        // SwipeRefreshLayout keeps its listener in a private field, so it is read by reflection
        // and onRefresh is called as a pull would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(activity.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(activity.swipeRefresh.isRefreshing)
        idleUntil { !activity.swipeRefresh.isRefreshing }
        // Refresh asks page 1 again, and the list holds exactly page one's twelve rows, so the old
        // rows were cleared.
        assertEquals(listOf(1, 1), activity.pages())
        assertEquals(firstPage, kinds(activity.groupAdapter))
    }

    @Test
    fun failedRequestsShowTheToast() {
        // Post 99 is past the backend's 50, so the detail request gets a 404 and DetailActivity
        // must toast and finish without starting the player.
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java).putExtra("postModel", backend.post(99))
        val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        idleUntil { detail.isFinishing }
        assertNull(shadowOf(detail).nextStartedActivity)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to load"))
    }

    @Test
    fun privacyDialogShowsOnEveryStartUntilAccepted() {
        val activity = start()
        // Each start before acceptance shows the dialog again, so two starts give two dialogs.
        start()
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { Prefs(activity).privacy_policy }
        start()
        // After acceptance a new start shows no dialog, so the count stays at two.
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun drawerItemsSendTheirIntentsAndCloseTheDrawer() {
        val activity = start()
        // Share goes through a chooser, so the share intent itself is read from the chooser's
        // EXTRA_INTENT.
        val share = activity.select(R.id.nav_share)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=" + activity.packageName))
        assertTrue(activity.select(R.id.nav_rate)!!.dataString!!.endsWith("details?id=" + activity.packageName))
        assertTrue(activity.select(R.id.nav_next)!!.dataString!!.contains("search?q=com.ixbenix"))
        // The privacy entry starts nothing; it shows the dialog instead, the second after the one
        // from start.
        assertNull(activity.select(R.id.nav_privacy_policy))
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun moreAppsSubmenuKeepsTheServersOrderAndSharesTheTappedUrl() {
        // The fifth drawer entry holds the more-apps submenu, filled from the more endpoint; item
        // id 1 there is B.
        val more = start().nav_view.menu.getItem(4).subMenu!!
        assertEquals(listOf("A", "B", "C"), (0 until more.size()).map { more.getItem(it).title })
        more.performIdentifierAction(1, 0)
        val share = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("http://b/", share.getStringExtra(Intent.EXTRA_TEXT))
        backend.failing += "/more"
        // With the more request failing, the submenu entry is left out and four entries remain.
        assertEquals(4, start().nav_view.menu.size())
    }

    @Test
    fun backClosesTheDrawerElseExitsOnlyOnASecondPress() {
        val activity = start()
        // With the drawer open, back only closes it and no exit toast appears; then the first back
        // warns and the second finishes.
        activity.inDrawer { activity.onBackPressed() }
        assertNull(ShadowToast.getLatestToast())
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tappingAPostOpensThePlayerThroughDetailActivity() {
        val list = start().recyclerView
        idleUntil { list.findViewHolderForAdapterPosition(3) != null }
        // The ad at row 3 is tapped first, and the final null check shows it started nothing; row
        // 1 is post 2, since post 1 is the header.
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val detailIntent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val detail = Robolectric.buildActivity(DetailActivity::class.java, detailIntent).setup().get()
        idleUntil { detail.isFinishing }
        val playerIntent = shadowOf(detail).nextStartedActivity
        assertEquals(2, (playerIntent.getSerializableExtra("postModel") as PostModel).id)
        // The detail for post 2 is posts 3 to 14, so its first item has id 3.
        assertEquals(3, (playerIntent.getSerializableExtra("detailResponse") as DetailResponse).item!![0].id)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}
