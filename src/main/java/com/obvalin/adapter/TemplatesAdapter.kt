package com.obvalin.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R

/**
 * Shows the caller's list as it stands, so refilling it and notifying shows the new rows. A tap
 * returns the template's name as the activity's result under "selected_template" and finishes it.
 */
class TemplatesAdapter(private val activity: Activity, private val templates: ArrayList<String>) :
    RecyclerView.Adapter<TemplatesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.ui_template_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvTemplateName.text = templates[position]
        viewHolder.itemView.setOnClickListener {
            activity.setResult(Activity.RESULT_OK, Intent().putExtra("selected_template", templates[viewHolder.adapterPosition]))
            activity.finish()
        }
    }

    override fun getItemCount(): Int {
        return templates.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTemplateName: TextView = itemView.findViewById(R.id.tvTemplateName)
    }
}
