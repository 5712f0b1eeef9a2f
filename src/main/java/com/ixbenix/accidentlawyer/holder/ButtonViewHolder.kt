/*
 * A list row with download and share buttons for one post, each shown or hidden by the flags in
 * Config. Both click handlers read the post's post_content when clicked, not when bound, so a
 * change to that field before the click is what gets used.
 */
package com.ixbenix.accidentlawyer.holder

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.view.View
import com.ixbenix.accidentlawyer.R
import com.ixbenix.accidentlawyer.SHOW_DOWNLOAD_BUTTON
import com.ixbenix.accidentlawyer.SHOW_SHARE_BUTTON
import com.ixbenix.accidentlawyer.helper.shareIntentForUrl
import com.ixbenix.accidentlawyer.model.PostModel
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.item_button.view.*

// Download and share the current post's video.
class ButtonViewHolder(private val activity: Activity, private val postModel: PostModel?) : Item<ViewHolder>() {
    override fun getLayout() = R.layout.item_button

    override fun bind(viewHolder: ViewHolder, position: Int) {
        val view = viewHolder.itemView
        view.btn_download.visibility = if (SHOW_DOWNLOAD_BUTTON) View.VISIBLE else View.GONE
        view.btn_share.visibility = if (SHOW_SHARE_BUTTON) View.VISIBLE else View.GONE
        view.btn_download.setOnClickListener {
            // The system DownloadManager fetches the URL into the public Downloads folder, named
            // by the URL's last path segment: a URL ending in media/1.mp4 is saved as 1.mp4.
            val uri = Uri.parse(postModel?.post_content)
            val request = DownloadManager.Request(uri)
                .setTitle(postModel?.post_title)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.lastPathSegment)
            (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        }
        view.btn_share.setOnClickListener { shareIntentForUrl(activity, postModel?.post_content) }
    }
}
