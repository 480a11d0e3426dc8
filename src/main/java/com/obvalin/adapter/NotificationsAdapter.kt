/*
 * Builds one row per AppNotification, showing its time, a status label and an address line. The
 * date and job type are added only for delivery and pick-up tasks. The adapter only reads the list
 * it is given. The NotificationsActivity passed in supplies the inflater, the localized strings
 * through Restring, and the colors.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.NotificationsActivity
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.AppNotification
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class NotificationsAdapter(
    private val activity: NotificationsActivity,
    private val appNotificationList: ArrayList<AppNotification>
) : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {
    /**
     * Tag for the address log written on every bind.
     */
    private val TAG: String = NotificationsAdapter::class.java.getSimpleName()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The inflater comes from the activity's system service rather than from the parent's
        // context.
        val inflater: LayoutInflater =
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView: View = inflater.inflate(
            R.layout.layout_new_notification_item,
            parent,
            false
        )
        return ViewHolder(rowView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Only delivery and pick-up tasks get the date and job type appended. Every other job_type
        // shows just the time.
        if (appNotificationList.get(position).job_type == Constants.TaskType.DELIVERY
            || appNotificationList.get(position).job_type == Constants.TaskType.PICK_UP
        ) {
            var date: String =
                Utils.assign(appNotificationList.get(position).getDate(activity))
            // Keeps the text before the first comma, so "A, B" becomes "A". A date with no comma
            // is kept whole.
            date = date.split(",").toTypedArray()[0]
            // Gives "time, date - type", where the type text is looked up from the job_type's
            // resourceId.
            viewHolder.tvTaskTimeAndType.setText(
                appNotificationList.get(position).getTime(
                    activity
                ) + ", " + date + " - " +
                        Restring.getString(
                            activity, appNotificationList.get(
                                position
                            ).job_type.resourceId
                        )
            )
        } else {
            viewHolder.tvTaskTimeAndType.setText(
                appNotificationList.get(position).getTime(
                    activity
                )
            )
        }
        // A flag of 4 shows the deleted label, and any other value shows the updated label.
        if (appNotificationList.get(position).flag == 4) {
            viewHolder.tvTaskStatus.setText(
                Restring.getString(
                    activity,
                    R.string.deleted
                )
            )
        } else {
            viewHolder.tvTaskStatus.setText(
                Restring.getString(
                    activity,
                    R.string.updated_text
                )
            )
        }
        // The status text gets the same color whichever label was chosen.
        viewHolder.tvTaskStatus.setTextColor(
            ContextCompat.getColor(
                activity,
                R.color.status_assigned
            )
        )
        // Writes the address at error level each time a row is bound.
        Log.e(
            TAG,
            "Address of notification :: " + appNotificationList.get(position).address
        )

        val cust_name = appNotificationList.get(position).cust_name
        // An empty customer name shows the address alone. Otherwise the row reads "name, address".
        if (cust_name.length == 0) {
            // The regex "\n" matches newline characters, which are removed with nothing put in
            // their place, so "12 Road\nTown" shows as "12 RoadTown".
            viewHolder.tvTaskAddress.setText(
                appNotificationList.get(position).address.replace("\\n".toRegex(), "")
            )
        } else {
            viewHolder.tvTaskAddress.setText(
                appNotificationList.get(position).cust_name
                        + ", " + appNotificationList.get(position).address.replace("\\n".toRegex(), "")
            )
        }
    }

    override fun getItemCount(): Int {
        return appNotificationList.size
    }

    /**
     * Looks up the three text views once for each inflated row, so rebinding a recycled row does
     * no further view lookups.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTaskTimeAndType: TextView
        val tvTaskAddress: TextView
        val tvTaskStatus: TextView

        init {
            tvTaskTimeAndType = itemView.findViewById(app.pedalme.agent.R.id.tvTimeAndType)
            tvTaskAddress = itemView.findViewById(app.pedalme.agent.R.id.tvAddress)
            tvTaskStatus = itemView.findViewById(R.id.tvTaskStatus)
        }
    }
}
