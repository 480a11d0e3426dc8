package com.obvalin

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.obvalin.activities.CreateTaskActivity
import com.obvalin.activities.ProfileActivity
import com.obvalin.activities.ScheduleActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.FleetInfo
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

/**
 * Where every login lands and where the invoice screen returns. Shows the agent's name and opens the
 * agent's screens, each with the FleetInfo under its class name.
 */
class HomeActivity : BaseActivity(), View.OnClickListener {

    private val requestProfile = 510
    private val requestSettings = 511

    private var fleetInfo: FleetInfo? = null
    private lateinit var tvName: TextView

    override fun init(layoutResourceId: Int) {
        super.init(R.layout.activity_home)
        tvName = findViewById(R.id.tvName)
        setStrings()
        Utils.setOnClickListener(this, findViewById(R.id.btnProfile), findViewById(R.id.btnSettings),
                findViewById(R.id.btnSchedule), findViewById(R.id.btnCreateTask), findViewById(R.id.btnNotifications))
    }

    private fun setStrings() {
        findViewById<TextView>(R.id.tvTitle).text = Restring.getString(this, R.string.app_name)
        findViewById<Button>(R.id.btnProfile).text = Restring.getString(this, R.string.my_profile)
        findViewById<Button>(R.id.btnSettings).text = Restring.getString(this, R.string.settings)
        findViewById<Button>(R.id.btnSchedule).text = Restring.getString(this, R.string.home_schedule)
        // The same heading the create-task screen gives itself.
        findViewById<Button>(R.id.btnCreateTask).text = if (appManager.isEnglishLanguage(this))
            Restring.getString(this, R.string.add_new) + " " + appManager.callTaskas(this)
        else Restring.getString(this, R.string.add_new_task)
        findViewById<Button>(R.id.btnNotifications).text = Restring.getString(this, R.string.notifications_text)
    }

    /**
     * Saved state comes before the intent extras; without either FleetInfo the app-wide one is used.
     */
    override fun render(savedInstanceState: Bundle?) {
        val bundle = savedInstanceState ?: intent.extras
        fleetInfo = bundle?.getParcelable<FleetInfo>(FleetInfo::class.java.name) ?: AppManager.getInstance().fleetInfo
        tvName.text = Utils.assign(fleetInfo?.name)
    }

    override fun onClick(v: View) {
        val bundle = Bundle()
        bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
        when (v.id) {
            R.id.btnProfile -> Transition.transitForResult(this, ProfileActivity::class.java, requestProfile, bundle)
            R.id.btnSettings -> Transition.transitForResult(this, SettingsActivity::class.java, requestSettings, bundle)
            R.id.btnSchedule -> Transition.transit(this, ScheduleActivity::class.java, false, bundle)
            R.id.btnCreateTask -> Transition.transit(this, CreateTaskActivity::class.java, false, bundle)
            R.id.btnNotifications -> Transition.transit(this, NotificationsActivity::class.java, false, bundle)
        }
    }

    /**
     * Profile and Settings hand back the FleetInfo they may have changed; it replaces the one kept here,
     * the app-wide one and the stored one (which the invoice screen brings back here).
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && (requestCode == requestProfile || requestCode == requestSettings)) {
            val returned = data?.getParcelableExtra<FleetInfo>(FleetInfo::class.java.name) ?: return
            fleetInfo = returned
            AppManager.getInstance().fleetInfo = returned
            Dependencies.saveFleetInfo(this, returned)
            tvName.text = Utils.assign(returned.name)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(FleetInfo::class.java.name, fleetInfo)
        super.onSaveInstanceState(outState)
    }
}
