/*
 * Lets the user filter a list of template strings, passed in the "templates_array" extra, by
 * typing in a SearchView. templateList keeps the full list and searchList holds the shown subset,
 * which is given to TemplatesAdapter. Each query change rebuilds searchList from templateList in
 * place and then notifies the adapter. The back view closes the screen and hides the keyboard.
 */
package com.obvalin.activities

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.pedalme.agent.R

import com.obvalin.adapter.TemplatesAdapter
import com.obvalin.appdata.Restring
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Utils

import java.util.ArrayList

class SearchTemplateActivity : BaseActivity(), SearchView.OnQueryTextListener, View.OnClickListener {

    private var templatesAdapter: TemplatesAdapter? = null

    /**
     * Currently shown templates, cleared and refilled on each query change.
     */
    private val searchList = ArrayList<String>()

    /**
     * Full, unfiltered templates; filled once in onCreate and never changed afterwards.
     */
    private val templateList = ArrayList<String>()

    private val iBack = R.id.llBack

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.obvalin.R.layout.activity_search_template)

        val bundle = intent.extras!!
        // If the extra is missing, both lists stay empty and the screen shows nothing.
        val list: Array<String>? = (bundle.get("templates_array") as Array<String>?)
        if (list != null) {
            for (item in list) {
                searchList.add(item)
                templateList.add(item)
            }
        }

        val searchView = findViewById<SearchView>(com.obvalin.R.id.searchView)
        searchView.queryHint = Restring.getString(this, com.obvalin.R.string.search_template)

        val searchPlate = searchView.findViewById<View>(com.obvalin.R.id.search_plate)

        // Clears the SearchView's inner plate background so only the layout's own styling shows.
        searchPlate!!.setBackgroundResource(com.obvalin.R.color.transparent)

        val rvTemplate = findViewById<RecyclerView>(com.obvalin.R.id.rvTemplate)

        val linearLayoutManager = LinearLayoutManager(this)
        rvTemplate!!.layoutManager = linearLayoutManager

        templatesAdapter = TemplatesAdapter(this, searchList)

        rvTemplate.adapter = templatesAdapter

        searchView.setOnQueryTextListener(this)

        Utils.setOnClickListener(this, findViewById(iBack))
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Returning false lets the SearchView handle a submit with its default behaviour.
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        searchList.clear()
        for (data in templateList) {
            // Case-insensitive substring match, e.g. query "EXP" keeps "Express delivery"; an
            // empty query keeps every template.
            if (data.toLowerCase().contains(newText.toLowerCase())) {
                searchList.add(data)
            }
        }
        templatesAdapter!!.notifyDataSetChanged()
        return false
    }

    /**
     * Only the back view is registered for clicks, so any click here leaves the screen.
     */
    override fun onClick(v: View) {
        this.finish()
        Utils.hideSoftKeyboard(this, v)
    }
}
