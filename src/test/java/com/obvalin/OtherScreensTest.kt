/*
 * Covers two screens reached outside the home buttons: the invoice web view shown after a ride,
 * and the payout history list. The invoice test starts the screen with an Extras intent and
 * follows its Back button to home. The payout test mounts the adapter in a bare RecyclerView
 * inside a plain activity and checks each row's bound texts. It then drives the loading footer
 * through showLoading and removeLoading, with idle letting layout and posted work run between
 * steps.
 */
package com.obvalin

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.activities.RideCompletedWebView
import com.obvalin.adapter.PayoutHistoryAdapter
import com.obvalin.host.AppTest
import com.obvalin.model.Extras
import com.obvalin.model.FleetInfo
import com.obvalin.model.payoutModel.TransactionHistoryItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

class OtherScreensTest : AppTest() {
    /**
     * Advances the main looper by half a second so that layout, binding and posted callbacks run
     * before views are read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    @Test
    fun rideCompletedShowsTheInvoiceAndBackReturnsHomeWithTheFleetInfo() {
        signIn()
        val html = "<html><body><h1>Invoice #77</h1><p>Total 12.50</p></body></html>"
        // The HTML travels as an Extras parcel keyed by that class's name.
        val intent = Intent(app, RideCompletedWebView::class.java).putExtra(Extras::class.java.name, Extras(html))
        val screen = Robolectric.buildActivity(RideCompletedWebView::class.java, intent).setup().get()
        // The shadow records the last loadDataWithBaseURL call, so the page is checked without
        // being rendered.
        assertEquals(html, shadowOf(screen.findViewById<WebView>(R.id.webViewInvoice)).lastLoadDataWithBaseURL.data)
        assertTrue(screenText(screen).contains("Ride completed"))
        screen.findViewById<View>(R.id.llBack).performClick()
        val home = nextStarted()!!
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        // Back hands the signed-in agent's FleetInfo to home under its class name.
        assertEquals("Ann Rider", home.getParcelableExtra<FleetInfo>(FleetInfo::class.java.name)!!.name)
        assertTrue(screen.isFinishing)
    }

    /**
     * Every item shares one creation time, so the date assertion below can compute its expected
     * text from that single value.
     */
    private fun payout(jobId: Long, amount: Double, status: Int, reason: String? = null) = TransactionHistoryItem().apply {
        this.jobId = jobId
        this.amount = amount
        this.status = status
        statusMessage = reason
        creationDatetime = "2024-03-01 12:00:00"
    }

    /** The adapter in a RecyclerView of an activity, as a payout screen would hold it. */
    @Test
    fun payoutRowsShowJobAmountDateStatusReasonAndTheLoadMoreRowComesAndGoes() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var loadMoreCalls = 0
        val listener = object : PayoutHistoryAdapter.OnLoadMoreListener {
            override fun onLoadMore() { loadMoreCalls++ }
        }
        val adapter = PayoutHistoryAdapter(listener, activity,
                arrayListOf(payout(101, 12.5, 1), payout(102, 3.0, 2), payout(103, 7.25, 3, "Card declined")))
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        activity.setContentView(list)
        idle()
        fun row(index: Int, id: Int) = list.findViewHolderForAdapterPosition(index)!!.itemView.findViewById<TextView>(id)
        fun text(index: Int, id: Int) = row(index, id).text.toString()
        // Status 1 reads Successful, 2 Pending and 3 Failed; the amount gets two decimals, so 12.5
        // becomes 12.50.
        assertEquals(listOf("#101", "Amount : 12.50", "Successful"), listOf(text(0, R.id.tvJobId), text(0, R.id.tvAmount), text(0, R.id.tvJobStatus)))
        assertEquals("Pending", text(1, R.id.tvJobStatus))
        assertEquals(listOf("Failed", "Reason: Card declined"), listOf(text(2, R.id.tvJobStatus), text(2, R.id.tvReason)))
        // Only the third item has a reason, so only its reason row is visible.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), (0..2).map { row(it, R.id.tvReason).visibility })
        // The expected date is built the way the row should build it: the stored time is read as
        // UTC, moved to the device zone and formatted with the 12- or 24-hour pattern, so the
        // check holds in any zone or clock setting.
        val format = if (android.text.format.DateFormat.is24HourFormat(activity)) "dd MMM yyyy, HH:mm" else "dd MMM yyyy, hh:mm a"
        val local = LocalDateTime.of(2024, 3, 1, 12, 0).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault())
        assertEquals(DateTimeFormatter.ofPattern(format, Locale.getDefault()).format(local), text(0, R.id.tvTimeAndType))

        adapter.showLoading()
        adapter.showLoading()
        idle()
        // A second showLoading neither adds another footer nor calls the listener again: 3 items
        // become 4, and onLoadMore runs once.
        assertEquals(listOf(4, 1), listOf(adapter.itemCount, loadMoreCalls))
        // The footer is at position 3 and is only bound once scrolled into range, so its holder
        // can then be found among the children.
        list.scrollToPosition(3)
        idle()
        fun progressShown() = (0 until list.childCount).any { list.getChildViewHolder(list.getChildAt(it)) is PayoutHistoryAdapter.ProgressViewHolder }
        assertTrue(progressShown())
        // removeLoading drops the footer, bringing the count back to the three payouts.
        adapter.removeLoading()
        idle()
        assertEquals(3, adapter.itemCount)
        assertFalse(progressShown())
    }
}
