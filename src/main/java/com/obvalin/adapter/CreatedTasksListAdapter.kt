/*
 * Shows the tasks being created as a vertical timeline. Each row has a time label, an address
 * line, and a dot with connector lines above and below it. The task's linking status decides
 * whether those lines show and whether the dot is filled. Tapping a row passes its task to the
 * owning CreateTaskActivity's editTask. The context used in binding is captured in
 * onCreateViewHolder, so binding depends on a holder having been created first.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.obvalin.R
import com.obvalin.activities.CreateTaskActivity
import com.obvalin.appdata.Constants.TASK_LINKING_STATUS
import com.obvalin.appdata.Constants.TaskType
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.TaskCreated
import com.obvalin.utility.DateUtils

class CreatedTasksListAdapter(private val activity: CreateTaskActivity, private val tasksList: List<TaskCreated>) : androidx.recyclerview.widget.RecyclerView.Adapter<CreatedTasksListAdapter.ViewHolder>() {

    /**
     * Set in onCreateViewHolder. Reading it before any holder has been created throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        context = parent.context

        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.layout_task_item, parent, false)
        return ViewHolder(view)
    }

    override  fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val task = tasksList[position]
        val taskType  = task.taskType

        // Delivery and pick-up tasks show one start time followed by the task type's name. Every
        // other type shows a range, its start time, the to_text word, then its end time. Each date
        // is parsed with the pattern "yyyy-MM-dd HH:mm:ss" and reformatted with the user's
        // date-and-time format and locale.
        val time =

            if (taskType == TaskType.DELIVERY || taskType == TaskType.PICK_UP)
                DateUtils.getInstance().parseDateAs(task.date, "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(context), Dependencies.getLocale(activity)) +
                        " - " +
                        Restring.getString(context, taskType.resourceId)
            else
                (DateUtils.getInstance().parseDateAs(task.date, "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(context), Dependencies.getLocale(activity))) +
                        " " + Restring.getString(context, R.string.to_text) + " " +
                        (DateUtils.getInstance().parseDateAs(task.endDate, "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(context), Dependencies.getLocale(activity)))

        // This is the same view the holder keeps as tvTaskTimeAndType.
        viewHolder.itemView.findViewById<TextView>(R.id.tvTimeAndType).text = time



        // The `!!` throws if the name or the address is null. An empty name shows the address
        // alone.
        if (task.name!!.isEmpty()) {

            // The regex removes newline characters without adding a space, so "A\nB" becomes "AB".
            viewHolder.itemView.findViewById<TextView>(R.id.tvAddress).text =
                task.address!!.replace("\\n".toRegex(), "")

        } else {

             val nameAddress = task.name + ", " + task.address!!.replace("\\n".toRegex(), "")

            viewHolder.tvTaskAddress.text = nameAddress

        }


        viewHolder.imgDot.setBackgroundResource(if (position == 0) R.drawable.black_color_oval else R.drawable.white_oval_stroke)

        // A value that matches no linking status is drawn like a middle task, with both lines
        // shown and a hollow dot.
        val taskLinkingStatus = TASK_LINKING_STATUS.getLinkingStatusByValue(task.linkedStatus)

        if (taskLinkingStatus == null) {

            viewHolder.vSeparatorBelowDot.visibility = View.VISIBLE
            viewHolder.vSeparatorAboveDot.visibility = View.VISIBLE
            viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)

        } else {

            // Every branch sets both lines and the dot, so a recycled holder keeps nothing from
            // its previous task. ONLY_TASK has no lines and a filled dot. FIRST_TASK has only the
            // line below and a filled dot. LAST_TASK has only the line above and a hollow dot.
            when (taskLinkingStatus) {

                TASK_LINKING_STATUS.ONLY_TASK -> {
                    viewHolder.vSeparatorBelowDot.visibility = View.GONE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                    viewHolder.vSeparatorAboveDot.visibility = View.GONE
                }

                TASK_LINKING_STATUS.FIRST_TASK -> {
                    viewHolder.vSeparatorBelowDot.visibility = View.VISIBLE
                    viewHolder.vSeparatorAboveDot.visibility = View.GONE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval)
                }

                TASK_LINKING_STATUS.LAST_TASK -> {
                    viewHolder.vSeparatorBelowDot.visibility = View.GONE
                    viewHolder.vSeparatorAboveDot.visibility = View.VISIBLE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                }

                else -> {
                    viewHolder.vSeparatorBelowDot.visibility = View.VISIBLE
                    viewHolder.vSeparatorAboveDot.visibility = View.VISIBLE
                    viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke)
                }
            }
        }
        // The listener captures the task bound at this position. It is replaced on every bind.
        viewHolder.rlTask.setOnClickListener {
            activity.editTask(task)
        }
    }

    override  fun getItemCount(): Int {
        return tasksList.size
    }

    /**
     * Holds the views of a created task row.
     */
    inner class ViewHolder(taskView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(taskView) {
        val tvTaskTimeAndType: TextView = taskView.findViewById(app.pedalme.agent.R.id.tvTimeAndType)
        val tvTaskAddress: TextView = taskView.findViewById(app.pedalme.agent.R.id.tvAddress)

        val vSeparatorBelowDot: View = taskView.findViewById(R.id.vSeparator)
        val vSeparatorAboveDot: View = taskView.findViewById(R.id.vSeparatorAboveDot)
        val imgDot: ImageView = taskView.findViewById(R.id.imgDotPickup)

        val rlTask: View = taskView.findViewById(R.id.rlTask)

    }
}
