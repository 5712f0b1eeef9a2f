/*
 * Shows a paged feed of posts in a RecyclerView, laid out as a grid or a divided list depending on
 * SHOW_GRID_VIEW, inside an activity with a navigation drawer, banner and native ads. onCreate
 * sets up the drawer, list, ads and privacy dialog, then loads page 1. Scrolling near the end
 * calls initLoadMore, which appends a loading row, advances post_page and calls getPost. The
 * getPost callback first calls finishLoad to clear the spinner, isLoading and that trailing row,
 * then appends post rows with an ad row spaced by a countdown. post_page, adsCount, isLoading and
 * groupAdapter are shared by these steps, and pull-to-refresh resets all of them.
 */
package com.ixbenix.accidentlawyer.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.ixbenix.accidentlawyer.ADMOB_NATIVE_INTERVAL
import com.ixbenix.accidentlawyer.ADMOB_NATIVE_START
import com.ixbenix.accidentlawyer.SHOW_GRID_COL
import com.ixbenix.accidentlawyer.SHOW_GRID_VIEW
import com.ixbenix.accidentlawyer.SHOW_MORE_APP_MENU
import com.ixbenix.accidentlawyer.R
import com.ixbenix.accidentlawyer.helper.initAdmobAds
import com.ixbenix.accidentlawyer.helper.initAdmobBanner
import com.ixbenix.accidentlawyer.helper.showInterstitial
import com.ixbenix.accidentlawyer.helper.dialogPrivacyPolicy
import com.ixbenix.accidentlawyer.helper.goShareApp
import com.ixbenix.accidentlawyer.helper.goRateApp
import com.ixbenix.accidentlawyer.helper.goNextApp
import com.ixbenix.accidentlawyer.helper.shareIntentForUrl
import com.ixbenix.accidentlawyer.holder.AdmobHolder
import com.ixbenix.accidentlawyer.holder.EndlessRecyclerViewScrollListener
import com.ixbenix.accidentlawyer.holder.GridViewHolder
import com.ixbenix.accidentlawyer.holder.HeaderViewHolder
import com.ixbenix.accidentlawyer.holder.ListViewHolder
import com.ixbenix.accidentlawyer.holder.LoadingViewHolder
import com.ixbenix.accidentlawyer.model.PostModel
import com.ixbenix.accidentlawyer.model.PostResponse
import com.ixbenix.accidentlawyer.model.MoreResponse
import com.ixbenix.accidentlawyer.retrofit.ApiClient
import com.ixbenix.accidentlawyer.retrofit.ApiService
import com.ixbenix.newsapplication.helper.Prefs
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

import kotlinx.android.synthetic.main.activity_main.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener {

    /**
     * The 1-based page number getPost requests; initLoadMore raises it, and a failed or empty
     * later page lowers it again, never below 1.
     */
    var post_page = 1
    /**
     * Counts down the posts left before the next native ad row. With a start value of 3, it begins
     * at 4 and the first ad follows the fourth post, which is the header plus three rows.
     */
    var adsCount = 0
    /**
     * True from the start of getPost until finishLoad runs, so scroll events can't stack a second
     * request or a second loading row.
     */
    var isLoading = false
    /**
     * Time in milliseconds of the last back press that showed the exit toast; zero until then.
     */
    private var mBackPressed: Long = 0
    private val timeInterval = 4000
    val groupAdapter = GroupAdapter<ViewHolder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        initNavigationDrawer()
        initComponent()
        initAdmobAds(this)
        initAdmobBanner(this, adView)

        if (!Prefs(this).privacy_policy) {
            dialogPrivacyPolicy(this)
        }

        // Starts the feed at page 1 with a fresh ad countdown, the same values pull-to-refresh
        // uses.
        post_page = 1
        adsCount = ADMOB_NATIVE_START+1
        getPost()
    }

    private fun initComponent() {
        //set data and list adapter
        if (SHOW_GRID_VIEW) {
            val mLayoutManager = GridLayoutManager(this, SHOW_GRID_COL, RecyclerView.VERTICAL, false)
            // Ad, loading and header rows span every column so they sit full width; post rows take
            // one column each.
            mLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (groupAdapter.getItem(position) is AdmobHolder) {
                        SHOW_GRID_COL
                    } else if (groupAdapter.getItem(position) is LoadingViewHolder) {
                        SHOW_GRID_COL
                    } else if (groupAdapter.getItem(position) is HeaderViewHolder) {
                        SHOW_GRID_COL
                    }else{
                        1
                    }
                }
            })
            recyclerView?.layoutManager = mLayoutManager
            // Both layouts attach the same endless-scroll listener; the list layout only differs
            // by adding divider lines.
            recyclerView?.addOnScrollListener(object : EndlessRecyclerViewScrollListener(mLayoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int) {
                    initLoadMore()
                }
            })
        } else {
            val mLayoutManager = LinearLayoutManager(this)
            mLayoutManager.orientation = RecyclerView.VERTICAL
            mLayoutManager.generateDefaultLayoutParams()
            recyclerView.addItemDecoration(
                DividerItemDecoration(
                    recyclerView.context,
                    mLayoutManager.orientation
                )
            )
            recyclerView?.layoutManager = mLayoutManager
            recyclerView?.addOnScrollListener(object : EndlessRecyclerViewScrollListener(mLayoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int) {
                    initLoadMore()
                }
            })
        }
        recyclerView?.adapter = groupAdapter

        // Only post rows open the detail screen; taps on ad and loading rows do nothing.
        groupAdapter.setOnItemClickListener { item: Item<ViewHolder>, _: View ->
            if (item is ListViewHolder) {
                goToDetail(item.postModel)
                return@setOnItemClickListener
            }
            if (item is GridViewHolder) {
                goToDetail(item.postModel)
                return@setOnItemClickListener
            }
            if (item is HeaderViewHolder) {
                goToDetail(item.postModel)
                return@setOnItemClickListener
            }
        }

        swipeRefresh?.setOnRefreshListener {
            // Clearing the adapter makes the first post of the reloaded page 1 become the header
            // again, since getPost checks for an empty adapter.
            groupAdapter.clear()
            post_page = 1
            adsCount = ADMOB_NATIVE_START+1
            getPost()
        }
    }

    private fun initLoadMore() {
        if (!isLoading) {
            // The loading row is appended before the request so finishLoad can find and remove it
            // as the last item.
            groupAdapter.add(LoadingViewHolder())
            post_page += 1
            getPost()
        }
    }

    //load detail activity
    private fun goToDetail(postModel: PostModel?) {
        val intent = Intent(this@MainActivity, DetailActivity::class.java)
        val bundle = Bundle()
        // The post is passed as a Serializable under the key "postModel"; a null post is passed as
        // null.
        bundle.putSerializable("postModel", postModel)
        intent.putExtras(bundle)
        startActivity(intent)
        // The interstitial is requested right after the detail screen is started.
        showInterstitial()
    }

    private fun initNavigationDrawer() {
        val toggle = ActionBarDrawerToggle(
            this,
            drawer_layout,
            toolbar,
            0,
            0
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)

        // The "more apps" submenu is added later, whenever its request returns.
        if (SHOW_MORE_APP_MENU) {
            val menuNav = nav_view.menu
            getMorePage(menuNav)
        }

    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val id = item.itemId
        if (id == R.id.nav_share) {
            goShareApp(this)
        } else if (id == R.id.nav_rate) {
            goRateApp(this)
        } else if (id == R.id.nav_next) {
            goNextApp(this)
        } else if (id == R.id.nav_privacy_policy) {
            dialogPrivacyPolicy(this)
        }
        // Every item, recognised or not, closes the drawer and returns true.
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            // Two presses within timeInterval exit. A press at 10000 ms then one at 13000 ms exits
            // because 14000 > 13000. A second press at 15000 ms shows the toast again and restarts
            // the window.
            if (mBackPressed + timeInterval > System.currentTimeMillis()) {
                super.onBackPressed()
                return
            } else {
                Toast.makeText(applicationContext, getString(R.string.exit_confirm), Toast.LENGTH_SHORT).show()
            }
            mBackPressed = System.currentTimeMillis()
        }
    }

    //load data post from url
    fun getPost() {
        isLoading = true
        // The swipe spinner shows only for the first page; later pages use the loading row
        // instead.
        if (post_page == 1) swipeRefresh?.isRefreshing = true
        val apiService = ApiClient.client.create(ApiService::class.java)
        val call = apiService.getPost(post_page)
        call.enqueue(object : Callback<PostResponse> {
            override fun onResponse(call: Call<PostResponse>, response: Response<PostResponse>) {
                val resource = response.body()
                // finishLoad runs before new rows are added, so the trailing loading row is
                // removed first and isLoading is cleared even when the body is empty.
                finishLoad()
                if (resource != null) {
                    resource.data?.let {
                        for (postModel in it) {
                            //header first
                            if (groupAdapter.itemCount == 0){
                                groupAdapter.add(HeaderViewHolder(postModel))
                            }else{
                                if (SHOW_GRID_VIEW) {
                                    groupAdapter.add(GridViewHolder(postModel))
                                }else{
                                    groupAdapter.add(ListViewHolder(postModel))
                                }
                            }

                            // After each post the countdown drops. At zero an ad row follows that
                            // post and the count restarts at ADMOB_NATIVE_INTERVAL, so ads keep
                            // appearing across pages.
                            adsCount -= 1
                            if (adsCount <= 0) {
                                groupAdapter.add(AdmobHolder(this@MainActivity))
                                adsCount = ADMOB_NATIVE_INTERVAL
                            }
                        }
                    }
                } else if (post_page > 1) post_page -= 1
            }

            override fun onFailure(call: Call<PostResponse>, t: Throwable) {
                finishLoad()
                // A failed later page is asked for again by the next load.
                if (post_page > 1) post_page -= 1
                // The failure is logged with the throwable's message and shown as a short toast;
                // the adapter is left as it was.
                Log.d("LOG", "Error " + t.message)
                Toast.makeText(
                    applicationContext,
                    "Failed to load, cek your internet connection",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    //finish load progress
    private fun finishLoad() {
        swipeRefresh?.isRefreshing = false
        isLoading = false
        // Only a loading row at the end of the list is removed, so post rows are never dropped
        // here.
        val lastItemAt = groupAdapter.itemCount - 1
        if (lastItemAt > 0) {
            if (groupAdapter.getItem(lastItemAt) is LoadingViewHolder) {
                groupAdapter.removeGroup(lastItemAt)
            }
        }
    }

    //get more app list from menu app
    fun getMorePage(menu: Menu) {
        val apiService = ApiClient.client.create(ApiService::class.java)
        val call = apiService.getMore()
        call.enqueue(object : Callback<MoreResponse> {
            override fun onResponse(call: Call<MoreResponse>, response: Response<MoreResponse>) {
                val resource = response.body()

                // The submenu is added only when the response has at least one entry, so an empty
                // or missing list adds nothing.
                if (resource?.data?.isNotEmpty() == true){
                    val sub = menu.addSubMenu(getString(R.string.menu_more))

                    // The counter serves as both item id and order, so entries appear in response
                    // order with ids 0, 1, 2 and so on.
                    var id = 0
                    resource.data?.let {
                        for (moreModel in it) {
                            val menuItem = sub.add(0, id, id, moreModel.title)
                            menuItem.setIcon(R.drawable.ic_menu_send)
                            // Tapping an entry shares its URL, and returning true marks the click
                            // as handled.
                            menuItem.setOnMenuItemClickListener {
                                //share
                                shareIntentForUrl(this@MainActivity, moreModel.url)
                                return@setOnMenuItemClickListener true
                            }

                            id += 1
                        }
                    }
                }
            }

            // On failure the drawer menu simply stays without the extra submenu; only a debug log
            // is written.
            override fun onFailure(call: Call<MoreResponse>, t: Throwable) {
                Log.d("LOG", "Error " + t.message)
            }
        })
    }

}
