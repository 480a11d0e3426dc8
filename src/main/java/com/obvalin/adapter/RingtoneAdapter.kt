/*
 * Builds its rows once, in the constructor: a null first entry for the default tone, then each
 * notification tone title from the system ringtone cursor. Binding shows a title, or the
 * translated default text for the null entry. A tap reads the row's value, saves it through
 * AppManager and passes it to the activity's RingtoneSelected callback, so the list never changes
 * after construction.
 */
package com.obvalin.adapter

import android.app.Activity
import android.media.RingtoneManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring

/**
 * Lists "Default" and then the device's notification tones. A tap stores the tone's name (null
 * for the default) and reports it to the activity, which must implement RingtoneSelected.
 */
class RingtoneAdapter(private val activity: Activity) : RecyclerView.Adapter<RingtoneAdapter.ViewHolder>() {

    private val ringtoneNames = ArrayList<String?>()

    init {
        // Index 0 stays null. Binding turns it into the default label, and a null stored tone name
        // means the default tone.
        ringtoneNames.add(null)
        val ringtoneManager = RingtoneManager(activity.applicationContext)
        // Limits the cursor to notification sounds, so alarms and ringtones are left out.
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION)
        val cursor = ringtoneManager.cursor
        while (cursor.moveToNext()) {
            // Only the title is kept, and a tap stores that title, not a URI.
            ringtoneNames.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX))
        }
        // The cursor is closed here because the titles are copied into the list and nothing reads
        // the cursor later.
        cursor.close()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.ui_ringtone_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvRingtoneName.text = ringtoneNames[position] ?: Restring.getString(activity, R.string.default_text)
        viewHolder.itemView.setOnClickListener {
            // Uses adapterPosition at tap time rather than the captured position, so a recycled
            // holder reports its current row.
            val ringtoneName = ringtoneNames[viewHolder.adapterPosition]
            AppManager.getInstance().setNotificationToneName(activity, ringtoneName)
            (activity as RingtoneSelected).closeNotificationSoundChooser(ringtoneName)
        }
    }

    override fun getItemCount(): Int {
        return ringtoneNames.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRingtoneName: TextView = itemView.findViewById(R.id.tvRingtoneName)
    }

    interface RingtoneSelected {
        fun closeNotificationSoundChooser(ringtoneName: String?)
    }
}
