/*
 * Builds the splash screen, taking the logo and overlay backgrounds from the current festival
 * theme. A localized tagline is shown only in builds that are not white-label. The companion
 * object caches one instance, which getInstance returns and setInstance can replace or clear.
 */
package com.obvalin.fragment.launcher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obvalin.R
import com.obvalin.appdata.Config
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.structure.BaseFragmentX

class SplashFragment : BaseFragmentX() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val parentView = inflater.inflate(R.layout.fragment_splash, container, false)
        val splashLogo = parentView.findViewById<ImageView>(R.id.imgSplashLogo)
        val theme = Constants.FestivalTheme.getTheme()
        splashLogo.setBackgroundResource(theme.splash_logo)
        val imgOverlay = parentView.findViewById<ImageView>(R.id.imgOverlay)
        imgOverlay.setBackgroundResource(theme.overlay)
        try {
            val tvText = parentView.findViewById<TextView>(R.id.tvSplashText)
            tvText.text = Restring.getString(tvText.context, R.string.empowering_fieldforce)
            // This line only ever sets VISIBLE, so white-label builds keep the visibility the
            // layout declares. If Restring throws, the text keeps its layout value as well.
            if (!Config.isWhiteLabel) tvText.visibility = View.VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return parentView
    }

    companion object {
        private var splashFragment: SplashFragment? = null
        fun getInstance(): Fragment? {
            if (null == splashFragment) {
                splashFragment = SplashFragment()
            }
            return splashFragment
        }

        fun setInstance(instance: Fragment?) {
            // Passing a fragment of another type throws ClassCastException, and passing null makes
            // the next getInstance create a new instance.
            splashFragment = instance as SplashFragment?
        }
    }
}
