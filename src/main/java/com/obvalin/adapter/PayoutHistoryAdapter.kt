/*
 * Lists payout transactions as a paged list. When more data is wanted, a progress row is appended
 * and a load-more listener is called. The caller is expected to call removeLoading once the page
 * arrives, then updateHistory with the new list, and then setMore to allow the next request. Each
 * item's itemType picks its row layout. For data rows, status picks the label, the color and
 * whether a failure reason is shown.
 */
package com.obvalin.adapter

import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.payoutModel.TransactionHistoryItem
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils

class PayoutHistoryAdapter(
    private var onLoadMoreListener: OnLoadMoreListener,
    activity: FragmentActivity?,
    private var transferList: ArrayList<TransactionHistoryItem>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
    /**
     * itemType 0 selects the transaction layout, and any other itemType gets the progress layout.
     * SUCCESS and ACCEPTED are compared with an item's status, while PROGRESS is compared with
     * itemType, so SUCCESS and PROGRESS share the value 1 but test different fields.
     */
    private val DATA = 0
    private val ACCEPTED = 2
    private val SUCCESS = 1
    private val PROGRESS = 1
    /**
     * Gate that lets showLoading fire once until setMore reopens it.
     */
    private var isMoreLoading = true
    /**
     * Set only when a non-null activity is passed. Binding a data row before it is set throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: FragmentActivity

    init {
        if (activity != null) {
            this.activity = activity
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == DATA) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_stripe, parent, false)
            PayoutViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_progress_stripe, parent, false)
            ProgressViewHolder(view)
        }
    }

    fun updateHistory(transferList: ArrayList<TransactionHistoryItem>) {
        // Keeps the given list itself, so the later progress row is added to, and removed from,
        // the caller's list.
        this.transferList = transferList
        notifyDataSetChanged()
    }

    // Appends a progress row and asks the listener for the next page
    fun showLoading() {
        // The flag is cleared at once, so repeated scroll calls before setMore add no second
        // progress row.
        if (isMoreLoading) {
            isMoreLoading = false
            // A Handler with no arguments posts to the current thread's looper. This delays the
            // insert and the listener call until the current callback returns, because
            // RecyclerView rejects adapter notifications made during a scroll or layout pass.
            Handler().post({
                transferList.add(TransactionHistoryItem())
                // Marking the blank item with PROGRESS makes getItemViewType choose the progress
                // row for it.
                transferList.get(transferList.size - 1).itemType = PROGRESS
                notifyItemInserted(transferList.size - 1)
                onLoadMoreListener.onLoadMore()
            })
        }
    }

    fun removeLoading() {
        if (transferList.size > 0) {
            // Removes the last row only when it is a progress row. An empty list, or a last row
            // that holds data, is left unchanged.
            if (transferList.get(transferList.size - 1).itemType == PROGRESS) {
                transferList.removeAt(transferList.size - 1)
                // After removal the size equals the old last index. For example, with 6 rows and
                // the progress row at 5, the list shrinks to 5 and index 5 is reported removed.
                notifyItemRemoved(transferList.size)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PayoutViewHolder) {
            // Reset on every bind because holders are recycled. Only the failure branch with a
            // message shows the reason again.
            holder.tvReason.visibility = View.GONE
            val historyItem = transferList.get(position)
            holder.tvJobId.text = "#" + historyItem.jobId
            holder.tvAmount.text = (Restring.getString(activity, R.string.amount)
                    + " : " + Utils.convertToTwoDecimal(historyItem.amount.toString()))
            // creationDatetime is first shifted into the configured timezone, then formatted with
            // the app's date-time pattern and locale.
            holder.tvTimeAndType.setText(
                DateUtils.getInstance().getFormattedDate(
                    DateUtils.getInstance().convertTimeIntoTimezone(
                        historyItem.creationDatetime, Dependencies.getTimeZoneInMinutes(), activity
                    ), Dependencies.getDateAndTimeFormat(activity), Dependencies.getLocale(activity)
                )
            )
            if (historyItem.status == SUCCESS) {
                holder.tvJobStatus.text = Restring.getString(activity, R.string.successful_text)
                holder.tvJobStatus.setBackgroundResource(R.color.snackbar_bg_color_success)
            } else if (historyItem.status == ACCEPTED) {
                holder.tvJobStatus.text = Restring.getString(activity, R.string.payout_pending)
                holder.tvJobStatus.setBackgroundResource(R.color.app_button_normal_color)
            } else {
                if (!Utils.isEmpty(historyItem.statusMessage)) {
                    holder.tvReason.visibility = View.VISIBLE
                    holder.tvReason.setText(
                        activity.getString(R.string.reason) + ": " + historyItem.statusMessage
                    )
                }
                holder.tvJobStatus.text = Restring.getString(activity, R.string.failed_text)
                holder.tvJobStatus.setBackgroundResource(R.color.snackbar_bg_color_error)
            }
        }
    }

    /**
     * Returns the text with one foreground color span covering every character.
     */
    fun getColoredString(text: String, colorId: Int): Spannable {
        val spannable: Spannable = SpannableString(text)
        spannable.setSpan(
            ForegroundColorSpan(colorId), 0, spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannable
    }

    override fun getItemCount(): Int {
        return transferList.size
    }

    /**
     * Each item's own itemType decides which holder onCreateViewHolder builds for it.
     */
    override fun getItemViewType(position: Int): Int {
        return transferList.get(position).itemType
    }

    /**
     * Reopens the gate so the next showLoading call appends a progress row and requests another
     * page.
     */
    fun setMore() {
        isMoreLoading = true
    }

    class ProgressViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    class PayoutViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val tvJobId: TextView
        val tvTimeAndType: TextView
        val tvAmount: TextView
        val tvJobStatus: TextView
        val tvReason: TextView

        init {
            tvJobId = itemView.findViewById(R.id.tvJobId)
            tvTimeAndType = itemView.findViewById(app.pedalme.agent.R.id.tvTimeAndType)
            tvAmount = itemView.findViewById(R.id.tvAmount)
            tvJobStatus = itemView.findViewById(R.id.tvJobStatus)
            tvReason = itemView.findViewById(R.id.tvReason)
        }
    }

    interface OnLoadMoreListener {
        fun onLoadMore()
    }
}
