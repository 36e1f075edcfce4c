/*
 * Shows the saved city names. When delete mode is on, every row except the first gets a delete
 * button. Tapping that button removes the city from the passed-in list and redraws all rows.
 */
package com.vellatra.weather.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.vellatra.weather.R

import java.util.ArrayList

/**
 * isDelete is read only in onBindViewHolder. After it is flipped, rows change only once they are
 * rebound.
 */
class MainCityAdapter(val context: Context, var list: ArrayList<String>, var isDelete: Boolean) : RecyclerView.Adapter<MainCityAdapter.MainCityHolder>() {
    class MainCityHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCity: TextView = itemView.findViewById(R.id.tvLayout_city)
        val tvDelete: TextView = itemView.findViewById(R.id.tvLayout_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainCityHolder {
        val inflate = LayoutInflater.from(context).inflate(R.layout.layout_main_city_item, parent, false)
        return MainCityHolder(inflate)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MainCityHolder, position: Int) {
        // The first city can never be deleted
        if (isDelete) {
            if (position != 0) {
                holder.tvDelete.visibility = View.VISIBLE
            } else {
                holder.tvDelete.visibility = View.GONE
            }
        } else {
            holder.tvDelete.visibility = View.GONE
        }
        holder.tvCity.text = list[position]
        // The listener captures the position from bind time. After a removal, notifyDataSetChanged
        // rebinds every row, so the captured positions are refreshed. removeAt changes the same
        // ArrayList object the caller passed in.
        holder.tvDelete.setOnClickListener {
            if (position != 0) {
                list.removeAt(position)
                notifyDataSetChanged()
            }
        }
    }

}
