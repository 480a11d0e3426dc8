/*
 * Robolectric tests that drive the create-task screen through its own views. Each test opens it
 * from the home button, fills and saves the entry form, checks the review list, then creates the
 * order and reads back what the server stored. Every helper works on screen, so openCreateTask
 * must run before any of them. Clicks go through tap, which advances the main looper clock around
 * each one so the screen's tap throttling and animations settle between steps. Pickers are either
 * opened as real activities or answered with receiveResult.
 */
package com.obvalin

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.obvalin.activities.CreateTaskActivity
import com.obvalin.activities.SearchTemplateActivity
import com.obvalin.activities.addNewTask.GetAddress
import com.obvalin.host.AppTest
import com.obvalin.utility.Utils
import fleetserver.FleetServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar
import java.util.Locale

class CreateTaskTest : AppTest() {
    /**
     * Set by openCreateTask; reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var screen: CreateTaskActivity

    /** A fresh process: the last tap time of an earlier test is dropped. */
    @Before
    fun freshProcess() {
        // Field.setLong accepts a null receiver only for a static field, and isAccessible lets the
        // write go through even if the field is not public.
        Utils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, -500)
    }

    /** Signs in (unless [home] is given) and opens Create task from the home screen's button, as the agent does. */
    private fun openCreateTask(home: Activity = signIn()): Activity {
        home.findViewById<View>(R.id.btnCreateTask).performClick()
        screen = open(nextStarted()!!)
        // The template row turning enabled is taken as the sign that the screen is ready;
        // asserting waitFor's result makes a timeout fail here rather than in a later view lookup.
        assertTrue(waitFor { screen.findViewById<View>(R.id.relTemplateParent).isEnabled })
        idle(1000)
        return home
    }

    /** Runs the main looper for that much of its clock (animations, delayed posts). */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Taps a view once the previous tap's 500 ms have passed, then lets its animations run (a snackbar still shows). */
    private fun tap(view: View) {
        // With 1000 ms idled after each click and 600 ms before the next, consecutive clicks are
        // 1600 ms apart on the looper clock, well past the 500 ms gap.
        idle(600)
        view.performClick()
        idle(1000)
    }

    private fun tap(id: Int) = tap(screen.findViewById<View>(id))
    private fun field(id: Int): EditText = screen.findViewById(id)
    private fun shown(id: Int) = screen.findViewById<View>(id).isShown
    private fun rows(): RecyclerView = screen.findViewById(R.id.rvTasks)
    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, and the !! turns
     * that into an immediate failure; the idling in tap is what gives the list time to bind its
     * rows.
     */
    private fun row(index: Int): View = rows().findViewHolderForAdapterPosition(index)!!.itemView
    private fun rowText(index: Int) = row(index).findViewById<TextView>(R.id.tvAddress).text.toString()

    /** Fills the open form and saves it. */
    private fun savePoint(address: String, name: String = "", phone: String = "", email: String = "") {
        // All four fields are set on every call, so the empty defaults also clear whatever an
        // earlier save left in name, phone or email.
        field(R.id.metAddress).setText(address)
        field(R.id.metUserName).setText(name)
        field(R.id.metPhone).setText(phone)
        field(R.id.metEmail).setText(email)
        tap(R.id.btnSaveDetails)
    }

    /** The tasks the server keeps for the account (read from the fleet-server replacement's state). */
    private fun serverTasks(email: String): List<JsonObject> {
        val fleet = FleetServer::class.java.getDeclaredField("fleet").apply { isAccessible = true }.get(server)
        val accounts = fleet.javaClass.getDeclaredField("accounts").apply { isAccessible = true }.get(fleet) as JsonArray
        // first throws NoSuchElementException when no account has that email, so a wrong address
        // fails loudly instead of returning no tasks.
        val account = accounts.map { it.asJsonObject }.first { it["fleetInfo"].asJsonObject["email"].asString == email }
        return account["tasks"]?.asJsonArray?.map { it.asJsonObject } ?: emptyList()
    }

    @Test
    fun pickupThenDeliveryIsValidatedReviewedAndCreatedOnTheServer() {
        openCreateTask()
        tap(R.id.btnPickup)
        assertTrue(shown(R.id.layoutEnterDetails))
        // A blank address keeps the form open and marks the address field; each following save
        // fixes the last error and checks the next field's message.
        savePoint("")
        assertEquals("Required", field(R.id.metAddress).error)
        savePoint("1 High St", "Ann", phone = "12")
        assertEquals("Invalid phone number", field(R.id.metPhone).error)
        savePoint("1 High St", "Ann", phone = "+44 7700 900123", email = "ann@")
        assertEquals("Invalid email", field(R.id.metEmail).error)
        savePoint("1 High St", "Ann", phone = "+44 7700 900123", email = "ann@example.com")
        assertTrue(shown(R.id.layoutReviewDetails))
        assertEquals("Ann, 1 High St", rowText(0))
        tap(R.id.llAddDeliveryPoint)
        // A delivery with only an address is accepted, so name, phone and email are optional here.
        savePoint("9 Low Rd")
        assertEquals(2, rows().adapter!!.itemCount)
        assertEquals("9 Low Rd", rowText(1))
        tap(R.id.btnCreateOrder)
        // The screen finishes asynchronously, hence waitFor; its result carries RESULT_OK and
        // reload_tasks_list true, an extra the back-out case in another test checks to be absent.
        assertTrue(waitFor { screen.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("reload_tasks_list", false))
        val tasks = serverTasks("ann@example.com")
        assertEquals(listOf("pickups" to "1 High St", "deliveries" to "9 Low Rd"), tasks.map { it["kind"].asString to it["address"].asString })
        assertEquals("0", tasks[0]["layout_type"].asString)
    }

    /** Sets the start (or end) through the date picker and then the time picker the screen opens. */
    private fun pick(fieldId: Int, day: Calendar, hour: Int, minute: Int) {
        tap(fieldId)
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Calendar.MONTH is zero-based, as is the month DatePickerDialog.updateDate takes, so it
        // passes through unchanged.
        date.updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
        // Confirming the date is what brings up the time picker, so after idling the latest dialog
        // must be a TimePickerDialog and the cast fails otherwise.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(100)
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(hour, minute)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(100)
    }

    /**
     * add rolls over month and year ends; set then keeps that date with the given hour and minute
     * and zero seconds, leaving milliseconds as they were, which serverTime does not print.
     */
    private fun tomorrow(hour: Int, minute: Int): Calendar = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, 1)
        set(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH), hour, minute, 0)
    }

    /**
     * Locale.US keeps ASCII digits; %tF prints the date as yyyy-MM-dd and %<tT reuses the same
     * argument for HH:mm:ss, so a 10:30 calendar prints as its date, a space and 10:30:00.
     */
    private fun serverTime(calendar: Calendar) = String.format(Locale.US, "%tF %<tT", calendar)

    @Test
    fun datePickerThenTimePickerSetTheStart() {
        openCreateTask()
        tap(R.id.btnPickup)
        pick(R.id.metDate, tomorrow(0, 0), 16, 45)
        val shown = String.format(Locale.getDefault(), "%1\$td %1\$tb %1\$tY", tomorrow(0, 0))
        assertTrue(field(R.id.metDate).text.toString(), field(R.id.metDate).text.startsWith(shown))
        assertTrue(field(R.id.metDate).text.contains(Regex("(16:45|04:45 PM)")))
    }

    @Test
    fun appointmentEndNotAfterStartIsRefusedThenSent() {
        // For this account the screen opens straight on the entry form with an end-time row,
        // without the pickup or delivery choice.
        openCreateTask(signIn("ben@example.com", "fix5678"))
        assertTrue(shown(R.id.layoutEnterDetails))
        assertTrue(shown(R.id.llEndTime))
        pick(R.id.metDate, tomorrow(0, 0), 10, 0)
        // End equal to start, both 10:00, counts as not after the start and is refused.
        pick(R.id.metEndTime, tomorrow(0, 0), 10, 0)
        savePoint("4 Mill Lane", "Ben")
        assertTrue(screenText(screen).contains("End time must be after the start time"))
        assertFalse(shown(R.id.layoutReviewDetails))
        pick(R.id.metEndTime, tomorrow(0, 0), 11, 30)
        // The address and name from the refused save are still in the form, so only the end time
        // is re-picked before saving.
        tap(R.id.btnSaveDetails)
        assertEquals("Ben, 4 Mill Lane", rowText(0))
        tap(R.id.btnCreateOrder)
        assertTrue(waitFor { screen.isFinishing })
        val task = serverTasks("ben@example.com").single()
        assertEquals("appointments", task["kind"].asString)
        assertEquals(serverTime(tomorrow(10, 0)), task["start_time"].asString)
        assertEquals(serverTime(tomorrow(11, 30)), task["end_time"].asString)
    }

    @Test
    fun reviewedTaskIsEditedOrDeletedAndBackAsksBeforeLeaving() {
        val home = openCreateTask()
        tap(R.id.btnPickup)
        val start = tomorrow(9, 30).apply { add(Calendar.DAY_OF_MONTH, 1) }
        pick(R.id.metDate, start, 9, 30)
        // Tapping the address starts the address picker; its answer is fed back with receiveResult
        // as if it had returned this address and position.
        tap(R.id.metAddress)
        val picked = Intent().putExtra("selected_address", "5 Park Rd").putExtra("selected_latlng", LatLng(51.52, -0.11))
        shadowOf(screen).receiveResult(nextStarted()!!, Activity.RESULT_OK, picked)
        field(R.id.metUserName).setText("Ann")
        tap(R.id.btnSaveDetails)
        tap(R.id.llAddDeliveryPoint)
        savePoint("9 Low Rd")
        // Tapping a review row reopens the form with that task's values and shows the delete
        // action.
        tap(row(0).findViewById<View>(R.id.rlTask))
        assertEquals("5 Park Rd", field(R.id.metAddress).text.toString())
        assertTrue(shown(R.id.llDelete))
        field(R.id.metUserName).setText("Bea")
        // Saving an edited task replaces its row rather than adding one; after the later delete
        // only one row is left.
        tap(R.id.btnSaveDetails)
        assertEquals("Bea, 5 Park Rd", rowText(0))
        tap(row(1).findViewById<View>(R.id.rlTask))
        tap(R.id.llDelete)
        assertEquals(1, rows().adapter!!.itemCount)
        tap(R.id.btnCreateOrder)
        assertTrue(waitFor { screen.isFinishing })
        val task = serverTasks("ann@example.com").single()
        // The server keeps the edited name, the start picked above and the picked position, all
        // compared as text, e.g. "51.52".
        assertEquals(listOf("Bea", serverTime(start), "51.52", "-0.11"), listOf("name", "time", "latitude", "longitude").map { task[it].asString })
        // back from the pickup or delivery choice asks first, and leaving so asks for no reload
        openCreateTask(home)
        screen.onBackPressed()
        idle(100)
        assertTrue(dialogText().contains("Are you sure you want to delete this task?"))
        assertFalse(screen.isFinishing)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(100)
        assertTrue(screen.isFinishing)
        assertFalse(shadowOf(screen).resultIntent.hasExtra("reload_tasks_list"))
    }

    @Test
    fun templatesFromTheServerAreFilteredAndThePickReturned() {
        openCreateTask()
        tap(R.id.btnPickup)
        tap(R.id.et_template)
        val search = nextStarted()!!
        assertEquals(listOf("Delivery", "Document delivery", "Food pickup"), search.getStringArrayExtra("templates_array")!!.toList())
        val picker = open<SearchTemplateActivity>(search)
        // Filtering ignores case and matches anywhere in the name: "del" keeps Delivery and
        // Document delivery and drops Food pickup, leaving 2.
        picker.findViewById<SearchView>(R.id.searchView).setQuery("del", false)
        idle(100)
        val list = picker.findViewById<RecyclerView>(R.id.rvTemplate)
        assertEquals(2, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("Delivery", shadowOf(picker).resultIntent.getStringExtra("selected_template"))
        shadowOf(screen).receiveResult(search, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("Delivery", field(R.id.et_template).text.toString())
    }

    @Test
    fun addressPickerReturnsTheGeocodedAddressAndPosition() {
        openCreateTask()
        tap(R.id.btnPickup)
        tap(R.id.metAddress)
        val intent = nextStarted()!!
        assertEquals("pickup", intent.getStringExtra("address_type"))
        val picker = open<GetAddress>(intent)
        val found = Address(Locale.UK).apply { setAddressLine(0, "5 Park Rd, London"); latitude = 51.52; longitude = -0.11 }
        // The shadow geocoder is primed with one address so the search has something to return.
        shadowOf(picker.geocoder).setFromLocation(listOf(found))
        picker.findViewById<EditText>(R.id.etAddress).setText("5 Park Rd")
        tap(picker.findViewById<View>(R.id.btnSearch))
        assertTrue(waitFor { picker.isFinishing })
        val result = shadowOf(picker).resultIntent
        assertEquals(LatLng(51.52, -0.11), result.getParcelableExtra<LatLng>("selected_latlng"))
        shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, result)
        assertEquals("5 Park Rd, London", field(R.id.metAddress).text.toString())
    }

    @Test
    fun addressPickerWithoutTheFleetsMapKeyShowsASnackbar() {
        openCreateTask(signIn("ben@example.com", "fix5678"))
        tap(R.id.metAddress)
        assertNull(nextStarted())
        assertTrue(screenText(screen).contains("Google Maps key is not set"))
    }

    /** Linking rule: the first task is FIRST, a delivery after two pickups is LAST, the rest are middle tasks. */
    @Test
    fun reviewDotsLinkTwoPickupsToTheirDelivery() {
        openCreateTask()
        tap(R.id.btnPickup)
        savePoint("1 High St")
        tap(R.id.llAddPickupPoint)
        savePoint("2 High St")
        tap(R.id.llAddDeliveryPoint)
        savePoint("9 Low Rd")
        // For each row: whether the line above its dot and the line below it are visible.
        fun lines(index: Int) = listOf(R.id.vSeparatorAboveDot, R.id.vSeparator).map { row(index).findViewById<View>(it).visibility == View.VISIBLE }
        assertEquals(listOf(false, true), lines(0))
        assertEquals(listOf(true, true), lines(1))
        assertEquals(listOf(true, false), lines(2))
        assertFalse(shown(R.id.llAddDeliveryPoint))
        assertFalse(shown(R.id.llAddPickupPoint))
    }
}
