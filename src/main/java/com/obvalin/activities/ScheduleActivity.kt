/*
 * Shows a scrollable availability grid for a run of days: a row of dates, a column of hours, and
 * one cell per hour and day made of four quarter-hour statuses. Availability comes from the saved
 * state or intent extras, or else from the week-availability request. In either case an AsyncTask
 * rebuilds the date list and the cell list off the UI thread, then posts both to their adapters.
 * Four custom scroll views are linked in pairs so that the grid, the hour column and the date row
 * move together. Leaving always returns RESULT_OK with an "is_view_scheduled" flag, which is false
 * when the availability status has changed.
 */
package com.obvalin.activities

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.pedalme.agent.R

import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.adapter.AvailabilityAdapter
import com.obvalin.adapter.DateViewAdapter
import com.obvalin.adapter.HourViewAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants.AvailableStatus
import com.obvalin.appdata.Restring
import com.obvalin.customview.HorizontalScrollViewForCalander
import com.obvalin.customview.HorizontalScrollViewForDateView
import com.obvalin.customview.ScrollViewForCalander
import com.obvalin.customview.ScrollViewForHoursView
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.model.FleetInfo
import com.obvalin.model.availability.AvailabilityCustomData
import com.obvalin.model.availability.AvailabilityData
import com.obvalin.model.availability.DateData
import com.obvalin.model.availability.Day
import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class ScheduleActivity : BaseActivity(), View.OnClickListener {
    private var fleetInfo: FleetInfo? = null
    private var dateRecyclerView: RecyclerView?=null
    /**
     * Read from fleetInfo in onCreate before init runs, because init uses it for the grid's span
     * count and the date row's width. The rebuild also indexes days and their labels from 0 until
     * this count.
     */
    var NO_OF_DAYS = 0
    private val iBack = R.id.llBack
    private lateinit var scrollViewForCalender: ScrollViewForCalander
    private lateinit var datesScrollView: HorizontalScrollViewForDateView
    private lateinit var hoursScrollView: ScrollViewForHoursView
    private lateinit var horizontalScrollViewForCalender: HorizontalScrollViewForCalander
    private var shimmerFrameLayout: ShimmerFrameLayout? = null
    private var availabilityAdapter: AvailabilityAdapter? = null
    /**
     * Flat cell list in hour-major order: all days for hour 0, then all days for hour 1, and so
     * on. With 7 days, hour h of day d is at index 7*h + d. It is cleared and refilled on every
     * rebuild, and each adapter only ever gets a copy of it.
     */
    private val availabilityArrayList: ArrayList<AvailabilityCustomData> = ArrayList()

    /**
     * When this is null, init fetches availability from the server. It is written to the saved
     * state so that a recreated activity can rebuild the grid without another request.
     */
    var availabilityData: AvailabilityData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes precedence over intent extras. Only when neither exists is fleet info
        // taken from AppManager, and in that case availabilityData stays null.
        val bundle = savedInstanceState ?: intent.extras
        if (bundle != null) {
            fleetInfo = bundle.getParcelable(FleetInfo::class.java.name)
            availabilityData = bundle.getSerializable(AvailabilityData::class.java.name) as AvailabilityData?
        } else {
            fleetInfo = AppManager.getInstance().getFleetInfo()
        }
        NO_OF_DAYS = fleetInfo!!.getAvailability_days_limit()
        init()
        setStrings()
    }

    private fun setStrings() {
        findViewById<TextView>(R.id.tvBusyLabel).text = Restring.getString(this, R.string.busy)
        findViewById<TextView>(R.id.tvAvailableLabel).text = Restring.getString(this, R.string.available)
        findViewById<TextView>(R.id.tvUnavailableLabel).text = Restring.getString(this, R.string.unavailable)

    }

    private fun init() {
        super.init(R.layout.activity_schedule)
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container)
        // The shimmer acts as a loading placeholder that repeats until the finally block of the
        // rebuild hides it.
        shimmerFrameLayout?.setAutoStart(false)
        shimmerFrameLayout?.setDuration(1000)
        shimmerFrameLayout?.setRepeatCount(ValueAnimator.INFINITE)
        shimmerFrameLayout?.setRepeatDelay(0)
        shimmerFrameLayout?.setRepeatMode(ValueAnimator.RESTART)
        shimmerFrameLayout?.setBaseAlpha(0.1f)
        shimmerFrameLayout?.startShimmerAnimation()

        var recyclerView = findViewById<RecyclerView>(R.id.availability_recycler_view)

        // The hour list at 124 gets the same height expression, so the two vertically linked lists
        // are equally tall and their rows line up.
        recyclerView.layoutParams.height = Utils.dpToPx(this, 30f * 48f)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        // A span of NO_OF_DAYS turns each run of NO_OF_DAYS cells in the hour-major list into one
        // grid row, so each row shows a single hour across all days.
        recyclerView?.layoutManager = GridLayoutManager(applicationContext, NO_OF_DAYS)
        // The adapter starts with a copy of the still-empty list and is filled later through
        // updateList.
        availabilityAdapter = AvailabilityAdapter(this, ArrayList(availabilityArrayList))
        recyclerView?.adapter = availabilityAdapter


        recyclerView = findViewById(R.id.date_recycler_view)
        dateRecyclerView = recyclerView
        // The date row gets 60 dp per day, for example 420 dp for 7 days. Its adapter is attached
        // only after the rebuild.
        recyclerView?.layoutParams?.width=Utils.dpToPx(this, 60f * NO_OF_DAYS)


        dateRecyclerView?.setHasFixedSize(true)
        dateRecyclerView?.isNestedScrollingEnabled = false
        var linearLayoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false)
        dateRecyclerView?.layoutManager = linearLayoutManager


        recyclerView = findViewById(R.id.hour_recycler_view)
        recyclerView.layoutParams.height = Utils.dpToPx(this, 30f * 48f)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        linearLayoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        recyclerView?.layoutManager = linearLayoutManager
        recyclerView?.adapter = HourViewAdapter(this)

        Utils.setOnClickListener(this, findViewById(iBack))
        setupScrollingSystem()
        // Data from restored state or intent extras goes straight to the rebuild, and the network
        // call is skipped.
        if (availabilityData == null)
            getWeekAvailability()
        else
            CreateAvailabilityArrayList().execute()
    }

    /**
     * Sends the access token, today's date from DateUtils and blank_array_check = 1. A
     * status-changed response shows its message and then leaves with isView false. Any other
     * success replaces availabilityData and triggers a rebuild. A failure opens the retry dialog.
     */
    private fun getWeekAvailability() {
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("local_date_time", DateUtils.getInstance().todaysDate)
                .add("blank_array_check", 1)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.getWeekAvailability(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this@ScheduleActivity, false, false) {
                    override fun success(commonResponse: CommonResponse) {
                        if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.AVAIBALITY_STATUS_CHANGED) {
                            try {
                                AlertDialog.Builder(this@ScheduleActivity)
                                        .message(commonResponse.getMessage())
                                        .listener(object : AlertDialog.Listener {
                                            override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                                                performBackAction(false)
                                            }
                                        })
                                        .build()
                                        .show()
                            }
                            catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                        else {
                            // The field is assigned before the task starts, because the task reads
                            // availabilityData when it runs rather than taking it as a parameter.
                            availabilityData = commonResponse.toResponseModel(AvailabilityData::class.java) as AvailabilityData
                            CreateAvailabilityArrayList().execute()
                        }
                    }

                    override fun failure(error: APIError<*>) {
                        showRetryDialog(error.getMessage())

                    }
                })
    }

    /**
     * Retry repeats the whole request, so a repeated failure opens this dialog again. Cancel
     * leaves the screen with isView true.
     */
    fun showRetryDialog(msg: String) {
        OptionsDialog.Builder(this)
                .message(msg)
                .positiveButton(R.string.retry_text)
                .negativeButton(R.string.cancel_text)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        getWeekAvailability()
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        performBackAction(true)
                    }
                })
                .build()
                .show()
    }


    /**
     * The task's string parameter and result are unused. It exists only to run the rebuild on a
     * background thread, and each call to execute needs a new instance.
     */
    inner class CreateAvailabilityArrayList : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String): String? {
            createAvailabilityArrayList(availabilityData)
            return null
        }
    }

    /**
     * Builds the date labels and the cell list. It has two paths: one when the server sent days,
     * and one that produces an all-unavailable grid when the day list is empty.
     */
    private fun createAvailabilityArrayList(availabilityData: AvailabilityData?) {
        val datesList: ArrayList<DateData> = ArrayList()
        try {
            val days = availabilityData!!.getDays()
            val sizeDays = days.size
            // get todays date
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            // Each label is the day of month and the short weekday on two lines, starting from
            // today. The blocked flag is read from the day at the same index, but only when the
            // server sent any days.
            for (i in 0 until NO_OF_DAYS) {

                var isDayBlocked: Boolean = false
                if(sizeDays > 0){
                    // If fewer days than NO_OF_DAYS were returned, this lookup throws. The catch
                    // below then runs, and the finally block posts whatever was built up to that
                    // point.
                    isDayBlocked = days.get(i).getIsDayBlocked()
                }
                val currentDate = DateFormat.format("dd\nEEE", calendar.time) as String
                datesList.add(DateData(currentDate, isDayBlocked))
                // move to next date
                calendar.add(Calendar.DAY_OF_YEAR, 1)
            }
            if (sizeDays > 0) {
                availabilityArrayList.clear()
                // one cell per hour and day, each holding four quarter-hour slots
                for (i in 0..23) {
                    for (j in 0 until NO_OF_DAYS) {
                        // A missing slot list or status fails through the non-null assertions,
                        // which also ends in the catch.
                        val slotList = days[j].getSlots()!!
                        val dataList: ArrayList<AvailabilityCustomData> = ArrayList()
                        // Hour i takes slots 4i to 4i+3; for example, hour 2 uses slots 8 to 11.
                        // Hour 23 reaches slot 95, so each day needs at least 96 slots.
                        for (k in 4 * i..3 + 4 * i) {
                            val data = AvailabilityCustomData(slotList[k].getAvailableStatus()!!)
                            dataList.add(data)
                        }
                        val cellData = AvailabilityCustomData(dataList)
                        availabilityArrayList.add(cellData)
                    }
                }
            }
            else {
                availabilityArrayList.clear()
                // Builds the same number of cells in the same shape as the filled path, for
                // example 7 × 24 = 168 cells with four UNAVAILABLE quarters each. This keeps the
                // grid complete even without data.
                for (i in 0 until NO_OF_DAYS * 24) {
                    val list: ArrayList<AvailabilityCustomData> = ArrayList()
                    for (j in 0..3) {
                        val data = AvailabilityCustomData(AvailableStatus.UNAVAILABLE.code)
                        list.add(data)
                    }
                    val cellData = AvailabilityCustomData(list)
                    availabilityArrayList.add(cellData)
                }
            }
        }
        catch (e: Exception) {
            Utils.snackBar(this@ScheduleActivity, Restring.getString(this@ScheduleActivity, R.string.some_error_occurred), 0)
            e.printStackTrace()
        }
        finally {
            // This runs on the background thread, so the views are updated on the UI thread, and the
            // grid gets its own copy of the list that the next rebuild clears. Being
            // in finally, the shimmer is hidden and the adapters are fed even after a failure,
            // possibly with partial lists.
            runOnUiThread {
                shimmerFrameLayout!!.visibility = View.GONE
                val dateViewAdapter = DateViewAdapter(this@ScheduleActivity, datesList)
                dateRecyclerView!!.adapter = dateViewAdapter
                availabilityAdapter!!.updateList(ArrayList(availabilityArrayList))
            }
        }
    }


    override fun onClick(v: View) {
        if (v.id == iBack) {
            performBackAction(true)
        }
    }

    /**
     * Always returns RESULT_OK. The flag is false when the availability status has changed, either
     * as reported by the server or by the day screen's result. It is true for back, cancel and the
     * back button.
     */
    fun performBackAction(isView: Boolean) {
        val returnIntent = Intent()
        val bundle = Bundle()

        bundle.putBoolean("is_view_scheduled", isView)

        returnIntent.putExtras(bundle)
        setResult(Activity.RESULT_OK, returnIntent)
        Transition.exit(this)
    }

    override fun onBackPressed() {
        performBackAction(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i("requestCode", "==$requestCode")
        // Only RESULT_OK results with request code 528 are handled, and they are assumed to carry
        // extras.
        if (resultCode == RESULT_OK && requestCode == 528) {

            // A reload request discards local data and fetches again. Otherwise the returned Day
            // is merged into availabilityData, which must already be loaded.
            val isReloadAvailability = data!!.getBooleanExtra("reload_availability", false)
            if (isReloadAvailability) {
                getWeekAvailability()
            } else {
                val day = data.getSerializableExtra(Day::class.java.name) as Day
                val days = availabilityData!!.getDays()

                for (d in days) {
                    // Days are matched by their date-time string, ignoring case. If no day
                    // matches, nothing is merged, but the grid is still rebuilt.
                    if (d.getDateTime().equals(day.getDateTime(), ignoreCase = true)) {
                        // When the status changed, a returned Day that is not in view mode ends
                        // the screen with isView false. In view mode only the edit status is
                        // stored and the slots are not copied.
                        if (day.isAvailableStatusChanged()) {
                            if (!day.isView()) {
                                performBackAction(false)
                                return
                            } else {
                                availabilityData!!.setEditStatus(if (day.isEdit()) 1 else 0)
                            }
                        } else {
                            // An unchanged status copies the edited slots and the blocked flag,
                            // converting the Boolean to 1 or 0 for the setter.
                            d.setSlots(day.getSlots())
                            d.setIsDayBlocked(if (day.getIsDayBlocked()) 1 else 0)
                        }
                        break
                    }
                }
                CreateAvailabilityArrayList().execute()
            }

        }
    }


    override fun onSaveInstanceState(outState: Bundle) {

        // Both values are saved so that onCreate can restore them and skip the network request.
        outState.putParcelable(FleetInfo::class.java.name, fleetInfo)
        outState.putSerializable(AvailabilityData::class.java.name, availabilityData)
        super.onSaveInstanceState(outState)
    }

    /**
     * Links the scroll views in two pairs. The grid's vertical scroll and the hour column mirror
     * each other, and the grid's horizontal scroll and the date row mirror each other. Each
     * listener forwards its x and y unchanged to its partner.
     */
    private fun setupScrollingSystem() {
        // Instantiate custom scroll views
        scrollViewForCalender = findViewById(R.id.scrollViewForCalander)
        datesScrollView = findViewById(R.id.datesScrollView)
        hoursScrollView = findViewById(R.id.hoursScrollView)
        horizontalScrollViewForCalender = findViewById(R.id.horizontalScrollViewForCalander)

        // Now set scroll listeners for each scroll view so that they can scroll along with
        // other scroll views at same time.
        scrollViewForCalender.setOnScrollChangedListener(object : ScrollViewForCalander.OnScrollChangedListener {
            override fun onScrollChanged(calander: ScrollViewForCalander, x: Int, y: Int, oldX: Int, oldY: Int) {
                hoursScrollView.scrollTo(x, y)
            }

        })
        horizontalScrollViewForCalender.setOnScrollChangedListener(object : HorizontalScrollViewForCalander.OnScrollChangedListener {
            override fun onScrollChanged(view: HorizontalScrollViewForCalander, x: Int, y: Int, oldX: Int, oldY: Int) {
                datesScrollView.scrollTo(x, y)
            }

        })

        datesScrollView.setOnScrollChangedListener(object : HorizontalScrollViewForDateView.OnScrollChangedListener {
            override fun onScrollChanged(view: HorizontalScrollViewForDateView, x: Int, y: Int, oldX: Int, oldY: Int) {
                horizontalScrollViewForCalender.scrollTo(x, y)
            }

        })
        hoursScrollView.setOnScrollChangedListener(object : ScrollViewForHoursView.OnScrollChangedListener {
            override fun onScrollChanged(view: ScrollView, x: Int, y: Int, oldX: Int, oldY: Int) {
                scrollViewForCalender.scrollTo(x, y)
            }

        })
    }
}
