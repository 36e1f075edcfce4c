package com.vellatra.weather.views.stick

import androidx.recyclerview.widget.RecyclerView

/**
 * An adapter over a list of strings; setItems replaces the rows and notifies the observers.
 */
abstract class AnimalsAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    private val items = ArrayList<String>()

    fun addAll(collection: Collection<String>) {
        items.addAll(collection)
        notifyDataSetChanged()
    }

    fun setItems(list: List<String>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun getItem(position: Int): String {
        return items[position]
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
