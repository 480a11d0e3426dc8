/*
 * Binds each FleetRight's label into a row and forwards a tap as that right's right_type through
 * OnItemListener. The list passed in is only read, never changed.
 */
package com.obvalin.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.model.FleetInfo

/**
 * Lists the rights the agent may exercise. A tap reports the right's type to the listener.
 */
class RightsAdapter(private val listener: OnItemListener, private val rights: List<FleetInfo.FleetRight>) :
    RecyclerView.Adapter<RightsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.ui_right_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvRightName.text = rights[position].label
        viewHolder.itemView.setOnClickListener {
            // The position is read when the tap happens, not when the row is bound, so the
            // reported right matches the row the holder shows at that moment.
            listener.onFleetRightSelected(rights[viewHolder.adapterPosition].right_type)
        }
    }

    override fun getItemCount(): Int {
        return rights.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRightName: TextView = itemView.findViewById(R.id.tvRightName)
    }

    /**
     * Whoever creates the adapter receives only the right's type, not its label or its position.
     */
    interface OnItemListener {
        fun onFleetRightSelected(rightType: Int)
    }
}
