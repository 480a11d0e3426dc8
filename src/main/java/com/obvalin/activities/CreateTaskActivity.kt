/*
 * Lets a user build a batch of tasks on one screen and submit them to the server in a single
 * request. Each task is either a pickup or delivery point, or, for layout types 1 and 2, an entry
 * with a start and end time. onCreate binds the views, and a delayed render then opens either the
 * pickup/delivery chooser or the form, requests templates and fills in a default address and
 * default times. Saving validates the form, adds or updates a TaskCreated in createdTaskList and
 * slides to the review panel, and editTask loads a task back into the form. Create order turns the
 * list into JSON arrays for apiCreateTask. fleetInfo.layoutType drives almost every branch and is
 * rewritten to 3 or 4 while the form is open, and isStartDate routes each picker result to the
 * start or the end fields.
 */
package com.obvalin.activities

import android.animation.Animator
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.maps.model.LatLng
import com.obvalin.R
import com.obvalin.activities.addNewTask.GetAddress
import com.obvalin.adapter.CreatedTasksListAdapter
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.fragment.picker.DatePickerFragment
import com.obvalin.fragment.picker.TimePickerFragment
import com.obvalin.location.LocationUtils
import com.obvalin.metering.utils.MapUtils
import com.obvalin.model.FleetInfo
import com.obvalin.model.TaskCreated
import com.obvalin.plugin.DividerView
import com.obvalin.plugin.MaterialEditText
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
import com.obvalin.utility.apis.ApiCallBack

import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements the click, date-set, time-set and item-selected callbacks itself, so every registered
 * view and every picker fragment reports back to methods of this activity.
 */
class CreateTaskActivity : BaseActivity(),
    View.OnClickListener, DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener,
    AdapterView.OnItemSelectedListener {

    /**
     * Used as the log tag and also as the fragment tag when the date and time pickers are shown.
     */
    private val TAG = CreateTaskActivity::class.java.name

    /**
     * Assigned only in initializeTemplates when the server returns a non-empty list. Until then
     * the template row stays disabled or hidden, so the search click that reads this array is not
     * delivered before it is set.
     */
    private lateinit var templatesArray: Array<String>

    //Fields
    private val iPickup = R.id.btnPickup
    /**
     * Together with iPickup above, these are the view ids that onClick matches in its when, stored
     * as fields so the branches read by role.
     */
    private val iDelivery = R.id.btnDelivery
    private val iDelete = R.id.llDelete
    private val iClose = R.id.llClose
    private val iSaveDetails = R.id.btnSaveDetails
    private val iStartDate = R.id.llStartTime
    private val iEndDate = R.id.llEndTime
    private val iAddress = R.id.llAddress
    private val iAddPickupPoint = R.id.llAddPickupPoint
    private val iAddDeliveryPoint = R.id.llAddDeliveryPoint
    private val iCreateOrder = R.id.btnCreateOrder

    //Layouts
    private lateinit var llPickupDeliveryOptions: LinearLayout
    /**
     * Form panel for one task. Its visibility decides which path performBackAction takes.
     */
    private lateinit var layoutEnterTaskDetails: View
    /**
     * Review panel that lists createdTaskList through rvTasks, with the add-another-point rows
     * beneath it.
     */
    private lateinit var layoutReviewDetails: View

    //Listviews
    private var rvTasks: RecyclerView? = null

    //Textviews
    private lateinit var tvHeading: TextView
    /**
     * Label of the add row, rewritten by notifyAdapter according to the type of the last saved
     * task.
     */
    private lateinit var tvAddDeliveryPoint: TextView

    //Buttons
    private lateinit var btnDelivery: Button
    private lateinit var btnPickup: Button
    private lateinit var btnSaveDetails: Button

    //EditTexts
    private lateinit var etDescription: MaterialEditText
    private lateinit var metPhone: MaterialEditText
    private lateinit var metEmail: MaterialEditText
    private lateinit var metUserName: MaterialEditText
    private lateinit var metDate: MaterialEditText
    private lateinit var metEndTime: MaterialEditText
    private lateinit var metAddress: MaterialEditText
    private lateinit var etTemplate: MaterialEditText
    /**
     * Wrapper around the template field. It is disabled while templates load and hidden when none
     * come back.
     */
    private lateinit var relTemplateParent: RelativeLayout

    private lateinit var imgClose: ImageView

    /**
     * Visibility of the add-pickup and add-delivery rows is set only by notifyAdapter, from the
     * list's last task and its pickup count.
     */
    private lateinit var llAddPickupPoint: LinearLayout
    private lateinit var llAddDeliveryPoint: LinearLayout
    private lateinit var llAddress: LinearLayout

    /**
     * Delete row, made visible by editTask and hidden again by notifyAdapter, so it shows only
     * while an existing task is being edited.
     */
    private lateinit var llDelete: LinearLayout
    /**
     * Line drawn between linked points in the review panel. It is hidden for layout types 1 and 2
     * and shown for every other type.
     */
    private lateinit var taskConnector: DividerView

    /**
     * Coordinates of the address currently in the form. They come from the last known location,
     * the address picker result or an edited task, and are copied into each saved task. They may
     * be null when no location is known.
     */
    private var latlng: LatLng? = null

    /**
     * Resolved by getBundleExtras and saved in onSaveInstanceState. Its layoutType is read
     * throughout the class and is overwritten to 3 or 4 by showEnterDetailsUI.
     */
    private var fleetInfo: FleetInfo? = null

    /**
     * End-time row, which resetDateTime makes visible only for layout types 1 and 2.
     */
    private lateinit var llEndDate: LinearLayout

    /**
     * The auto-assign choice is sent to the server only when AccessControl allows unassigned tasks
     * and this button is checked.
     */
    private lateinit var rdBtnAutoAssign: RadioButton
    private lateinit var rdBtnAssignToSelf: RadioButton

    /**
     * Holds the two radio buttons and is hidden when the user lacks the unassigned-task
     * permission.
     */
    private lateinit var llCreateUnassignedTask: LinearLayout

    /**
     * Start date parts in Calendar terms, with a 0-based month and a 0–23 hour. resetDateTime
     * fills them, onDateSet and onTimeSet overwrite them, and setDateTimeText turns them into
     * startDate.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0
    private var hour: Int = 0
    private var minute: Int = -1
    /**
     * End date parts, with the same conventions as the start parts, used only by layout types 1
     * and 2 and turned into endDate.
     */
    private var endYear: Int = 0
    private var endMonth: Int = 0
    private var endDay: Int = 0
    private var endHour: Int = 0
    private var endMinute: Int = -1
    /**
     * Selects which set of parts the pickers preset and update. Each date click sets it before
     * openDatePicker, because onDateSet and onTimeSet arrive later and read it.
     */
    private var isStartDate: Boolean = false
    /**
     * Locale used when turning the stored date strings into the user's display format.
     */
    private lateinit var mLocale: Locale

    /**
     * Stored in "yyyy-MM-dd HH:mm:ss" form. These strings are copied into each saved task and sent
     * to the server, and saveDetails compares them to reject an end time that is not after the
     * start time.
     */
    private var startDate: String? = null
    private var endDate: String? = null

    /**
     * Created on the first notifyAdapter call through setAdapter and only refreshed after that.
     */
    private var createdTasksListAdapter: CreatedTasksListAdapter? = null

    /**
     * Tasks in entry order, handed to CreatedTasksListAdapter. Every add or remove here is
     * followed by notifyAdapter so the review list and the add rows follow it.
     */
    private val createdTaskList = arrayListOf<TaskCreated>()

    /**
     * Task currently loaded into the form. While it is set, saveDetails writes into it in place
     * instead of appending. notifyAdapter clears it.
     */
    private var editableTask: TaskCreated? = null

    /**
     * Filled by createArray just before apiCreateTask: appointments for layout types 1 and 2,
     * otherwise pickups and deliveries. They are null until createArray first runs.
     */
    var pickups: JSONArray? = null
    var deliveries: JSONArray? = null
    var appointments: JSONArray? = null

    /**
     * Order matters here: initView must bind the lateinit views before labels, strings and
     * listeners touch them, and fleetInfo must be resolved before render reads its layoutType.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_task)
        getBundleExtras(savedInstanceState)
        initView()
        setFloatingLabelText()
        setStrings()
        setOnClickListener()
        setAccessControl()
        render()
    }

    private fun setOnClickListener() {
        // Registers this activity as the click handler for these views. Each row container is
        // passed along with its inner field, so a tap on either reaches the same onClick branch.
        Utils.setOnClickListener(
            this,
            btnPickup,
            btnDelivery,
            findViewById(iClose),
            btnSaveDetails,
            findViewById(iStartDate),
            metDate,
            llEndDate,
            metEndTime,
            llAddress,
            metAddress,
            llAddDeliveryPoint,
            llAddPickupPoint,
            relTemplateParent,
            etTemplate,
            findViewById(iCreateOrder),
            llDelete
        )
    }

    /**
     * Prefers the state saved by onSaveInstanceState over the launching intent, and falls back to
     * the AppManager's fleetInfo when neither bundle holds one.
     */
    private fun getBundleExtras(savedInstanceState: Bundle?) {
        val bundle = savedInstanceState ?: intent.extras
        if (bundle != null) {
            fleetInfo = bundle.getParcelable(FleetInfo::class.java.name)
        }
        if (fleetInfo == null) {
            fleetInfo = appManager.fleetInfo
        }
    }

    private fun initView() {
        // English builds the title from add_new plus the custom task name from callTaskas. Other
        // languages use the fixed add_new_task string. The same rule is repeated where the chooser
        // or the review panel comes back.
        val title =
            if (appManager.isEnglishLanguage(this)) Restring.getString(
                this,
                R.string.add_new
            ) + " " + appManager.callTaskas(this) else Restring.getString(
                this,
                R.string.add_new_task
            )
        tvHeading = findViewById(R.id.tvHeading)
        tvHeading.text = title
        imgClose = findViewById(R.id.imgClose)
        llDelete = findViewById(iDelete)
        llPickupDeliveryOptions = findViewById(R.id.llPickupDeliveryOptions)
        layoutEnterTaskDetails = findViewById(R.id.layoutEnterDetails)
        btnPickup = findViewById(iPickup)
        btnDelivery = findViewById(iDelivery)
        etDescription = findViewById(R.id.metDescription)
        Utils.blockCharacter(etDescription)
        metPhone = findViewById(R.id.metPhone)
        metEmail = findViewById(R.id.metEmail)
        metUserName = findViewById(R.id.metUserName)
        metDate = findViewById(R.id.metDate)
        metEndTime = findViewById(R.id.metEndTime)
        llEndDate = findViewById(iEndDate)
        llAddress = findViewById(iAddress)
        metAddress = findViewById(R.id.metAddress)

        relTemplateParent = findViewById(R.id.relTemplateParent)
        etTemplate = findViewById(R.id.et_template)

        llAddPickupPoint = findViewById(iAddPickupPoint)

        llAddDeliveryPoint = findViewById(iAddDeliveryPoint)

        tvAddDeliveryPoint = findViewById(R.id.tvAddDeliveryPoint)
        taskConnector = findViewById(R.id.taskConnector)

        // Read once here and reused by every date display in this activity.
        mLocale = Dependencies.getLocale(this)

        btnSaveDetails = findViewById(iSaveDetails)

        layoutReviewDetails = findViewById(R.id.layoutReviewDetails)

        llCreateUnassignedTask = findViewById(R.id.llCreateUnassignedTask)
        rdBtnAutoAssign = findViewById(R.id.rdBtnAutoAssign)
        rdBtnAssignToSelf = findViewById(R.id.rdBtnAssignToSelf)
    }

    private fun setAccessControl() {
        // The whole assignment choice is removed from the layout unless the user may create
        // unassigned tasks.
        llCreateUnassignedTask.visibility =
            if (AccessControl.isCreateUnassignedTask(this)) View.VISIBLE else View.GONE
    }

    private fun setStrings() {
        btnPickup.text = Restring.getString(this, R.string.pickup)
        btnDelivery.text = Restring.getString(this, R.string.delivery_text)
        rdBtnAutoAssign.text = Restring.getString(this, R.string.send_to_others)
        rdBtnAssignToSelf.text = Restring.getString(this, R.string.assign_to_self)
        findViewById<TextView>(R.id.tvAddAnotherPickup).text = Restring.getString(this, R.string.add_another_pickup_point)
        findViewById<Button>(iCreateOrder).text = Restring.getString(this, R.string.create_order)
    }

    private fun setFloatingLabelText() {
        etDescription.floatingLabelText = Restring.getString(this, R.string.enter_description)
        metPhone.floatingLabelText = Restring.getString(this, R.string.phone)
        metEmail.floatingLabelText = Restring.getString(this, R.string.email)
        metUserName.floatingLabelText = Restring.getString(this, R.string.name)
        metDate.floatingLabelText = Restring.getString(this, R.string.start_time)
        metEndTime.floatingLabelText = Restring.getString(this, R.string.end_time)
        metAddress.floatingLabelText = Restring.getString(this, R.string.address)
        etTemplate.floatingLabelText = Restring.getString(this, R.string.template)
        // The address hint reads as a fetching message because resetAddress fills the real address
        // asynchronously.
        etDescription.setHint(Restring.getString(this, R.string.enter_description))
        metPhone.setHint(Restring.getString(this, R.string.phone))
        metEmail.setHint(Restring.getString(this, R.string.email))
        metUserName.setHint(Restring.getString(this, R.string.name))
        metDate.setHint(Restring.getString(this, R.string.start_time))
        metEndTime.setHint(Restring.getString(this, R.string.end_time))
        metAddress.setHint(Restring.getString(this, R.string.fetching_address))
        etTemplate.setHint(Restring.getString(this, R.string.template))
    }

    private fun render() {
        // Runs once, 100 ms after onCreate, on a Handler bound to the main looper. All start-up
        // work that reads fleetInfo.layoutType (first panel, template request, default times)
        // happens inside it, and rvTasks is looked up here.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                rvTasks = findViewById(R.id.rvTasks)
                rvTasks?.layoutManager = LinearLayoutManager(this@CreateTaskActivity, LinearLayoutManager.VERTICAL, false)
                rvTasks?.isNestedScrollingEnabled = false

                // Layout types 1 (appointment) and 2 (FOS) skip the pickup/delivery choice
                when (fleetInfo!!.layoutType) {
                    1 -> showEnterDetailsUI(false)
                    2 -> showEnterDetailsUI(false)
                    else -> // Show pickup delivery option
                        showPickupDeliveryOptions()
                }
                // These start-up steps are independent: the address and templates arrive
                // asynchronously, while the default times are set at once.
                resetAddress()
                apiGetTemplates()
                resetDateTime()
            }
        }, 100)

    }

    /**
     * Reset address
     */
    private fun resetAddress() {
        // latlng is replaced even if the address lookup then fails. In that case the field keeps
        // its previous text, because onFailure does nothing.
        latlng = LocationUtils.getLastLatLng(this@CreateTaskActivity)
        MapUtils.getGAPIAddress(this@CreateTaskActivity, latlng, object : ApiCallBack<String>() {
            override fun onDataObtained(address: String) {
                metAddress.setText(address)
            }

            override fun onFailure(message: String) {
            }
        })
    }

    /**
     * Set initial date and time
     */
    private fun resetDateTime() {
        // The start defaults to now plus 15 minutes. For layout types 1 and 2 the end is another
        // 30 minutes later on the same Calendar, so at 10:50 the start is 11:05 and the end is
        // 11:35. Calendar carries the overflow, so 23:50 gives a start of 00:05 on the next day.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.MINUTE, 15)
        year = calendar.get(Calendar.YEAR)
        month = calendar.get(Calendar.MONTH)
        day = calendar.get(Calendar.DAY_OF_MONTH)
        hour = calendar.get(Calendar.HOUR_OF_DAY)
        minute = calendar.get(Calendar.MINUTE)

        // setDateTimeText writes whichever side isStartDate names, so the flag is set before each
        // call. For layout types 1 and 2 it ends as false.
        isStartDate = true
        setDateTimeText()
        when (fleetInfo!!.layoutType) {
            1, 2 -> {
                llEndDate.visibility = View.VISIBLE

                calendar.add(Calendar.MINUTE, 30)
                endYear = calendar.get(Calendar.YEAR)
                endMonth = calendar.get(Calendar.MONTH)
                endDay = calendar.get(Calendar.DAY_OF_MONTH)
                endHour = calendar.get(Calendar.HOUR_OF_DAY)
                endMinute = calendar.get(Calendar.MINUTE)

                isStartDate = false
                setDateTimeText()
            }
        }
    }

    private fun showPickupDeliveryOptions() {
        // The chooser is made visible as its bounce starts. When the animation ends, the heading
        // and the close icon return to their start-screen state.
        YoYo.with(Techniques.BounceInUp)
            .duration(300)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    llPickupDeliveryOptions.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animator: Animator) {
                    val title =
                        if (appManager.isEnglishLanguage(this@CreateTaskActivity)) Restring.getString(
                            this@CreateTaskActivity,
                            R.string.add_new
                        ) + " " + appManager.callTaskas(
                            this@CreateTaskActivity
                        ) else Restring.getString(
                            this@CreateTaskActivity,
                            R.string.add_new_task
                        )
                    tvHeading.text = title
                    imgClose.setBackgroundResource(R.drawable.ic_close_menu)
                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationRepeat(animator: Animator) {

                }
            })
            .playOn(llPickupDeliveryOptions)
    }

    override fun onClick(view: View) {
        // Each click is dropped when Utils.isClickable returns false. Otherwise the keyboard is
        // hidden, using metDate as its anchor view, before any branch runs.
        if (!Utils.isClickable()) return

        Utils.hideSoftKeyboard(this, metDate)
        when (view.id) {

            // Close layout
            iClose -> performBackAction()

            // Removes only a task that is being edited, then lets notifyAdapter return to the
            // chooser or form when the list is now empty, or to the review otherwise.
            iDelete -> {
                editableTask?.let {
                    createdTaskList.remove(it)
                }
                notifyAdapter()
            }

            // Pickup point
            iPickup -> openAddNewPointLayout(true)

            // Delivery point
            iDelivery -> openAddNewPointLayout(false)

            // Add new delivery point
            iAddDeliveryPoint -> hideReviewTaskLayout(false)

            // Add new Pickup point
            iAddPickupPoint -> hideReviewTaskLayout(true)

            // Save details
            iSaveDetails -> {
                if (isValidDetails()) {
                    saveDetails()
                }
            }

            // Create orders
            iCreateOrder -> {
                createArray()
            }

            // Set start date
            R.id.metDate, iStartDate -> {
                isStartDate = true
                openDatePicker()
            }

            // Set end date
            R.id.metEndTime, iEndDate -> {
                isStartDate = false
                openDatePicker()
            }

            // Template search
            R.id.relTemplateParent, R.id.et_template -> {
                // Request code 537 is matched in onActivityResult, which puts the returned
                // selected_template into etTemplate.
                val searchIntent = Intent(this, SearchTemplateActivity::class.java)
                startActivityForResult(searchIntent.putExtra("templates_array", templatesArray), 537)
            }

            // Address
            R.id.metAddress, iAddress -> {
                // The address picker opens only when the AppManager's fleet info has a map with a
                // non-empty Google key. Otherwise a snackbar is shown.
                val map = AppManager.getInstance().fleetInfo.map
                if (map != null && !Utils.isEmpty(map.googleKey)) {
                    val bundle = Bundle()
                    latlng?.let {
                        bundle.putDouble("obvalin_latitude", it.latitude)
                        bundle.putDouble("obvalin_longitude", it.longitude)
                    }
                    bundle.putString("address", Utils.get(metAddress))
                    // Types 0 and 3 ask for a pickup address, type 4 for a delivery address, and
                    // every other type for a plain address.
                    when (getFleetInfo()!!.layoutType) {
                        0, 3 -> bundle.putString("address_type", "pickup")
                        4 -> bundle.putString("address_type", "delivery")
                        else -> bundle.putString("address_type", "address")
                    }
                    // Request code 520 brings back selected_address and selected_latlng, which
                    // onActivityResult copies into the form.
                    Transition.transitForResult(this, GetAddress::class.java, 520, bundle)
                } else {
                    Utils.snackBar(this, getString(R.string.google_map_key_is_empty))
                }
            }
        }
    }

    private fun hideReviewTaskLayout(showPickupPointUi: Boolean) {
        // Slides the review panel out and, only once the animation ends, opens the form for a
        // pickup (true) or a delivery (false).
        YoYo.with(Techniques.SlideOutDown)
            .duration(500)
            .withListener(object : Animator.AnimatorListener {

                override fun onAnimationStart(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    layoutReviewDetails.visibility = View.GONE
                    showEnterDetailsUI(showPickupPointUi)
                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationRepeat(animator: Animator) {

                }
            })
            .playOn(layoutReviewDetails)
    }

    /**
     * Adds details on arraylist
     */
    private fun saveDetails() {
        // For layout types 1 and 2, an end time not strictly after the start is rejected before
        // anything is stored. An 11:05 start with an 11:05 end is refused.
        when (getFleetInfo()!!.layoutType) {
            1, 2 -> {
                if (DateUtils.getInstance().getDate(startDate, this) >= DateUtils.getInstance().getDate(endDate, this)) {
                    Utils.snackBar(this, Restring.getString(this, R.string.invalid_end_date), metDate, 2)
                    return
                }
            }
        }

        // Reusing editableTask updates the object already in the list, so an edit changes the
        // fields but never the list's size or order.
        val taskCreated = editableTask ?: TaskCreated()
        taskCreated.address = metAddress.text.toString()
        taskCreated.name = metUserName.text.toString()
        taskCreated.latlng = latlng
        taskCreated.phone = metPhone.text.toString()
        taskCreated.template_name = etTemplate.text.toString()
        taskCreated.description = etDescription.text.toString()
        // During the pickup/delivery flow the layout type here is the 3 or 4 set by
        // showEnterDetailsUI. The taskType read below is whatever TaskCreated derives from it.
        taskCreated.setTaskType(getFleetInfo()!!.layoutType)
        taskCreated.date = startDate
        taskCreated.endDate = endDate
        // Set the email.
        taskCreated.email = metEmail.text.toString()

        val taskType = taskCreated.taskType

        // Link status is assigned only to new tasks. The first task in an empty list becomes
        // FIRST_TASK. A new delivery becomes LAST_TASK once the list already holds two or more
        // pickups. Any other new task keeps TaskCreated's default status.
        if (editableTask == null) {
            if (createdTaskList.isEmpty()) {
                taskCreated.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status)
            } else {
                var pickupTaskFound = 0
                // With [pickup, pickup] and a new delivery, the count reaches 2 on the second
                // element and the delivery is marked LAST_TASK. With [pickup] only, the count
                // stays at 1 and no status is set.
                for (existingTask in createdTaskList) {
                    if (existingTask.taskType == Constants.TaskType.PICK_UP) {
                        ++pickupTaskFound
                    }
                    if (pickupTaskFound >= 2 && taskType == Constants.TaskType.DELIVERY) {
                        taskCreated.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status)
                        break
                    }
                }
            }
            createdTaskList.add(taskCreated)
        }

        notifyAdapter()
    }

    /**
     * Update ui
     */
    private fun notifyAdapter() {
        // editableTask is cleared first so that the next form opened shows the add titles rather
        // than the edit titles.
        editableTask = null
        if (!createdTaskList.isEmpty()) {
            // The add rows follow the last task. After a pickup, both rows show. After a delivery,
            // only the delivery row shows. Appointment and mobile-workforce tasks offer only
            // another entry of the same kind.
            val taskType = createdTaskList[createdTaskList.size - 1].taskType
            when (taskType) {
                Constants.TaskType.PICK_UP -> {
                    llAddDeliveryPoint.visibility = View.VISIBLE
                    llAddPickupPoint.visibility = View.VISIBLE
                    tvAddDeliveryPoint.text =
                        Restring.getString(this, R.string.add_delivery_point)
                }
                Constants.TaskType.DELIVERY -> {
                    llAddPickupPoint.visibility = View.GONE
                    llAddDeliveryPoint.visibility = View.VISIBLE
                    tvAddDeliveryPoint.text =
                        Restring.getString(this, R.string.add_another_delivery_point)

                    // Once two pickups exist, no further delivery may be added either. For
                    // [pickup, pickup, delivery] both add rows end up hidden.
                    var pickupTaskFound = 0
                    for (taskCreated in createdTaskList) {
                        if (taskCreated.taskType == Constants.TaskType.PICK_UP) {
                            ++pickupTaskFound
                        }
                        if (pickupTaskFound >= 2) {
                            llAddDeliveryPoint.visibility = View.GONE
                            break
                        }
                    }
                }
                Constants.TaskType.APPOINTMENT -> {
                    llAddDeliveryPoint.visibility = View.VISIBLE
                    llAddPickupPoint.visibility = View.GONE
                    tvAddDeliveryPoint.text =
                        Restring.getString(this, R.string.add_another_appointment)
                }
                Constants.TaskType.MOBILE_WORKFORCE -> {
                    llAddDeliveryPoint.visibility = View.VISIBLE
                    llAddPickupPoint.visibility = View.GONE
                    tvAddDeliveryPoint.text = Restring.getString(this, R.string.add_another_appointment)
                }
                else -> {
                }
            }
        }
        if (createdTasksListAdapter == null) {
            setAdapter()
        } else {
            createdTasksListAdapter!!.notifyDataSetChanged()
        }

        Log.i("createdTaskList", "" + createdTaskList)
        // An empty list means no review to show, so hideEnterDetailsUI(true) returns to the start
        // panel. Otherwise it slides to the review.
        hideEnterDetailsUI(createdTaskList.isEmpty())
        clearUI()
        llDelete.visibility = View.GONE
    }

    /**
     * Besides emptying the text fields, this re-runs resetDateTime and resetAddress, so the next
     * entry starts from fresh default times and the current location.
     */
    private fun clearUI() {
        etDescription.setText("")
        metPhone.setText("")
        metUserName.setText("")
        metEmail.setText("")
        etTemplate.setText("")
        resetDateTime()
        resetAddress()
    }

    /**
     * Validate details
     */
    private fun isValidDetails(): Boolean {
        // Everything except digits and dots is stripped, so "+1 (555) 0100" is checked as
        // "15550100". An empty phone is accepted, and an exception from the validator counts as
        // invalid.
        val phoneDigits = Utils.get(metPhone).replace("[^\\d.]".toRegex(), "")
        if (phoneDigits.isNotEmpty()) {
            val isValidPhoneNumber = try {
                Utils.isValidPhoneNumber(phoneDigits)
            } catch (e: Exception) {
                Log.e(TAG, "Validating Phone Number: $e")
                false
            }
            if (!isValidPhoneNumber) {
                Utils.setErrorOn(metPhone, Restring.getString(this, R.string.invalid_phone_number))
                metPhone.requestFocus()
                return false
            }
        }

        // Email is optional, but if anything is typed it has to pass Utils.isEmailValid.
        if (metEmail.text.toString().isNotEmpty()) {
            if (!Utils.isEmailValid(metEmail.text.toString())) {
                metEmail.error = Restring.getString(this, R.string.invalid_email)
                metEmail.requestFocus()
                return false
            }
        }

        // Address is the only required field. Each check focuses its own field and stops at the
        // first failure.
        if (metAddress.text.toString().isEmpty()) {
            metAddress.error = Restring.getString(this, R.string.required)
            metAddress.requestFocus()
            return false
        }
        return true
    }

    /**
     * Creates a json array
     */
    private fun createArray() {
        // Layout types 1 and 2 produce appointments with start_time and end_time. All other types
        // are split by taskType into pickups and deliveries with a single time field. Coordinates
        // are sent as strings, and as empty strings when a task has no latlng.
        try {
            when (getFleetInfo()!!.layoutType) {
                1, 2 -> {
                    appointments = JSONArray()
                    for (taskCreated in createdTaskList) {
                        // With org.json, putting a null value removes the key, so a task field
                        // that is null is simply left out of its object.
                        val taskJson = JSONObject()
                        taskJson.put("address", taskCreated.address)
                        taskJson.put("name", taskCreated.name)

                        val latlng = taskCreated.latlng
                        taskJson.put("latitude", latlng?.let { "" + it.latitude } ?: "")
                        taskJson.put("longitude", latlng?.let { "" + it.longitude } ?: "")
                        taskJson.put("phone", taskCreated.phone)
                        taskJson.put("template_name", taskCreated.template_name)
                        taskJson.put("description", taskCreated.description)

                        taskJson.put("start_time", taskCreated.date)
                        taskJson.put("end_time", taskCreated.endDate)
                        taskJson.put("email", taskCreated.email)

                        appointments!!.put(taskJson)
                    }
                }
                else -> {
                    pickups = JSONArray()
                    deliveries = JSONArray()

                    for (taskCreated in createdTaskList) {
                        val taskJson = JSONObject()
                        taskJson.put("address", taskCreated.address)
                        taskJson.put("name", taskCreated.name)

                        val latlng = taskCreated.latlng
                        taskJson.put("latitude", latlng?.let { "" + it.latitude } ?: "")
                        taskJson.put("longitude", latlng?.let { "" + it.longitude } ?: "")
                        taskJson.put("phone", taskCreated.phone)
                        taskJson.put("template_name", taskCreated.template_name)
                        taskJson.put("description", taskCreated.description)

                        taskJson.put("time", taskCreated.date)
                        taskJson.put("email", taskCreated.email)

                        if (taskCreated.taskType == Constants.TaskType.PICK_UP) pickups!!.put(taskJson) else deliveries!!.put(taskJson)
                    }
                }
            }
        } catch (e: Exception) {
            // A failure while building the arrays is only printed, and the request below is still
            // sent with whatever arrays exist.
            e.printStackTrace()
        }
        apiCreateTask()
    }

    /**
     * API: Create orders
     */
    private fun apiCreateTask() {
        // Pickup (3) and delivery (4) are sent as layout type 0
        val layoutType = when (fleetInfo!!.layoutType) {
            3, 4 -> 0
            else -> fleetInfo!!.layoutType
        }
        // All three arrays are added on every call, whichever layout type applies.
        val params = CommonParams.Builder()
            .add("pickups", pickups)
            .add("deliveries", deliveries)
            .add("appointments", appointments)
            .add("access_token", Dependencies.getAccessToken(this))
            .add("fleet_id", getFleetInfo()!!.fleet_id)
            .add("layout_type", layoutType)


        // Both conditions are needed: the permission that shows the radio group, and the user's
        // choice of auto-assign.
        if (AccessControl.isCreateUnassignedTask(this) && rdBtnAutoAssign.isChecked) {
            params.add("auto_assign", 1)
        }

        RestClient.getApiInterface(this)
            .createTask(params.build().map)
            .enqueue(object : ResponseResolver<CommonResponse>(this@CreateTaskActivity, true, true) {
                // On success the caller receives RESULT_OK with reload_tasks_list set to true,
                // which exit() alone does not provide, and the screen closes.
                override fun success(commonResponse: CommonResponse?) {
                    appManager.logFirebaseEvent("create_task_created")
                    val bundle = Bundle()
                    bundle.putBoolean("reload_tasks_list", true)
                    val intent = Intent()
                    intent.putExtras(bundle)
                    setResult(Activity.RESULT_OK, intent)
                    Transition.exit(this@CreateTaskActivity)
                }

                override fun failure(error: APIError<*>) {

                }
            })
    }

    private fun openAddNewPointLayout(showPickupPointUi: Boolean) {
        // Slides the chooser out and, once it is gone, opens the form for a pickup (true) or a
        // delivery (false).
        YoYo.with(Techniques.SlideOutDown)
            .duration(200)
            .withListener(object : Animator.AnimatorListener {

                override fun onAnimationStart(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    llPickupDeliveryOptions.visibility = View.GONE
                    showEnterDetailsUI(showPickupPointUi)
                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationRepeat(animator: Animator) {

                }
            })
            .playOn(llPickupDeliveryOptions)
    }

    /**
     * Public so code outside this file can load a saved task into the form. editableTask is set
     * before hideReviewTaskLayout because showEnterDetailsUI, which runs when that animation ends,
     * reads it to pick the edit titles. The fields are filled right away, while the animation is
     * still running.
     */
    fun editTask(task: TaskCreated) {
        editableTask = task
        hideReviewTaskLayout(task.taskType == Constants.TaskType.PICK_UP)

        etDescription.setText(task.description)
        metPhone.setText(task.phone)
        metUserName.setText(task.name)
        metEmail.setText(task.email)
        // date is always set; endDate only for appointments. An empty or missing one leaves the current field text.
        if (task.date!!.isNotEmpty()) {
            // Converts the stored "yyyy-MM-dd HH:mm:ss" value into the user's date and time format
            // for display only.
            metDate.setText(DateUtils.getInstance().parseDateAs(task.date, "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(this), mLocale))
        }
        metAddress.setText(task.address)
        if (!task.endDate.isNullOrEmpty()) {
            metEndTime.setText(DateUtils.getInstance().parseDateAs(task.endDate, "yyyy-MM-dd HH:mm:ss", Dependencies.getDateAndTimeFormat(this), mLocale))
        }
        etTemplate.setText(task.template_name)
        // Saved as they are unless the agent picks a new time or address.
        startDate = task.date
        endDate = task.endDate
        latlng = task.latlng

        // The delete row shows only for an edit, so iDelete can remove this exact task.
        llDelete.visibility = View.VISIBLE
    }

    /**
     * Show enter details ui
     *
     * @param showPickupPointUi
     */
    private fun showEnterDetailsUI(showPickupPointUi: Boolean) {
        // Sets the heading and save button text for the form. For pickup/delivery layouts it also
        // rewrites the layout type to 3 or 4, and later branches read that value: the address
        // type, the task type, the back path and the type sent to the API.
        when (getFleetInfo()!!.layoutType) {
            1 -> {
                tvHeading.text =
                    Restring.getString(this, if (editableTask != null) R.string.edit_appointment else R.string.add_appointment)
                btnSaveDetails.text =
                    Restring.getString(this, R.string.save_appointment)
            }
            2 -> {
                val title = if (editableTask != null) Restring.getString(this, R.string.edit_fos) else Restring.getString(this, R.string.add_fos)
                tvHeading.text = title
                btnSaveDetails.text = Restring.getString(this, R.string.save_fos)
            }
            else -> {
                tvHeading.text = Restring.getString(
                    this,
                    if (editableTask != null)
                        if (showPickupPointUi) R.string.edit_pickup_point else R.string.edit_delivery_point
                    else
                        if (showPickupPointUi) R.string.add_pickup_point else R.string.add_delivery_point
                )
                btnSaveDetails.text =
                    Restring.getString(this, if (showPickupPointUi) R.string.save_pickup_point else R.string.save_delivery_point)
                metDate.floatingLabelText =
                    Restring.getString(this, if (showPickupPointUi) R.string.pickup_before else R.string.deliver_before)

                // getFleetInfo returns the fleetInfo field whenever it is set, so this change is
                // seen by every later fleetInfo!!.layoutType read in this class.
                getFleetInfo()?.setLayoutType((if (showPickupPointUi) 3 else 4).toString())
            }
        }

        // While the form is open, the close button shows a back arrow. The chooser and the review
        // panel switch it back to the close icon.
        imgClose.setBackgroundResource(R.drawable.back)

        YoYo.with(Techniques.BounceInUp)
            .duration(500)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    layoutEnterTaskDetails.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animator: Animator) {

                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationRepeat(animator: Animator) {

                }
            })
            .playOn(layoutEnterTaskDetails)
    }

    private fun hideEnterDetailsUI(onBackPressed: Boolean) {
        // Slides the form out. Afterwards, true returns to the start panel (the form again for
        // layout types 1 and 2, the chooser otherwise) and false shows the review.
        YoYo.with(Techniques.SlideOutDown)
            .duration(500)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    layoutEnterTaskDetails.visibility = View.GONE

                    if (onBackPressed) {
                        when (fleetInfo!!.layoutType) {
                            1, 2 -> showEnterDetailsUI(false)
                            else -> showPickupDeliveryOptions()
                        }
                    } else {
                        showReviewTaskLayout()
                    }
                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationRepeat(animator: Animator) {

                }
            })
            .playOn(layoutEnterTaskDetails)
    }

    /**
     * Review task details
     */
    private fun showReviewTaskLayout() {
        // The heading and the close icon are restored before the review panel bounces in.
        val title =
            if (appManager.isEnglishLanguage(this)) Restring.getString(
                this,
                R.string.add_new
            ) + " " + appManager.callTaskas(this) else Restring.getString(
                this,
                R.string.add_new_task
            )
        tvHeading.text = title
        imgClose.setBackgroundResource(R.drawable.ic_close_menu)
        YoYo.with(Techniques.BounceInUp)
            .duration(500)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                    layoutReviewDetails.visibility = View.VISIBLE
                    // The connector line between points is shown for pickup/delivery layouts and
                    // hidden for layout types 1 and 2.
                    taskConnector.visibility = when (fleetInfo!!.layoutType) {
                        1, 2 -> View.GONE
                        else -> View.VISIBLE
                    }
                }

                override fun onAnimationEnd(animator: Animator) {

                }

                override fun onAnimationCancel(animator: Animator) {

                }

                override fun onAnimationRepeat(animator: Animator) {

                }
            })
            .playOn(layoutReviewDetails)
    }

    /**
     * Required by AdapterView.OnItemSelectedListener. Nothing changes when the selection is
     * cleared.
     */
    override fun onNothingSelected(adapterView: AdapterView<*>) {}

    private fun setDateTimeText() {
        // Seconds are forced to 0, so an hour of 14 and a minute of 5 give a stored string ending
        // in 14:05:00, which is then reformatted for the matching text field.
        val calendar = Calendar.getInstance()
        if (isStartDate) {
            calendar.set(year, month, day, hour, minute, 0)
            startDate = DateUtils.getInstance().getFormattedDate(calendar.time, "yyyy-MM-dd HH:mm:ss")
            metDate.setText(
                DateUtils.getInstance().parseDateAs(
                    startDate,
                    "yyyy-MM-dd HH:mm:ss",
                    Dependencies.getDateAndTimeFormat(this),
                    mLocale
                )
            )
        } else {
            calendar.set(endYear, endMonth, endDay, endHour, endMinute, 0)
            endDate = DateUtils.getInstance().getFormattedDate(calendar.time, "yyyy-MM-dd HH:mm:ss")
            metEndTime.setText(
                DateUtils.getInstance().parseDateAs(
                    endDate,
                    "yyyy-MM-dd HH:mm:ss",
                    Dependencies.getDateAndTimeFormat(this),
                    mLocale
                )
            )
        }
    }

    /**
     * The saved fleetInfo includes any layout type written by showEnterDetailsUI, and
     * getBundleExtras reads it back first on recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(FleetInfo::class.java.name, fleetInfo)
        super.onSaveInstanceState(outState)
    }

    /**
     * Normally returns the field resolved in getBundleExtras. Only when that is null does it read
     * the intent, and then the AppManager.
     */
    private fun getFleetInfo(): FleetInfo? {
        return fleetInfo
                ?: if (intent.extras != null) intent.extras!!.getParcelable<FleetInfo>(FleetInfo::class.java.name) else AppManager.getInstance().fleetInfo
    }

    /**
     * Opens calender
     */
    private fun openDatePicker() {
        // The minimum date is the current time, so days before today cannot be chosen.
        val picker = DatePickerFragment()
        picker.setListener(this)
        picker.setMinDate(System.currentTimeMillis())
        if (isStartDate) {
            // The picker is preset only when a date is stored (the month is 0-based, so January is
            // 0). Otherwise it opens at its own default.
            if (year > 0 && month >= 0 && day > 0) {
                picker.setDay(day)
                picker.setMonth(month)
                picker.setYear(year)
            }
        } else {
            if (endYear > 0 && endMonth >= 0 && endDay > 0) {
                picker.setDay(endDay)
                picker.setMonth(endMonth)
                picker.setYear(endYear)
            }
        }
        // The fragment reports back through onDateSet, because this activity is its listener.
        picker.show(supportFragmentManager, TAG)
    }

    private fun showTimePicker() {
        // Uses the 12- or 24-hour style from the user's settings. A stored time such as 10:30 is
        // preset only when both hour and minute are above zero.
        val picker = TimePickerFragment()
        picker.setIs24Format(Dependencies.is24HourFormat(this))
        picker.setListener(this)
        if (isStartDate) {
            if (hour > 0 && minute > 0) {
                picker.setHour(hour)
                picker.setMinute(minute)
            }
        } else {
            if (endHour > 0 && endMinute > 0) {
                picker.setHour(endHour)
                picker.setMinute(endMinute)
            }
        }
        picker.show(supportFragmentManager, TAG)
    }

    /**
     * Only the date parts are stored here, and the text fields are not updated yet. The time
     * picker follows only while the date picker's view is still shown, and setDateTimeText runs
     * after the time is set.
     */
    override fun onDateSet(datePicker: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        setDateVariables(year, monthOfYear, dayOfMonth)
        if (datePicker.isShown) showTimePicker()
    }

    override fun onTimeSet(timePicker: TimePicker, hour: Int, minute: Int) {
        val c = Calendar.getInstance()
        // These logs compare the picked values with the current clock and are only diagnostic
        // output.
        Log.i("Year", "==" + year + "===" + c[Calendar.YEAR])
        Log.i("month", "==" + month + "===" + c[Calendar.MONTH])
        Log.i("day", "==" + day + "===" + c[Calendar.DAY_OF_MONTH])

        Log.i("hour", "==" + hour + "===" + c[Calendar.HOUR])
        Log.i("minute", "==" + minute + "===" + c[Calendar.MINUTE])
        // Stores the time into the side chosen by isStartDate, then rebuilds that side's stored
        // string and its text.
        setTimeVariables(hour, minute)

        setDateTimeText()
    }

    private fun setDateVariables(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        if (isStartDate) {
            this.year = year
            this.month = monthOfYear
            this.day = dayOfMonth
        } else {
            this.endYear = year
            this.endMonth = monthOfYear
            this.endDay = dayOfMonth
        }
    }

    private fun setTimeVariables(hour: Int, minute: Int) {
        if (isStartDate) {
            this.hour = hour
            this.minute = minute
        } else {
            this.endHour = hour
            this.endMinute = minute
        }
    }

    /**
     * Only RESULT_OK results are read. Code 520 comes from the address picker and sets both the
     * text and latlng. Code 537 comes from the template search and sets the template text.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e(TAG, "onActivityResult: $requestCode")
        if (resultCode == Activity.RESULT_OK) {
            val extras = data!!.extras
            when (requestCode) {
                520 -> if (extras != null) {
                    metAddress.setText(extras.getString("selected_address"))
                    latlng = extras.getParcelable("selected_latlng")
                }
                537 -> if (extras != null) {
                    etTemplate.setText(extras.getString("selected_template"))
                }
            }
        }
    }

    /**
     * Copies the template at the selected position, so position must index templatesArray.
     */
    override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        etTemplate.setText(templatesArray[position])
    }


    private fun apiGetTemplates() {
        // Both template views stay disabled until initializeTemplates receives a non-empty list.
        relTemplateParent.isEnabled = false
        etTemplate.isEnabled = false

        // Pickup (3) and delivery (4) are sent as layout type 0
        val layoutType = when (fleetInfo!!.layoutType) {
            3, 4 -> 0
            else -> fleetInfo!!.layoutType
        }
        Log.i(TAG, "getFleet_id(): " + fleetInfo!!.fleet_id)
        // Sends the same layout type mapping as apiCreateTask, so 3 and 4 go to the server as 0.
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("fleet_id", fleetInfo!!.fleet_id)
            .add("layout_type", layoutType)
            .build()
        RestClient.getApiInterface(this)
            .getTemplates(params.map)
            .enqueue(object : ResponseResolver<CommonResponse>(this@CreateTaskActivity, false, false) {
                override fun success(commonResponse: CommonResponse?) {
                    initializeTemplates(commonResponse?.toResponseModel(Array<String>::class.java) as Array<String>)
                }

                override fun failure(error: APIError<*>) {
                    // A failed request is treated like an empty list, which hides the template
                    // row.
                    initializeTemplates(null)
                }
            })
    }

    private fun initializeTemplates(templates: Array<String>?) {
        // Null or empty hides the row and leaves it disabled. Otherwise the row is shown, enabled
        // and backed by the new array.
        if (templates == null || templates.isEmpty()) {
            relTemplateParent.visibility = View.GONE
            return
        }
        relTemplateParent.visibility = View.VISIBLE
        relTemplateParent.isEnabled = true
        etTemplate.isEnabled = true
        templatesArray = templates
    }

    public override fun onBackPressed() {
        // The system back press and the close button share one path.
        performBackAction()
    }

    /**
     * Perform back
     */
    private fun performBackAction() {
        // With the form open and no saved tasks, the screen closes at once. With saved tasks, back
        // returns to the review without saving the form. From the chooser or the review, a
        // confirmation dialog appears and the positive answer closes the screen, discarding the
        // list.
        if (layoutEnterTaskDetails.visibility == View.VISIBLE) {
            if (createdTaskList.isEmpty()) {
                exit()
            } else {
                hideEnterDetailsUI(false)
            }
        } else {
            // Every lowercase occurrence of the task word in the message is replaced by the
            // lowercase custom task name. If the word were "task" and the custom name "job",
            // "delete this task" would read "delete this job".
            val message = Restring
                .getString(this, R.string.are_you_sure_you_want_to_delete)
                .replace(
                    Restring.getString(this, R.string.task_en).lowercase(Locale.getDefault()),
                    AppManager.getInstance().callTaskas(this).lowercase(Locale.getDefault())
                )
            OptionsDialog.Builder(this)
                .message(message)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        exit()
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {

                    }
                })
                .build()
                .show()
        }
    }

    /**
     * Closes activity.
     */
    private fun exit() {
        // Returns RESULT_OK with an empty bundle, so unlike a successful create it carries no
        // reload_tasks_list flag.
        val bundle = Bundle()
        val intent = Intent()
        intent.putExtras(bundle)
        setResult(RESULT_OK, intent)
        Transition.exit(this@CreateTaskActivity)
    }

    private fun setAdapter() {
        try {
            // Relies on render having looked up rvTasks. Any exception while creating or attaching
            // the adapter is printed and reported with a parse_problem snackbar on rlParent.
            createdTasksListAdapter = CreatedTasksListAdapter(this, createdTaskList)
            rvTasks!!.adapter = createdTasksListAdapter
        } catch (e: Exception) {
            e.printStackTrace()
            Utils.snackBar(
                this@CreateTaskActivity,
                Restring.getString(this@CreateTaskActivity, R.string.parse_problem),
                findViewById<View>(R.id.rlParent),
                0
            )
        }

    }

}
