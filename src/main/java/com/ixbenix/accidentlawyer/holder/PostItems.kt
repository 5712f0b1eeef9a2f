/*
 * List items for one post each, differing only by layout. Every layout used must contain a view
 * with the id txt_title, since bind looks it up there. Grid and gallery share a layout yet stay
 * separate classes, so code can tell the rows apart by type.
 */
package com.ixbenix.accidentlawyer.holder

import com.ixbenix.accidentlawyer.R
import com.ixbenix.accidentlawyer.model.PostModel
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.item_list.view.*

// A post's row or cell: its title, and the post kept for the click.
abstract class PostItem(val postModel: PostModel, private val layout: Int) : Item<ViewHolder>() {
    override fun getLayout() = layout

    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.txt_title.text = postModel.post_title
    }
}

class HeaderViewHolder(postModel: PostModel) : PostItem(postModel, R.layout.item_header)

class ListViewHolder(postModel: PostModel) : PostItem(postModel, R.layout.item_list)

class GridViewHolder(postModel: PostModel) : PostItem(postModel, R.layout.item_grid)

class GalleryViewHolder(postModel: PostModel) : PostItem(postModel, R.layout.item_grid)
