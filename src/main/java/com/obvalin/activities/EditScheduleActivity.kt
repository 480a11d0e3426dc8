/*
 * Edits one Day's availability and saves it. init builds the views, and render reads the Day and
 * binds the title, the block switch and a SlotAdapter. The switch listener and the slot taps
 * change that same Day object in place, so onSaveInstanceState and save both see every edit made
 * so far. save posts the day, with its slots as a JSON string, through a resolver that shows a
 * loader and an error dialog. On success, the result intent carries either the Day the server
 * returned or a reload flag.
 */
package com.obvalin.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.obvalin.R
import com.obvalin.appdata.Constants.AvailableStatus
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.availability.Day
import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

/**
 * The day editor of the schedule (request 528): a Day's quarter-hour slots, slot k starting at
 * 00:00 + 15 * k minutes, and its blocked flag. Save stores the day on the fleet server and hands the
 * stored Day back to the schedule.
 */
class EditScheduleActivity : BaseActivity(), View.OnClickListener {

    /**
     * The one Day shared by the switch listener, the adapter and save. It is set in render, so
     * nothing may read it before render has run.
     */
    private lateinit var day: Day
    private lateinit var switchBlockDay: SwitchCompat
    private lateinit var rvSlots: RecyclerView

    override fun init(layoutResourceId: Int) {
        super.init(R.layout.activity_edit_schedule)
        switchBlockDay = findViewById(R.id.switchBlockDay)
        rvSlots = findViewById(R.id.rvSlots)
        rvSlots.layoutManager = LinearLayoutManager(this)
        val btnSave = findViewById<Button>(R.id.btnSave)
        findViewById<TextView>(R.id.tvBlockDay).text = Restring.getString(this, R.string.edit_schedule_block_day)
        btnSave.text = Restring.getString(this, R.string.save)
        Utils.setOnClickListener(this, findViewById(R.id.llBack), btnSave)
    }

    /**
     * Saved state (with the changes so far) comes before the Day the schedule passed.
     */
    override fun render(savedInstanceState: Bundle?) {
        // The `!!` throws if the screen opens with neither saved state nor extras. The cast on the
        // next line throws if the bundle holds no Day under its class name.
        val bundle = savedInstanceState ?: intent.extras!!
        day = bundle.getSerializable(Day::class.java.name) as Day
        // The stored date-time is reparsed from the server's "yyyy-MM-dd HH:mm:ss" form into a
        // weekday-and-date heading in the app's locale.
        findViewById<TextView>(R.id.tvTitle).text = DateUtils.getInstance().parseDateAs(day.getDateTime(),
                "yyyy-MM-dd HH:mm:ss", "EEE, dd MMM yyyy", Dependencies.getLocale(this))
        // The checked state is set before the listener is attached, so binding the initial value
        // does not write the flag back into day.
        switchBlockDay.isChecked = day.getIsDayBlocked()
        // The switch stores 1 or 0 in day at once. save reads it back as a Boolean and turns it
        // into 1 or 0 again.
        switchBlockDay.setOnCheckedChangeListener { _, isChecked -> day.setIsDayBlocked(if (isChecked) 1 else 0) }
        rvSlots.adapter = SlotAdapter()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.llBack -> Transition.exit(this)
            R.id.btnSave -> save()
        }
    }

    /**
     * The answer is the stored Day; without one the schedule is told to fetch the week again.
     */
    private fun save() {
        // Gson serializes the slot list as it stands, so every tap made on this screen is sent,
        // including taps restored from saved state.
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("date_time", day.getDateTime())
                .add("is_day_blocked", if (day.getIsDayBlocked()) 1 else 0)
                .add("slots", Gson().toJson(day.getSlots()))
                .build()
        // The resolver gets true for both showLoader and showErrorDialog, so a failure is already
        // reported to the user before failure() runs.
        RestClient.getApiInterface(this).updateDayAvailability(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
                    override fun success(commonResponse: CommonResponse?) {
                        // toResponseModel can give null, and the null case is what sends the
                        // reload flag instead of a Day.
                        val savedDay = commonResponse?.toResponseModel(Day::class.java)
                        val intent = Intent()
                        if (savedDay == null) intent.putExtra("reload_availability", true)
                        else intent.putExtra(Day::class.java.name, savedDay)
                        setResult(RESULT_OK, intent)
                        Transition.exit(this@EditScheduleActivity)
                    }

                    // Nothing happens on failure: the screen stays open with the edits kept, so
                    // Save can be tapped again.
                    override fun failure(error: APIError<*>?) {
                    }
                })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The whole Day is stored as Serializable, so the edited slots and the block flag survive
        // recreation. render then reads this copy before the extras.
        outState.putSerializable(Day::class.java.name, day)
        super.onSaveInstanceState(outState)
    }

    /**
     * One row a slot: its start time and status. A tap makes an available slot unavailable and any
     * other slot available, except a busy one, which stays as it is.
     */
    inner class SlotAdapter : RecyclerView.Adapter<SlotAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.edit_schedule_slot_item, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Slot k is the k-th entry of the Day's list. Its time is derived from its index
            // alone, not from any field of the slot.
            val slot = day.getSlots()[position]
            // Hours are position / 4 and minutes are (position % 4) * 15. For example, position 37
            // gives 9 and 15, which is shown as 9:15 in 12-hour form.
            holder.tvTime.text = DateUtils.getInstance().getTimeIn12Hours(position / 4, position % 4 * 15)
            // A slot with no status code is treated as unavailable, both for its colour and for
            // what a tap does.
            val status = AvailableStatus.getStatusByCode(slot.getAvailableStatus() ?: AvailableStatus.UNAVAILABLE.code)
            when (status) {
                AvailableStatus.AVAILABLE -> holder.vSlotStatus.setBackgroundResource(R.drawable.available_oval)
                AvailableStatus.BUSY -> holder.vSlotStatus.setBackgroundResource(R.drawable.busy_oval)
                else -> holder.vSlotStatus.setBackgroundResource(R.drawable.unavailable_oval)
            }
            holder.tvStatus.text = Restring.getString(this@EditScheduleActivity, when (status) {
                AvailableStatus.AVAILABLE -> R.string.available
                AvailableStatus.BUSY -> R.string.busy
                else -> R.string.unavailable
            })
            // status is captured when the row is bound. After a change, notifyItemChanged rebinds
            // the row, which sets a new listener that holds the new status.
            holder.itemView.setOnClickListener {
                if (status != AvailableStatus.BUSY) {
                    val next = if (status == AvailableStatus.AVAILABLE) AvailableStatus.UNAVAILABLE else AvailableStatus.AVAILABLE
                    slot.setAvailableStatus(next.code)
                    // bindingAdapterPosition is read at tap time, so the refresh targets the row
                    // this holder shows now.
                    notifyItemChanged(holder.bindingAdapterPosition)
                }
            }
        }

        override fun getItemCount(): Int {
            // The row count follows the Day's slot list. The adapter itself assumes no fixed
            // number of slots.
            return day.getSlots().size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvTime: TextView = itemView.findViewById(R.id.tvTime)
            val vSlotStatus: View = itemView.findViewById(R.id.vSlotStatus)
            val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        }
    }
}
