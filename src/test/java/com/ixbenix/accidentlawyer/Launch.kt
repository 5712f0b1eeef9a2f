/*
 * Boots MainActivity the way the launcher would and prints what it shows: the action-bar title,
 * the message of the latest dialog, the kind of each list row with post titles, and the drawer
 * menu with its submenus indented.
 */
package com.ixbenix.accidentlawyer

import android.widget.TextView
import com.ixbenix.accidentlawyer.activity.MainActivity
import com.ixbenix.accidentlawyer.holder.PostItem
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

// Not a test: starts the app from its launcher intent, under Robolectric, against the backend at
// BASE_URL (stubs/server.py), and prints what the screen shows. Run: mvn -q test -Dtest=Launch
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        var rounds = 0
        // The round counter forces at least eleven looper steps of 50 ms before the refresh state
        // counts, giving the answers time to arrive.
        idleUntil { ++rounds > 10 && !activity.swipeRefresh.isRefreshing }
        println("title: " + activity.supportActionBar?.title)
        println("dialog: " + ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text)
        for (i in 0 until activity.groupAdapter.itemCount) {
            val item = activity.groupAdapter.getItem(i)
            // Only post rows carry a title; ads and the loading row print their class name alone.
            println("row $i: " + item.javaClass.simpleName + ((item as? PostItem)?.let { ": " + it.postModel.post_title } ?: ""))
        }
        val menu = activity.nav_view.menu
        for (i in 0 until menu.size()) {
            println("drawer: " + menu.getItem(i).title)
            menu.getItem(i).subMenu?.let { for (j in 0 until it.size()) println("drawer:   " + it.getItem(j).title) }
        }
    }
}
