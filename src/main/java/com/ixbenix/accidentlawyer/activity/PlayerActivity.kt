/*
 * Plays a chosen post and shows the other posts in a grid below it. initComponent reads a
 * PostModel and a DetailResponse from the intent extras, sets up the fullscreen toggle and the
 * grid, then calls initVideoPlayer. initVideoPlayer picks a player by post_status: "embed" loads
 * post_content into a web view, "stream" uses an HLS source, "youtube" resolves a direct URL
 * asynchronously, and any other value uses a progressive source. Tapping a gallery item replaces
 * postModel and runs the same path again, which also rebuilds the gallery through initItemGallery.
 * player and mediaSource are shared by these methods; releasePlayer nulls player, so later
 * player?. calls do nothing until initVideoPlayer builds a new one.
 */
package com.ixbenix.accidentlawyer.activity

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager

import at.huber.youtubeExtractor.VideoMeta
import at.huber.youtubeExtractor.YouTubeExtractor
import at.huber.youtubeExtractor.YtFile

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.ixbenix.accidentlawyer.PLAYER_ADMOB_NATIVE_INTERVAL
import com.ixbenix.accidentlawyer.PLAYER_ADMOB_NATIVE_START
import com.ixbenix.accidentlawyer.PLAYER_SHOW_GRID_COL
import com.ixbenix.accidentlawyer.SHOW_DOWNLOAD_BUTTON
import com.ixbenix.accidentlawyer.SHOW_SHARE_BUTTON
import com.ixbenix.accidentlawyer.R
import com.ixbenix.accidentlawyer.helper.showInterstitial
import com.ixbenix.accidentlawyer.holder.AdmobHolder
import com.ixbenix.accidentlawyer.holder.ButtonViewHolder
import com.ixbenix.accidentlawyer.holder.GalleryViewHolder
import com.ixbenix.accidentlawyer.model.DetailResponse
import com.ixbenix.accidentlawyer.model.PostModel
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

import kotlinx.android.synthetic.main.activity_player.*

class PlayerActivity : AppCompatActivity() {

    // The post now shown; replaced by gallery taps and, for youtube posts, by a copy holding the
    // resolved URL.
    var postModel: PostModel? = null
    // Taken from DetailResponse.item and listed by initItemGallery on every rebuild.
    var postModelArrayList: ArrayList<PostModel>? = null
    // Rebuilt on each non-embed initVideoPlayer call and set to null by releasePlayer.
    var player: SimpleExoPlayer? = null
    var mediaSource: MediaSource? = null
    // Set only by the player listener and read only by the log in onStop.
    var isPlaying = false
    var isFullScr = false
    // Height of the play layout before any fullscreen change, so leaving fullscreen can restore
    // it.
    private var playerHeight = 0

    // Also read by the span lookup to decide how many columns each row item takes.
    val groupAdapter = GroupAdapter<ViewHolder>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        initComponent()
    }

    fun initComponent() {
        val extras = intent.extras
        // Both extras must be present with these types; the non-null cast and the !! below throw
        // otherwise.
        postModel = extras?.getSerializable("postModel") as PostModel
        val detailResponse = extras!!.getSerializable("detailResponse") as DetailResponse
        postModelArrayList = detailResponse.item

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        img_back.setOnClickListener {
            releasePlayer()
            finish()
        }

        img_back.visibility = View.GONE
        val play = findViewById<RelativeLayout>(R.id.play)
        // Read here, before the toggle has replaced the layout params.
        playerHeight = play.layoutParams.height
        img_full_scr.setOnClickListener {
            // Leaving fullscreen restores the action bar, portrait orientation and the saved
            // height; the back icon hides because the action bar's up button returns.
            if (isFullScr) {
                supportActionBar?.show()
                img_back.visibility = View.GONE
                isFullScr = false
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                play.layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    playerHeight
                )
            } else {
                // Entering fullscreen hides the action bar, so img_back becomes the only way out,
                // and the player fills the screen in landscape.
                supportActionBar?.hide()
                img_back.visibility = View.VISIBLE
                isFullScr = true
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                play.layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
            }
        }

        // --------------------------------------------------------------
        val glm = GridLayoutManager(this, PLAYER_SHOW_GRID_COL, GridLayoutManager.VERTICAL, false)
        // Ads and the button row span the whole row, while each gallery post takes one column;
        // with PLAYER_SHOW_GRID_COL of 2, posts appear two per row under full-width ads.
        glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                if (groupAdapter.getItem(position) is AdmobHolder)
                    return PLAYER_SHOW_GRID_COL

                if (groupAdapter.getItem(position) is ButtonViewHolder)
                    return PLAYER_SHOW_GRID_COL

                return 1
            }
        }

        recyclerView?.layoutManager = glm
        recyclerView?.adapter = groupAdapter

        // Only gallery posts react; taps on ads or the button row are ignored.
        groupAdapter.setOnItemClickListener { item, view ->
            if (item is GalleryViewHolder) {
                postModel = item.postModel
                // Switches playback to the tapped post, then shows an interstitial.
                initVideoPlayer()
                showInterstitial()
            }
        }
        // --------------------------------------------------------------

        initVideoPlayer()
    }

    fun initVideoPlayer() {
        title = postModel?.post_title
        // The status is lowercased first, so "Embed" and "EMBED" both choose the web view.
        if (postModel?.post_status?.toLowerCase() == "embed") {
            initWeb(postModel?.post_content)
        } else {
            // The web view is hidden and paused, and the old player released, before a fresh
            // player replaces it.
            webViewPlayer?.visibility = View.GONE
            webViewPlayer?.onPause()
            progressBar.visibility = View.VISIBLE
            player?.release()
            player_layout.visibility = View.VISIBLE
            val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
            val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

            player = SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build()

            player?.playWhenReady = true
            // The controller's visibility drives the overlay icons; the back icon shows with the
            // controls only in fullscreen.
            video_view?.setPlayer(player)
            video_view?.setControllerVisibilityListener(object : PlayerControlView.VisibilityListener {
                override fun onVisibilityChange(visibility: Int) {
                    if (visibility == View.VISIBLE) {
                        if (isFullScr)
                            img_back.visibility = View.VISIBLE
                        img_full_scr.visibility = View.VISIBLE
                    } else {
                        img_back.visibility = View.GONE
                        img_full_scr.visibility = View.GONE
                    }
                }
            })

            // Parsed before branching; the youtube branch ignores it and resolves its own URL.
            val videoUri = Uri.parse(postModel?.post_content)
            if (postModel?.post_status?.toLowerCase() == "stream") {
                mediaSource = hlsMediaSource(videoUri)
            } else if (postModel?.post_status?.toLowerCase() == "youtube") {
                // Extraction is asynchronous, so there is no source until onExtractionComplete
                // prepares the player once a direct URL is found.
                mediaSource = null
                extractYoutubeUrl(postModel?.post_content)
            } else {
                mediaSource = progressiveMediaSource(videoUri)
            }

            // Arguments are resetPosition = true and resetState = false. A youtube post that has no
            // source yet is prepared once extraction completes.
            mediaSource?.let { player?.prepare(it, true, false) }

            // Positions playback at 100 ms.
            player?.seekTo(100)


            // Registered on the new player, so each rebuild has exactly one listener.
            player?.addListener(object : Player.EventListener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    // The progress bar shows only while buffering, and isPlaying is true only when
                    // ready with playWhenReady set.
                    if (playWhenReady && playbackState == Player.STATE_READY) {
                        isPlaying = true
                        progressBar.visibility = View.GONE
                    } else if (playbackState == Player.STATE_READY) {
                        progressBar.visibility = View.GONE
                        isPlaying = false
                    } else if (playbackState == Player.STATE_BUFFERING) {
                        isPlaying = false
                        progressBar.visibility = View.VISIBLE
                    } else {
                        // Idle and ended states leave the progress bar as it was.
                        isPlaying = false
                    }
                }
            })
        }
        // Runs for embed and player posts alike, so the button row always gets the current
        // postModel.
        initItemGallery()
    }


    // Loads url (the post_content) in the web view and hides the ExoPlayer layout; JavaScript,
    // file access and the app cache are turned on first.
    fun initWeb(url: String?) {
        // The ExoPlayer is released, playing or not; the web view is resumed because
        // initVideoPlayer pauses it when switching back.
        releasePlayer()
        webViewPlayer?.onResume()

        webViewPlayer?.visibility = View.VISIBLE
        player_layout.visibility = View.GONE

        val webSettings = webViewPlayer?.settings
        progressBar?.visibility = View.VISIBLE
        webSettings?.javaScriptEnabled = true
        webSettings?.allowFileAccess = true
        webSettings?.setAppCacheEnabled(true)
        webViewPlayer?.setBackgroundColor(Color.BLACK)
        progressBar.visibility = View.GONE
        webViewPlayer?.loadUrl(url)

    }


    // HLS source whose data source carries a user agent built from the package name and reports to
    // a new bandwidth meter.
    private fun hlsMediaSource(uri: Uri): MediaSource {
        val bandwidthMeter = DefaultBandwidthMeter()
        val dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, packageName), bandwidthMeter)
        return HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
    }

    // Progressive source over HTTP, using the package name as user agent.
    private fun progressiveMediaSource(uri: Uri): MediaSource {
        return ProgressiveMediaSource.Factory(DefaultHttpDataSourceFactory(packageName)).createMediaSource(uri)
    }


    private fun extractYoutubeUrl(url: String?) {
        // A result that comes after another post was chosen is dropped.
        val post = postModel
        @SuppressLint("StaticFieldLeak")
        val mExtractor = object : YouTubeExtractor(this@PlayerActivity) {
            override fun onExtractionComplete(ytFiles: SparseArray<YtFile>, vMeta: VideoMeta) {
                // Compared by identity: a gallery tap assigns another object, so a late result for
                // the previous post is dropped.
                if (post !== postModel) return
                // itags tried in order of preference
                val itags = arrayOf(22, 18)
                var url = ""

                // The first itag found in order wins; if 22 is missing and 18 is present, url
                // becomes 18's, and with both present it stays 22's.
                itags.forEach {

                    val ytFile = ytFiles.get(it)
                    if (ytFile != null) {
                        if (url.isEmpty()) url = ytFile.url
                    }
                }

                // With neither itag, nothing is prepared and the player stays idle.
                if (url.isEmpty()) Log.d("LOG", "Youtube  Null")
                else {
                    val videoUri = Uri.parse(url)
                    mediaSource = progressiveMediaSource(videoUri)
                    // Prepares the player that exists now, built by initVideoPlayer for this post.
                    player?.prepare(mediaSource, true, false)
                    player?.seekTo(100)

                }

                // The current post becomes a copy (the gallery's keeps its link) whose post_content
                // is the resolved URL, or empty if none was found, and the list is rebuilt so the
                // button row gets it; the rebuild in initVideoPlayer ran before extraction finished.
                postModel = post?.copy(post_content = url)
                initItemGallery()
            }
        }

        // Returns at once; the result arrives later through onExtractionComplete.
        mExtractor.extract(url, true, true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow releases the player before finishing, like the back button.
            android.R.id.home -> {
                releasePlayer()
                finish()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }

    }

    override fun onPause() {
        super.onPause()
        // Pauses whether playing or still buffering; onResume starts it again.
        player?.playWhenReady = false
    }

    override fun onBackPressed() {
        releasePlayer()
        super.onBackPressed()
    }

    // Also runs after onCreate, where playWhenReady is already true.
    override fun onResume() {
        super.onResume()
        player?.playWhenReady = true
    }

    // Calling it again does nothing, since player is already null; the view is detached so it
    // keeps no released player.
    fun releasePlayer() {
        player?.playWhenReady = true
        player?.stop()
        player?.release()
        player = null
        video_view?.player = null
    }

    override fun onStop() {
        super.onStop()
        Log.d("LOG", "STOP " + isPlaying)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("LOG", "DESTROY")
        // Back and up already release the player; this call then does nothing, but covers other
        // ways the activity ends.
        releasePlayer()
    }


    // Rebuilds the list from scratch: one native ad, then the button row if either button is
    // enabled, then each post with ads placed between them. adsCount drops before each post; at
    // zero or below an ad is added only if the adapter holds more than
    // PLAYER_ADMOB_NATIVE_INTERVAL items, and the count resets to the interval. With START 3,
    // INTERVAL 4 and the button row shown, the third post finds 4 items and gets no ad, while the
    // seventh finds 8 and gets one.
    fun initItemGallery() {

        var adsCount = PLAYER_ADMOB_NATIVE_START

        groupAdapter.clear()

        // --------------------------------------------------------------
        // 1. Show ADMOB NATIVE
        // --------------------------------------------------------------
        groupAdapter.add(AdmobHolder(this))

        // --------------------------------------------------------------
        // 2. Show BUTTON DOWNLOAD / SHARE
        // --------------------------------------------------------------
        if (SHOW_DOWNLOAD_BUTTON || SHOW_SHARE_BUTTON)
            // Passes the current postModel, which after youtube extraction is the copy with the
            // resolved URL.
            groupAdapter.add(ButtonViewHolder(this, postModel))

        // --------------------------------------------------------------
        // 3. Show Gallery Item
        // --------------------------------------------------------------
        postModelArrayList?.forEach { item ->
            if (--adsCount <= 0) {
                if (groupAdapter.itemCount > PLAYER_ADMOB_NATIVE_INTERVAL)
                    groupAdapter.add(AdmobHolder(this))
                adsCount = PLAYER_ADMOB_NATIVE_INTERVAL
            }
            groupAdapter.add(GalleryViewHolder(item))
        }

    }


}
