/*
 * Shows the stored notifications in a list, with pull-to-refresh, a clear-all action and a close
 * control. Notifications come from a NotificationOperations that is created on first use and then
 * reused. Each read of the adapter property refills appNotificationsList from the database in
 * reverse order and wraps it in a new NotificationsAdapter. Refreshing, clearing and task status
 * changes all set that adapter again and then update the empty-state message and the clear label.
 * Closing the screen sets RESULT_OK and plays a slide-down exit.
 */
package com.obvalin

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvalin.adapter.NotificationsAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.database.NotificationOperations
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.model.AppNotification
import com.obvalin.structure.BaseActivity

class NotificationsActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, TaskNotificationDialog.Listener {

    /**
     * Bundle key under which the list is kept when the activity is recreated.
     */
    private val APP_NOTIFICATIONS_LIST = "app_notifications_list"

    private val iClearNotifications = R.id.tvClearNotifications

    private val iClose = R.id.llCloseMenu

    private var appManagerInstance: AppManager? = null

    private lateinit var srlRefreshNotification: SwipeRefreshLayout

    private lateinit var tvClearNotifications: TextView

    private lateinit var tvMessage: TextView

    private lateinit var rvNotificationsList: RecyclerView

    /**
     * The same list object is handed to every NotificationsAdapter built here. It is cleared and
     * refilled in place, and is replaced only when restored from a saved state.
     */
    private var appNotificationsList = ArrayList<AppNotification>()

    private var operations: NotificationOperations? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        if (savedInstanceState != null) {
            // This restored list is the object that initData then clears and refills from the
            // database when it reads adapter.
            appNotificationsList = savedInstanceState.getParcelableArrayList<AppNotification>(APP_NOTIFICATIONS_LIST)!!
        }
        initData()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList(APP_NOTIFICATIONS_LIST, appNotificationsList)
        super.onSaveInstanceState(outState)
    }

    private fun initData() {
        appManagerInstance = appManager
        srlRefreshNotification = findViewById(R.id.srlRefreshNotification)
        tvClearNotifications = findViewById(iClearNotifications)
        tvClearNotifications.setOnClickListener(this)
        tvMessage = findViewById(R.id.tvMessage)
        rvNotificationsList = findViewById(R.id.rvNotificationsList)
        rvNotificationsList.layoutManager = LinearLayoutManager(this)
        // Reading adapter loads the list, so setMessage below sees the loaded entries.
        rvNotificationsList.adapter = adapter
        srlRefreshNotification.setOnRefreshListener(this)
        findViewById<LinearLayout>(R.id.llCloseMenu).setOnClickListener(this)
        setMessage()
        setStrings()
    }

    private fun setStrings() {
        tvClearNotifications.text = Restring.getString(this, R.string.clear_all_text)
        findViewById<TextView>(R.id.tvNotificationText).text = Restring.getString(this, R.string.notifications_text)
    }

    private val adapter: RecyclerView.Adapter<*>
        get() {
            // The loop walks from the last index down to 0. A database result of [a, b, c] becomes
            // [c, b, a].
            val allNotifications = notificationsDatabase.allNotifications
            appNotificationsList.clear()
            var i = allNotifications.size
            while (--i >= 0) {
                appNotificationsList.add(allNotifications[i])
            }
            return NotificationsAdapter(this, appNotificationsList)
        }

    private val notificationsDatabase: NotificationOperations
        get() {
            // The NotificationOperations is created on first access and the same instance is
            // returned after that.
            if (operations == null) {
                operations = NotificationOperations(this)
            }
            return operations!!
        }

    private fun askUserToClearAllNotifications() {
        OptionsDialog.Builder(this)
                .message(R.string.clear_all_notifications_text)
                .positiveButton(R.string.clear_text)
                .negativeButton(R.string.cancel_text)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        // After deleting, onRefresh reloads a list that is now empty, so the empty
                        // message appears and the clear label is blanked.
                        notificationsDatabase.deleteAllNotifications()
                        onRefresh()
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {

                    }

                }
                ).build().show()
    }

    private fun setMessage() {
        // With an empty list the message shows and the clear label is set to R.string.empty.
        // Otherwise the message is blank and the label reads clear all. The label's click listener
        // stays attached in both cases.
        tvMessage.text = Restring.getString(this, if (appNotificationsList.isEmpty()) R.string.no_notifications_for_now else R.string.empty)
        tvClearNotifications.text = Restring.getString(this, if (appNotificationsList.isEmpty()) R.string.empty else R.string.clear_all_text)
    }

    override fun onRefresh() {
        refreshNotificationsData()
    }

    private fun refreshNotificationsData() {
        appNotificationsList.clear()
        // Setting a new adapter re-reads the database through the adapter getter.
        rvNotificationsList.adapter = adapter
        // Stops the refresh spinner once the reload above has returned.
        srlRefreshNotification.isRefreshing = false
        setMessage()
    }

    override fun onBackPressed() {
        performBackAction()
    }

    private fun performBackAction() {
        setResult(RESULT_OK)
        finish()
        // Called after finish() so the exit uses the stay/slide-down animations instead of the
        // default transition.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down)
    }

    override fun onClick(view: View) {
        val id = view.id
        // Views are matched by the same resource ids that are stored in iClearNotifications and
        // iClose.
        if (id == iClearNotifications) {
            askUserToClearAllNotifications()
        } else if (id == iClose) {
            performBackAction()
        }
    }

    override fun onTaskStatusChanged(purpose: Int, backpack: Bundle?) {
        // A task status change reported from TaskNotificationDialog reloads the list from the
        // database.
        refreshNotificationsData()
    }
}
