// Stand-in for groupie (com.xwray.groupie), which no registry here serves: a working RecyclerView
// adapter over a flat list of items, with the members this app calls. An item's layout is its view type.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class Item<VH : ViewHolder> {
    abstract fun getLayout(): Int

    abstract fun bind(viewHolder: VH, position: Int)
}

open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

class GroupAdapter<VH : ViewHolder> : RecyclerView.Adapter<VH>() {
    private val items = ArrayList<Item<VH>>()
    private var onItemClickListener: ((Item<VH>, View) -> Unit)? = null

    fun add(item: Item<VH>) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    fun removeGroup(index: Int) {
        items.removeAt(index)
        notifyItemRemoved(index)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun getItem(position: Int) = items[position]

    fun setOnItemClickListener(listener: (Item<VH>, View) -> Unit) {
        onItemClickListener = listener
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].getLayout()

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) as VH

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        item.bind(holder, position)
        holder.itemView.setOnClickListener { onItemClickListener?.invoke(item, it) }
    }
}
