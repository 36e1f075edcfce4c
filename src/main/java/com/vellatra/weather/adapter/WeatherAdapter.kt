/*
 * Shows weather article rows, each with a title, a summary and a picture loaded from a remote URL
 * by Glide. Tapping a row opens WebActivity with the item's link passed as the "url" extra. Views
 * are filled only from the item at the bound position, and the click target is set again on every
 * bind.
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

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.vellatra.weather.R
import com.vellatra.weather.model.WeatherData2
import com.vellatra.weather.ui.WebActivity

import java.util.ArrayList

class WeatherAdapter(private val context: Context, var list: ArrayList<WeatherData2>) : RecyclerView.Adapter<WeatherAdapter.WeatherHolder>() {
    class WeatherHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: ImageView = itemView.findViewById(R.id.ivLayout_icon)
        val tvTitle: TextView = itemView.findViewById(R.id.tvLayout_title)
        val tvContent: TextView = itemView.findViewById(R.id.tvLayout_content)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeatherHolder {
        val inflate = LayoutInflater.from(context).inflate(R.layout.layout_weather_item, parent, false)
        return WeatherHolder(inflate)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: WeatherHolder, position: Int) {
        val data = list[position]
        holder.tvTitle.text = data.title
        holder.tvContent.text = data.summary
        // Glide crops the image to fill the icon view. A new load into the same ImageView replaces
        // any earlier request for that view, so a recycled row does not show the previous item's
        // picture once its own has loaded.
        Glide.with(context).load(data.imgurl).apply(RequestOptions.centerCropTransform())
                .into(holder.ivIcon)
        // The listener is set again on each bind, so a recycled row opens the link of the item it
        // currently shows.
        holder.itemView.setOnClickListener {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("url", data.linkurl)
            context.startActivity(intent)
        }
    }

}
