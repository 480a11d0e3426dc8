/*
 * Checks the weekly availability screen: a 7 by 24 grid of hour cells from the server, the date
 * row and hour column beside it, the day editor it opens, and how the screen handles a
 * changed-status answer, recreation and a failed fetch. schedule reaches the screen from home's
 * button and returns its controller so a test can recreate it. item scrolls a list so the wanted
 * holder is bound before it is read. dots reads the four quarter-hour colours of one cell, which
 * is how the tests tell marked hours from empty ones.
 */
package com.obvalin

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.text.format.DateFormat
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.activities.EditScheduleActivity
import com.obvalin.activities.ScheduleActivity
import com.obvalin.host.AppTest
import com.obvalin.model.availability.Day
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.util.Date

class ScheduleTest : AppTest() {
    /**
     * Expected colours of a cell's four dots when empty and when marked.
     */
    private val grey = List(4) { 0xFFBDBDBD.toInt() }
    private val green = List(4) { 0xFF4CAF50.toInt() }

    /** Signs in, taps Schedule on the home screen and shows the screen it starts. */
    private fun schedule(email: String = "ann@example.com", password: String = "ride1234", beforeOpen: () -> Unit = {}): ActivityController<ScheduleActivity> {
        signIn(email, password).findViewById<View>(R.id.btnSchedule).performClick()
        beforeOpen()
        // Built from the intent home fired, after beforeOpen has run, so a test can stop the
        // server before the screen's first fetch.
        return Robolectric.buildActivity(ScheduleActivity::class.java, nextStarted()).setup()
    }

    private fun ScheduleActivity.list(id: Int): RecyclerView = findViewById(id)
    private fun RecyclerView.item(position: Int): View {
        // A RecyclerView binds only near its visible range, so it scrolls and settles before
        // taking the holder; the non-null assertion fails if the position is still unbound.
        scrollToPosition(position)
        settle(100)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun tapDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        settle(100)
    }
    /**
     * Seven days of 24 hours gives 168 cells.
     */
    private fun ScheduleActivity.gridBuilt() = waitFor { list(R.id.availability_recycler_view).adapter!!.itemCount == 7 * 24 }

    /** The colours of the four quarter-hour dots of a grid cell. */
    private fun ScheduleActivity.dots(cell: Int) = listOf(R.id.vStatus, R.id.vStatus2, R.id.vStatus3, R.id.vStatus4).map {
        (list(R.id.availability_recycler_view).item(cell).findViewById<View>(it).background as? GradientDrawable)?.color?.defaultColor
    }

    @Test
    fun weekGridFromServerOpensDayEditorAndShowsTheSavedDay() {
        val schedule = schedule().get()
        assertTrue(schedule.gridBuilt())
        settle()
        assertEquals(7, schedule.list(R.id.date_recycler_view).adapter!!.itemCount)
        // The dates row is as wide as the grid, so both scroll together over every day.
        assertEquals(schedule.list(R.id.availability_recycler_view).width, schedule.list(R.id.date_recycler_view).width)
        assertEquals(24, schedule.list(R.id.hour_recycler_view).adapter!!.itemCount)
        val text = screenText(schedule)
        // Today's date cell, as day number over weekday, and an hour label must appear.
        assertTrue(text, text.contains(DateFormat.format("dd\nEEE", Date())) && text.contains("1:00 AM"))
        assertEquals(grey, schedule.dots(9))

        schedule.list(R.id.date_recycler_view).item(3).performClick()
        // The fourth date cell carries a Day set at midnight three days from today.
        val dateDay = nextStarted()!!.getSerializableExtra(Day::class.java.name) as Day
        assertEquals("${LocalDate.now().plusDays(3)} 00:00:00", dateDay.dateTime)

        // Cell 9 of a 7-day grid: hour 1 (01:00-02:00) of day 2.
        schedule.list(R.id.availability_recycler_view).item(9).performClick()
        val editing: Intent = nextStarted()!!
        val editor = open<EditScheduleActivity>(editing)
        val slots = editor.findViewById<RecyclerView>(R.id.rvSlots)
        // At four quarter-hour slots per hour, slots 4 to 7 cover 01:00 to 02:00, the hour of cell
        // 9.
        for (slot in 4..7) slots.item(slot).performClick()
        editor.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(waitFor { editor.isFinishing })
        // The editor's result is replayed into the schedule so that it redraws the grid.
        shadowOf(schedule).receiveResult(editing, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        assertTrue(waitFor { schedule.dots(9) == green })
        // Neighbouring cells 2 and 8 stay grey, so only the edited hour changed.
        assertEquals(listOf(grey, grey), listOf(schedule.dots(2), schedule.dots(8)))
    }

    @Test
    fun statusChangedAnswerShowsItsMessageAndCloses() {
        val schedule = schedule("ben@example.com", "fix5678").get()
        // This agent's week answer reports a status change, which is shown as a dialog.
        assertTrue(waitFor { dialogText().contains("Your availability settings have changed") })
        tapDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(schedule.isFinishing)
        // Leaving through this dialog reports is_view_scheduled as false.
        assertFalse(shadowOf(schedule).resultIntent.getBooleanExtra("is_view_scheduled", true))
    }

    /** Grid building: a recreated screen rebuilds the same grid from its saved week, without the server. */
    @Test
    fun recreatedScreenRebuildsTheGridFromItsSavedWeek() {
        val controller = schedule()
        assertTrue(controller.get().gridBuilt())
        // The server is stopped so that the rebuilt grid can only come from the saved state.
        server.stop()
        controller.recreate()
        assertTrue(controller.get().gridBuilt())
        settle()
        // Cell 167 is the last of the 168, so the whole grid was rebuilt.
        assertEquals(grey, controller.get().dots(167))
        // No error dialog was shown.
        assertEquals("", dialogText())
    }

    /** A week that can't be fetched offers Retry or Cancel; Cancel leaves as Back does. */
    @Test
    fun failedFetchOffersRetryAndCancelLeaves() {
        // The server stops after home's click but before the screen starts, so the first fetch
        // fails.
        val schedule = schedule { server.stop() }.get()
        assertTrue(waitFor { dialogText().contains("Retry") })
        tapDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(schedule.isFinishing)
        // Cancel reports is_view_scheduled as true, as Back would.
        assertTrue(shadowOf(schedule).resultIntent.getBooleanExtra("is_view_scheduled", false))
    }
}
