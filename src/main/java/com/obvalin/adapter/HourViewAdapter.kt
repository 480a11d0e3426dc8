/*
 * Labels a fixed column of 24 hour rows, one for each hour of the day. Each label comes from
 * DateUtils' 12-hour formatter.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obvalin.R
import com.obvalin.utility.DateUtils

class HourViewAdapter(private val activity: Activity) : androidx.recyclerview.widget.RecyclerView.Adapter<HourViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.hour_view_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvTime.text = interpretTime(position)
    }

    private fun interpretTime(indexPath: Int): String {
        // Each row is one 60-minute step. Position 13 gives 780 minutes, so hours is 13 and
        // minutes is 0. Minutes is always 0 here.
        val interval = indexPath * 60
        val minutes = interval % 60
        val hours = interval / 60
        return DateUtils.getInstance().getTimeIn12Hours(hours, minutes)
    }

    override  fun getItemCount(): Int {
        // Fixed at 24 rows, for hours 0 to 23, whatever the data.
        return 24
    }


    /**
     * Holds the time label of an hour row.
     */
    inner class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val tvTime: TextView = itemView.findViewById(R.id.tvTime)
    }
}
