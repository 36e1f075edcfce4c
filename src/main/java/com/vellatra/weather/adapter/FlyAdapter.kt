/*
 * Shows monitoring-station air readings in a RecyclerView. The first row is a fixed header, and
 * each later row shows one FlyData entry. A row's number sets the colour of its number cell.
 * Because of the header, adapter positions are one ahead of list indexes.
 */
package com.vellatra.weather.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.vellatra.weather.R
import com.vellatra.weather.model.FlyData

import java.util.ArrayList

class FlyAdapter(private val context: Context, var list: ArrayList<FlyData>) : RecyclerView.Adapter<FlyAdapter.FlyHolder>() {
    class FlyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvLayout_title)
        val tvNum: TextView = itemView.findViewById(R.id.tvLayout_c)
        val tvPm25: TextView = itemView.findViewById(R.id.tvLayout_e)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlyHolder {
        val inflate = LayoutInflater.from(context).inflate(R.layout.layout_fly_item, parent, false)
        return FlyHolder(inflate)
    }

    // One extra row for the header
    override fun getItemCount(): Int {
        // An empty list still shows the header row.
        return list.size + 1
    }

    override fun onBindViewHolder(holder: FlyHolder, position: Int) {
        // Position 0 clears the background because a recycled holder may still carry a colour from
        // a data row.
        if (position == 0) {
            holder.tvNum.setBackgroundResource(R.color.transparent)
            holder.tvTitle.text = "监测站点"
            holder.tvNum.text = "空气质量指南"
            holder.tvPm25.text = "PM2.5浓度"
        } else {
            // Position 1 maps to list[0].
            val data = list[position - 1]
            val num = data.num
            // Values 0 to 60 get green, 61 to 80 get yellow, and anything else, including
            // negatives and values above 80, gets red. For example, 75 gives yellow and -1 gives
            // red.
            if (num >= 0 && num <= 40) {
                holder.tvNum.setBackgroundResource(R.drawable.shape_green)
            } else if (num >= 41 && num <= 60) {
                holder.tvNum.setBackgroundResource(R.drawable.shape_green)
            } else if (num >= 61 && num <= 80) {
                holder.tvNum.setBackgroundResource(R.drawable.shape_yellow)
            } else {
                holder.tvNum.setBackgroundResource(R.drawable.shape_red)
            }
            holder.tvTitle.text = data.title
            // Concatenating with an empty string turns the number into text for setText.
            holder.tvNum.text = "" + data.num
            holder.tvPm25.text = data.pm25
        }
    }

}
