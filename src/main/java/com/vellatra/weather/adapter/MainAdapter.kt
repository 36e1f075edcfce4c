/*
 * Lists life-index entries, each with an icon, a title and a brief text. Tapping a row starts
 * LifeActivity with a fixed title and that entry's full content as intent extras. The list is read
 * at bind time, so changes show only after the adapter is notified.
 */
package com.vellatra.weather.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.vellatra.weather.R
import com.vellatra.weather.model.LifeData
import com.vellatra.weather.ui.LifeActivity

import java.util.ArrayList

class MainAdapter(private val context: Context, var list: ArrayList<LifeData>) : RecyclerView.Adapter<MainAdapter.MainHolder>() {
    class MainHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: ImageView = itemView.findViewById(R.id.ivLayout_icon)
        val ivRight: ImageView = itemView.findViewById(R.id.ivLayout_right)
        val tvTitle: TextView = itemView.findViewById(R.id.tvLayout_title)
        val tvContent: TextView = itemView.findViewById(R.id.tvLayout_life)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainHolder {
        val inflate = LayoutInflater.from(context).inflate(R.layout.layout_main_life_item, parent, false)
        return MainHolder(inflate)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MainHolder, position: Int) {
        val data = list[position]
        holder.ivIcon.setImageResource(data.image)
        holder.tvTitle.text = data.title
        holder.tvContent.text = data.brief
        // The listener is set again on every bind, so a recycled row opens the entry it currently
        // shows.
        holder.itemView.setOnClickListener {
            val intent = Intent(context, LifeActivity::class.java)
            // The extras go under the keys "title" and "content". The title is fixed and the
            // content is this entry's full text.
            intent.putExtra("title", "今日生活指数")
            intent.putExtra("content", data.content)
            context.startActivity(intent)
        }
    }

}
