/*
 * A list row that holds a banner ad; it requests a fresh banner each time the row is bound,
 * including when a recycled row is bound again.
 */
package com.ixbenix.accidentlawyer.holder

import android.app.Activity
import com.ixbenix.accidentlawyer.R
import com.ixbenix.accidentlawyer.helper.initAdmobBanner
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.item_admob.view.*

// An ad slot in a list.
class AdmobHolder(private val activity: Activity) : Item<ViewHolder>() {
    override fun getLayout() = R.layout.item_admob

    override fun bind(viewHolder: ViewHolder, position: Int) {
        initAdmobBanner(activity, viewHolder.itemView.adView)
    }
}
