/*
 * Colours up to four status dots on each availability row from that row's slot statuses, and opens
 * the schedule editor for the tapped day. Rows come from a list of AvailabilityCustomData.
 * updateList swaps that list and rebinds every row. The host activity must be a ScheduleActivity,
 * because the click handler casts it to read availabilityData and its days.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.obvalin.R
import com.obvalin.activities.EditScheduleActivity
import com.obvalin.activities.ScheduleActivity
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants.AvailableStatus
import com.obvalin.model.availability.AvailabilityCustomData
import com.obvalin.model.availability.Day
import com.obvalin.utility.Transition

class AvailabilityAdapter(private val activity: Activity, private var availabilityList: ArrayList<AvailabilityCustomData>) : androidx.recyclerview.widget.RecyclerView.Adapter<AvailabilityAdapter.ViewHolder>() {

    override  fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.availability_item, parent, false)
        view.minimumWidth = 600

        return ViewHolder(view)
    }

    override  fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val availableObjectList = availabilityList[position].availabilityCustomDatas

        // The `!!` throws if a row has no slot list. A row with fewer than four slots leaves its
        // remaining dots with whatever background they had before.
        val lengthOfList = availableObjectList!!.size

        // Holds the dot for the current slot. Only indices 0 to 3 pick a new dot, so only the
        // first four slots get a dot of their own.
        var v: View? = null
        for (i in 0 until lengthOfList) {

            // Each hour slot maps to one of the four status dots
            when (i) {
                0 -> v = viewHolder.vStatus
                1 -> v = viewHolder.vStatus2
                2 -> v = viewHolder.vStatus3
                3 -> v = viewHolder.vStatus4
            }

            val status = availableObjectList[i].availableStatus

            // Returns null for a code that matches no AvailableStatus, which the branch below
            // handles.
            val availableStatus = AvailableStatus.getStatusByCode(status)

            // An unknown status code gives its dot the layout's plain colour, so a recycled holder
            // shows no previous row's colour.
            if (availableStatus == null) {
                v!!.setBackgroundResource(R.color.separator)
                continue
            }
            // Statuses other than these three leave the dot's background as it was.
            when (availableStatus) {
                AvailableStatus.AVAILABLE -> {
                    v!!.setBackgroundResource(R.drawable.available_oval)
                }
                AvailableStatus.UNAVAILABLE -> {
                    v!!.setBackgroundResource(R.drawable.unavailable_oval)
                }
                AvailableStatus.BUSY -> {
                    v!!.setBackgroundResource(R.drawable.busy_oval)
                }
                else -> {
                }
            }
        }

        // A new listener is set on every bind, so a recycled holder's listener captures the
        // current position.
        viewHolder.llParent.setOnClickListener(object : View.OnClickListener {
            override  fun onClick(view: View) {
                val scheduleActivity = activity as ScheduleActivity
                // The day opens only when AccessControl allows a schedule update for the
                // activity's isEdit flag.
                if (AccessControl.isUpdateSchedule(activity, scheduleActivity.availabilityData!!.isEdit)) {
                    AppManager.getInstance().logFirebaseEvent("sched_date_selected")
                    val bundle = Bundle()
                    // Wraps the row position onto a day index. With NO_OF_DAYS 7, position 9 gives
                    // 9 % 7 = 2, and position 3 stays 3.
                    val index = if (position < scheduleActivity.NO_OF_DAYS) position else position % scheduleActivity.NO_OF_DAYS
                    bundle.putSerializable(Day::class.java.name, scheduleActivity.availabilityData!!.days[index])
                    // DateViewAdapter opens the same editor with the same request code 528, so the
                    // activity handles the result the same way for both.
                    Transition.transitForResult(activity, EditScheduleActivity::class.java, 528, bundle)
                }
            }
        })
    }

    override  fun getItemCount(): Int {
        return availabilityList.size
    }

    /**
     * Replaces the list reference and rebinds every row, with no per-item change events.
     */
    fun updateList(availabilityList: ArrayList<AvailabilityCustomData>) {
        this.availabilityList = availabilityList
        this.notifyDataSetChanged()
    }

    /**
     * Holds the row container and the four status dots of an availability row.
     */
    inner class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val llParent: RelativeLayout = itemView.findViewById(R.id.llParent)
        var vStatus: View = itemView.findViewById(app.pedalme.agent.R.id.vStatus)
        var vStatus2: View = itemView.findViewById(R.id.vStatus2)
        var vStatus3: View = itemView.findViewById(R.id.vStatus3)
        var vStatus4: View = itemView.findViewById(R.id.vStatus4)
    }
}
