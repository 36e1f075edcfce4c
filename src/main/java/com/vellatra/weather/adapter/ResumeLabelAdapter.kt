/*
 * Binds a list of strings to checkbox rows. The type value chosen at construction decides how each
 * row shows its text.
 */
package com.vellatra.weather.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import com.vellatra.weather.R

import java.util.ArrayList

class ResumeLabelAdapter(private val context: Context, var list: ArrayList<String>, val type: Int) : RecyclerView.Adapter<ResumeLabelAdapter.ResumeHolder>() {
    class ResumeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: CheckBox = itemView.findViewById(R.id.tvSimple_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResumeHolder {
        val inflate = LayoutInflater.from(context).inflate(R.layout.simple_address_check, parent, false)
        return ResumeHolder(inflate)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ResumeHolder, position: Int) {
        // Type 1 prefixes every entry with "# ", empty ones included, and leaves visibility as it
        // is. Other types hide empty entries.
        if (type == 1) {
            holder.tvTitle.text = "# " + list[position]
        } else if (list[position] == "") {
            holder.tvTitle.visibility = View.GONE
        } else {
            // Visibility is set again here because a recycled holder may have been hidden by an
            // empty entry earlier.
            holder.tvTitle.visibility = View.VISIBLE
            holder.tvTitle.text = list[position]
        }
    }

}
