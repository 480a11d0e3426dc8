/*
 * Shows a list of languages as rows and, when a row is tapped, logs an analytics event and passes
 * the row's label and language code to the hosting SettingsActivity. Rows are bound from
 * mFilteredList, which is the same list object as mArrayList, so the index used on bind and on
 * click reads the same data. The context given to the constructor must be a SettingsActivity,
 * since the click handler casts it to that type.
 */
package com.obvalin.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.SettingsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.model.multilingual.Language
import com.obvalin.utility.Utils

class LanguageAdapter(private val context: Context, private val mArrayList: ArrayList<Language>) :
    RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {
    /**
     * Assigned the constructor's list itself rather than a copy, so a change made through either
     * property is seen by both.
     */
    private val mFilteredList: ArrayList<Language>

    init {
        mFilteredList = mArrayList
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.language_row, viewGroup, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The row label is whatever Utils.assign returns for the local name and the name.
        viewHolder.tvLanguage.text = Utils.assign(
            mFilteredList[position].localName,
            mFilteredList[position].name
        )
        viewHolder.llLanguageRow.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Reads the holder's position at click time rather than the bound position, so a
                // row that has moved since binding still maps to its current item.
                val language: Language = mArrayList.get(viewHolder.adapterPosition)
                val bundle: Bundle = Bundle()
                bundle.putString(
                    "language_selected",
                    "" + viewHolder.tvLanguage.text
                )
                // The event is logged before the activity callback runs, and the cast that follows
                // throws ClassCastException if the context is any other type.
                AppManager.getInstance().logFirebaseEvent(
                    "setting_select_language_selected",
                    bundle
                )
                (context as SettingsActivity).onLanguageSelected(
                    viewHolder.tvLanguage.text.toString(),
                    language.getCode()
                )
            }
        })
    }

    override fun getItemCount(): Int {
        return mFilteredList.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvLanguage: TextView
        val llLanguageRow: LinearLayout

        init {
            tvLanguage = view.findViewById(R.id.tvLanguage)
            llLanguageRow = view.findViewById(R.id.layout_language_row)
        }
    }

    /**
     * Callback shape that receives the shown language label and its code.
     */
    interface LanguageSelected {
        fun onLanguageSelected(
            languageName: String?,
            languageCode: String?
        )
    }
}
