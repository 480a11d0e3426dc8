/*
 * Shows a ride's invoice, taken as HTML from the Extras parcelable in the launch intent, inside a
 * WebView with JavaScript enabled. Both the toolbar back view and the system back button go
 * through performBackAction, which moves to HomeActivity with the stored fleet info in a bundle.
 */
package com.obvalin.activities

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import app.pedalme.agent.R

import com.obvalin.HomeActivity
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.Extras
import com.obvalin.model.FleetInfo
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class RideCompletedWebView : BaseActivity(), View.OnClickListener {

    private val iBack = R.id.llBack

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.obvalin.R.layout.activity_ride_completed_web_view)

        val webViewInvoice = findViewById<WebView>(com.obvalin.R.id.webViewInvoice)
        webViewInvoice.getSettings().setJavaScriptEnabled(true);
        // The launching intent must carry extras holding an Extras parcel under its class name, or
        // these non-null assertions throw.
        val bundle = intent.extras!!

        // get extras from intent bundle
        val extras = bundle.getParcelable<Extras>(Extras::class.java.name)

        val tvTitle = findViewById<TextView>(com.obvalin.R.id.tvTitle)
        tvTitle.text = Restring.getString(this, com.obvalin.R.string.ride_completed)
        // With a null base URL the page is built from the invoice string alone, encoded as UTF-8.
        webViewInvoice.loadDataWithBaseURL(null, extras!!.invoice_html, "text/html", "utf-8", null)

        Utils.setOnClickListener(this, findViewById(iBack))
    }

    override fun onClick(v: View) {
        when (v.id) {
            iBack -> performBackAction()
        }
    }

    /**
     * to perform the back action of toolbar
     */
    private fun performBackAction() {
        // HomeActivity receives the fleet info under the FleetInfo class name, read fresh from
        // Dependencies.
        val bundle = Bundle()

        //put fleet info in bundle
        bundle.putParcelable(FleetInfo::class.java.name, Dependencies.getFleetInfo(this))

        Transition.transit(this, HomeActivity::class.java, true, bundle)
    }

    /**
     * Overriding without calling super sends system back to HomeActivity instead of the default
     * finish.
     */
    override fun onBackPressed() {
        performBackAction()
    }
}
