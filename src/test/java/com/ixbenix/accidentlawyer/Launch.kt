package com.ixbenix.accidentlawyer

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixbenix.accidentlawyer.holder.PostItem
import com.xwray.groupie.GroupAdapter
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

// Not a test: starts the app as Android would, under Robolectric, against the backend at BASE_URL
// (stubs/server.py), and prints what the screen shows. Run: mvn -q test -Dtest=Launch
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get() as AppCompatActivity
        var rounds = 0
        idleUntil { ++rounds > 10 && !activity.swipeRefresh.isRefreshing }
        println("title: " + activity.supportActionBar?.title)
        println("dialog: " + ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text)
        val adapter = activity.recyclerView.adapter as GroupAdapter<*>
        for (i in 0 until adapter.itemCount) {
            val item = adapter.getItem(i)
            println("row $i: " + item.javaClass.simpleName + ((item as? PostItem)?.let { ": " + it.postModel.post_title } ?: ""))
        }
        val menu = activity.nav_view.menu
        for (i in 0 until menu.size()) {
            println("drawer: " + menu.getItem(i).title)
            menu.getItem(i).subMenu?.let { for (j in 0 until it.size()) println("drawer:   " + it.getItem(j).title) }
        }
    }
}
