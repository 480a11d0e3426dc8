/*
 * Shows the date labels that head the schedule's day columns. Tapping a label opens
 * EditScheduleActivity for that day, the same way AvailabilityAdapter does. The host must be a
 * ScheduleActivity, since binding casts to it.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obvalin.R
import com.obvalin.activities.EditScheduleActivity
import com.obvalin.activities.ScheduleActivity
import com.obvalin.appdata.AppManager
import com.obvalin.model.availability.Day
import com.obvalin.model.availability.DateData
import com.obvalin.utility.Transition

class DateViewAdapter(private val activity: Activity, private val arrayListDates: ArrayList<DateData>) : androidx.recyclerview.widget.RecyclerView.Adapter<DateViewAdapter.ViewHolder>() {

    override  fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.date_view_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvDate.text = arrayListDates[position].date
        val scheduleActivity = activity as ScheduleActivity
        // A disabled label does not deliver clicks, so the editor opens only when
        // availabilityData.isEdit is true.
        viewHolder.tvDate.isEnabled = scheduleActivity.availabilityData!!.isEdit
        viewHolder.tvDate.setOnClickListener {
            AppManager.getInstance().logFirebaseEvent("sched_date_selected")
            val bundle = Bundle()
            // Uses the position directly, without AvailabilityAdapter's wrap by NO_OF_DAYS.
            // Positions must therefore lie within days, or the lookup throws.
            bundle.putSerializable(Day::class.java.name, scheduleActivity.availabilityData!!.days[position])
            Transition.transitForResult(scheduleActivity, EditScheduleActivity::class.java, 528, bundle)
        }
    }


    override fun getItemCount(): Int {
        return arrayListDates.size
    }

    /**
     * Holds the date label of a schedule column.
     */
    inner class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val tvDate: TextView = itemView.findViewById(app.pedalme.agent.R.id.tvDate)
    }
}
