/*
 * A list row that shows only its loading layout; binding it sets nothing.
 */
package com.ixbenix.accidentlawyer.holder

import com.ixbenix.accidentlawyer.R
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class LoadingViewHolder : Item<ViewHolder>() {
    override fun getLayout() = R.layout.item_loading

    override fun bind(viewHolder: ViewHolder, position: Int) {}
}
