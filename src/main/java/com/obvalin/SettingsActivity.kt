/*
 * Hosts a settings screen where the user toggles map traffic, power saving and repeated
 * notifications, picks a vibration style, notification tone, language, navigation app and map
 * style, edits vehicle details and submits fleet rights requests. Each choice opens its own panel
 * that slides up together with a shared overlay view; panels slide down through
 * closeLayoutWithAnimation, and both the back action and a tap on the overlay close one visible
 * panel, in a fixed priority order. Simple preferences are read from and written to AppManager,
 * while vehicle details, language lists, translations and rights requests go to the server through
 * RestClient with asynchronous callbacks. fleetInfo comes from saved state or the launching intent
 * and goes back to the caller on exit, together with a flag telling whether the map style changed.
 * render depends on the views and preference fields that init fills.
 */
package com.obvalin

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.obvalin.adapter.LanguageAdapter
import com.obvalin.adapter.RightsAdapter
import com.obvalin.adapter.RingtoneAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Keys
import com.obvalin.appdata.Restring
import com.obvalin.model.FleetInfo
import com.obvalin.model.UniversalPojo
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.AutoStartPermissionHelper
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.util.ArrayList

/**
 * One click listener serves every settings row, and the three adapter interfaces let the language,
 * ringtone and rights lists report a pick back to this activity.
 */
class SettingsActivity : BaseActivity(), View.OnClickListener, LanguageAdapter.LanguageSelected,
    RingtoneAdapter.RingtoneSelected, RightsAdapter.OnItemListener {
    /**
     * Exposed as a plain field for Java callers; stays null until render finds it in a bundle, and
     * the vehicle and rights methods dereference it with !!, so they need it set.
     */
    @JvmField
    var fleetInfo: FleetInfo? = null
    /**
     * Code of the transport type currently highlighted in the vehicle panel; saveVehicleInfo
     * compares it with fleetInfo.transport_type to decide whether anything changed.
     */
    internal var selectedVehicleType: Int = 0
    /**
     * Vibration labels indexed by level, filled in initData from VibrationLevel values in declared
     * order; the long and system rows pass indices 0 and 1, so the enum order must match those
     * rows.
     */
    private lateinit var vibrationLevels: Array<String?>
    /**
     * Set to true when saveVehicleInfo sends a request and set back to false in
     * onVehicleInfoChange; while it is true, leaving the screen only shows a wait message.
     */
    private var isVehicleInfoSaving: Boolean = false
    private var etColor: MaterialEditText? = null
    private var etModel: MaterialEditText? = null
    private var etLicensePlate: MaterialEditText? = null
    /**
     * Internal switches, visible to other classes in the module; each one's track colour is kept
     * in step with its checked state by the listeners set up in init.
     */
    internal lateinit var chkToggleMapTraffic: SwitchCompat
    internal lateinit var chkTogglePowerSaver: SwitchCompat
    internal lateinit var chkNavHelper: SwitchCompat
    internal lateinit var chkRepeatNotifications: SwitchCompat
    private lateinit var tvNotificationVibrations: TextView
    private lateinit var tvVehicleName: TextView
    private lateinit var tvNotificationsTone: TextView
    internal lateinit var tvChangeLanguage: TextView
    private lateinit var tvNavigationApp: TextView
    private lateinit var tvMapStyleApp: TextView
    private var tvLightMap: TextView? = null
    private var tvDarkMap: TextView? = null
    private var tvGoogleMap: TextView? = null
    private var tvWaze: TextView? = null
    /**
     * Nullable, unlike the other panels, so performBackAction and closeOverlayLayout read its
     * visibility through !!.
     */
    internal var layoutRights: View? = null
    private lateinit var layoutMapStyleSetting: View
    private lateinit var layoutNavigationAppSetting: View
    internal lateinit var layoutLanguageSetting: View
    private lateinit var layoutRingtoneSetting: View
    internal lateinit var vOverlay: View
    internal lateinit var layoutVehicleSetting: View
    private var rlAutoStart: RelativeLayout? = null
    private lateinit var vVehicleIcon: View
    private lateinit var layoutVibrationSetting: View
    private var rlFoot: RelativeLayout? = null
    private var rlCycle: RelativeLayout? = null
    private var rlScooter: RelativeLayout? = null
    private var rlBike: RelativeLayout? = null
    private var rlCar: RelativeLayout? = null
    private var rlVan: RelativeLayout? = null
    private var rlJetSky: RelativeLayout? = null
    private var rlTrucke: RelativeLayout? = null
    private var imageLong: ImageView? = null
    private var imageSystem: ImageView? = null
    private var imageLightMap: ImageView? = null
    private var imageDarkMap: ImageView? = null
    private var imageGoogleMap: ImageView? = null
    private var imageWaze: ImageView? = null
    private var rlSendLogs: RelativeLayout? = null

    private var imgFoot: ImageView? = null
    private var imgCycle: ImageView? = null
    private var imgScooter: ImageView? = null
    private var imgBike: ImageView? = null
    private var imgCar: ImageView? = null
    private var imgTruck: ImageView? = null
    private var imgVan: ImageView? = null
    private var imgJetSky: ImageView? = null
    /**
     * Gets a fresh layout manager and adapter each time the language list arrives from the server.
     */
    internal var rvLanguageList: RecyclerView? = null
    private var rvRingtoneList: RecyclerView? = null
    private var rvRights: RecyclerView? = null
    private var btnSubmitVehicleType: Button? = null

    /**
     * Cached copies of stored preferences, loaded in initData; the three booleans are flipped in
     * onClick and saved again through changeSetting.
     */
    private var mapTraffic: Boolean = false
    private var powerSaving: Boolean = false
    private var repeatNotifications: Boolean = false
    /**
     * Stays null when no tone name is stored, and then the tone row shows the default text.
     */
    private var notificationTone: String? = null
    private var vibrationLevel: Int = 0
    private var selectedVehicleIcon: Int = 0
    private var selectedVehicleName: String? = null
    private var language: Constants.AppLanguage? = null
    private var navigationApp: Constants.NavigationApps? = null
    private var mapStyleApp: Constants.MapStyleApps? = null
    /**
     * Becomes 1 once a different map style is saved and is never reset here, so switching light to
     * dark and back to light still returns 1 to the caller.
     */
    private var isMapStyleChanged: Int = 0
    /**
     * Resolved from another package's R class; onClick compares against this same value, so the
     * two must stay in step.
     */
    private val iBack = app.pedalme.agent.R.id.llBack
    /**
     * View ids kept in fields so that onClick's when branches can match a clicked view against
     * them.
     */
    private val iToggleMapTraffic = R.id.rlToggleMapTraffic
    private val iChangeNavigationApp = R.id.llSelectApp
    private val iToggleNotificationSound = R.id.rlToggleNotificationSound
    private val iToggleNotificationVibrations = R.id.rlToggleNotificationVibrations
    private val iChangeLanguage = R.id.llChangeLanguage
    private val iTogglePowerSaver = R.id.rlTogglePowerSaver
    private val iRepeatNotifications = R.id.rlRepeatNotifications
    private val iNavHelper = R.id.rlNavHelper
    private val iChangeMapStyle = R.id.llMapStyle
    private lateinit var appManagerInstance: AppManager
    private val irlGoogleMap = R.id.rlGoogleMap
    private val irlWaze = R.id.rlWaze

    /**
     * Looks up every view, fills the summary labels from cached preferences, registers the shared
     * click listener, sets the initial switch states and panel markers, and finally applies
     * localized labels.
     */
    override fun init(layoutResourceId: Int) {
        super.init(R.layout.activity_settings)
        // Has to run before the label setup below, which reads navigationApp, mapStyleApp,
        // vibrationLevels and language and fails on a null navigationApp or mapStyleApp.
        initData()
        this.isMapStyleChanged = 0
        val rlLongVibration = findViewById<RelativeLayout>(R.id.rlLongVibration)
        val rlSystemVibration = findViewById<RelativeLayout>(R.id.rlSystemVibration)
        layoutMapStyleSetting = findViewById(R.id.layout_settings_map_style)
        layoutNavigationAppSetting = findViewById(R.id.layout_settings_navigation)
        val rlGoogleMap = findViewById<RelativeLayout>(irlGoogleMap)
        val rlWaze = findViewById<RelativeLayout>(irlWaze)
        imageLightMap = findViewById(R.id.imageLightMap)
        imageDarkMap = findViewById(R.id.imageDarkMap)
        imageGoogleMap = findViewById(R.id.imageGoogleMap)
        imageWaze = findViewById(R.id.imageWaze)
        tvLightMap = findViewById(R.id.tvLightMap)
        tvDarkMap = findViewById(R.id.tvDarkMap)
        tvGoogleMap = findViewById(R.id.tvGoogleMap)
        tvWaze = findViewById(R.id.tvWaze)
        val rlDarkMap = findViewById<RelativeLayout>(R.id.rlDarkMap)
        val rlLightMap = findViewById<RelativeLayout>(R.id.rlLightMap)
        imgFoot = findViewById(R.id.imgFoot)
        imgCycle = findViewById(R.id.imgCycle)
        imgScooter = findViewById(R.id.imgScooter)
        imgBike = findViewById(R.id.imgBike)
        imgCar = findViewById(R.id.imgCar)
        imgTruck = findViewById(R.id.imgTruck)
        imgVan = findViewById(R.id.imgVan)
        imgJetSky = findViewById(R.id.imgJetSky)

        etModel = findViewById(R.id.etModel)
        etLicensePlate = findViewById(R.id.etLicensePlate)
        etColor = findViewById(R.id.etColor)
        rlFoot = findViewById(R.id.rlFoot)
        rlCycle = findViewById(R.id.rlCycle)
        rlScooter = findViewById(R.id.rlScooter)
        rlBike = findViewById(R.id.rlBike)
        rlCar = findViewById(R.id.rlCar)
        rlVan = findViewById(R.id.rlVan)
        rlJetSky = findViewById(R.id.rlJetSky)
        rlTrucke = findViewById(R.id.rlTrucke)
        rvLanguageList = findViewById(R.id.rvLanguage)
        rvRingtoneList = findViewById(R.id.rvRingtone)
        rvRights = findViewById(R.id.settings_rv_rights)
        btnSubmitVehicleType = findViewById(R.id.btnSubmitVehicleType)

        imageLong = findViewById(R.id.imageLong)
        imageSystem = findViewById(R.id.imageSystem)
        layoutVibrationSetting = findViewById(R.id.layout_settings_vibration)
        layoutLanguageSetting = findViewById(R.id.layout_settings_language)
        layoutVehicleSetting = findViewById(R.id.layout_settings_vehicle)
        layoutRingtoneSetting = findViewById(R.id.layout_settings_ringtone)
        vOverlay = findViewById(R.id.vOverlay)

        val rlEditVehicle = findViewById<RelativeLayout>(R.id.rlEditVehicle)
        vVehicleIcon = findViewById(R.id.vVehicleIcon)
        tvVehicleName = findViewById(R.id.tvVehicleName)

        val rlToggleMapTraffic = findViewById<RelativeLayout>(iToggleMapTraffic)
        chkToggleMapTraffic = findViewById(R.id.chkToggleMapTraffic)

        val rlSelectApp = findViewById<RelativeLayout>(iChangeNavigationApp)
        tvNavigationApp = findViewById(R.id.tvNavigationApp)
        // navigationApp was resolved in initData; its res id is turned into text through Restring.
        tvNavigationApp.setText(Restring.getString(this, navigationApp!!.res))

        val rlMapStyleApp = findViewById<RelativeLayout>(iChangeMapStyle)
        layoutRights = findViewById(R.id.layout_settings_right)
        tvMapStyleApp = findViewById(R.id.tvMapStyle)
        tvMapStyleApp.setText(Restring.getString(this, mapStyleApp!!.styleName))

        val rlToggleNotificationSound = findViewById<RelativeLayout>(iToggleNotificationSound)
        tvNotificationsTone = findViewById(R.id.tvNotificationsTone)
        // The stored tone name and the localized default text both go to Utils.assign, which
        // produces the label.
        tvNotificationsTone.setText(Utils.assign(notificationTone, Restring.getString(this, R.string.default_text)))

        val rlToggleNotificationVibrations = findViewById<RelativeLayout>(iToggleNotificationVibrations)
        tvNotificationVibrations = findViewById(R.id.tvNotificationVibrations)
        // The stored level is used directly as an index, so it must lie between 0 and
        // vibrationLevels.size - 1, or this line throws.
        tvNotificationVibrations.setText(vibrationLevels[vibrationLevel])

        val llChangeLanguage = findViewById<RelativeLayout>(iChangeLanguage)
        tvChangeLanguage = findViewById(R.id.tvChangeLanguage)
        // The safe call leaves the label text null when getLanguageByCode returned no language.
        tvChangeLanguage.setText(language?.langName)

        val rlTogglePowerSaver = findViewById<RelativeLayout>(iTogglePowerSaver)
        chkTogglePowerSaver = findViewById(R.id.chkTogglePowerSaver)

        val rlNavHelper = findViewById<RelativeLayout>(iNavHelper)
        chkNavHelper = findViewById(R.id.chkNavHelper)
        val vNavHelperSeperator = findViewById<View>(R.id.vNavHelperSeperator)

        chkRepeatNotifications = findViewById(R.id.chkRepeatNotifications)
        val rlRepeatNotifications = findViewById<RelativeLayout>(iRepeatNotifications)
        val tvAppVersion = findViewById<TextView>(R.id.tvAppVersion)
        val textAppVersion = Restring.getString(this, R.string.version_text) + " " + Dependencies.getAppVersionName(this)
        tvAppVersion.text = textAppVersion

        val llBack = findViewById<LinearLayout>(iBack)
        rlSendLogs = findViewById(R.id.rlSendLogs)
        rlAutoStart = findViewById(R.id.rlAutoStart)
        rlSendLogs?.visibility = View.GONE
        // The auto-start row appears only when the helper reports that an auto-start setting
        // exists on this device.
        rlAutoStart?.visibility =
            if (AutoStartPermissionHelper.getInstance().isAutoStartPermissionAvailable(this)) View.VISIBLE else View.GONE

        // Registers this activity on every row at once; each view here needs a matching branch in
        // onClick, and the text fields are included so a tap brings the keyboard back after
        // onClick hides it.
        Utils.setOnClickListener(
            this,
            rlEditVehicle,
            rlToggleMapTraffic,
            rlSelectApp,
            rlMapStyleApp,
            rlToggleNotificationSound,
            rlToggleNotificationVibrations,
            llChangeLanguage,
            rlTogglePowerSaver,
            rlRepeatNotifications,
            llBack,
            rlNavHelper,
            rlLongVibration,
            rlSystemVibration,
            btnSubmitVehicleType,
            etColor,
            etLicensePlate,
            etModel,
            vOverlay,
            rlGoogleMap,
            rlWaze,
            rlDarkMap,
            rlLightMap,
            findViewById<View>(R.id.rlRights),
            rlSendLogs,
            rlAutoStart
        )

        // The switches start from the cached preferences, while the navigation helper switch
        // starts from the real overlay permission instead of a stored value.
        chkToggleMapTraffic.isChecked = mapTraffic
        chkTogglePowerSaver.isChecked = powerSaving
        chkRepeatNotifications.isChecked = repeatNotifications
        // Settings.canDrawOverlays only exists from API 23, so on older versions the helper row
        // and its separator keep their layout visibility and the switch is not touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rlNavHelper.visibility = View.VISIBLE
            vNavHelperSeperator.visibility = View.VISIBLE
            chkNavHelper.isChecked = Settings.canDrawOverlays(this)
        }

        // Initial tints are set by hand because the change listeners are attached only further
        // down and do not fire for the isChecked assignments above; an unchecked switch keeps its
        // default track.
        if (chkToggleMapTraffic.isChecked) {
            chkToggleMapTraffic.trackDrawable
                ?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
        }
        if (chkTogglePowerSaver.isChecked) {
            chkTogglePowerSaver.trackDrawable
                    ?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
        }
        if (chkNavHelper.isChecked) {
            chkNavHelper.trackDrawable
                    ?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
        }
        if (chkRepeatNotifications.isChecked) {
            chkRepeatNotifications.trackDrawable
                    ?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)

        }
        // From now on every state change, including those made by changeSetting and
        // onActivityResult, recolours the track: green when checked, the separator colour when
        // not.
        chkToggleMapTraffic.setOnCheckedChangeListener { _, _ ->
            if (chkToggleMapTraffic.isChecked) {
                chkToggleMapTraffic.trackDrawable
                        ?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
            } else {
                chkToggleMapTraffic.trackDrawable
                        ?.setColorFilter(ContextCompat.getColor(this, R.color.separator), PorterDuff.Mode.SRC_IN)
            }
        }
        chkTogglePowerSaver.setOnCheckedChangeListener { _, _ ->
            if (chkTogglePowerSaver.isChecked) {
                chkTogglePowerSaver.trackDrawable
                        ?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
            } else {
                chkTogglePowerSaver.trackDrawable
                        ?.setColorFilter(ContextCompat.getColor(this, R.color.separator), PorterDuff.Mode.SRC_IN)
            }
        }
        chkNavHelper.setOnCheckedChangeListener { _, _ ->
            if (chkNavHelper.isChecked) {
                chkNavHelper.trackDrawable
                        ?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
            } else {
                chkNavHelper.trackDrawable
                        ?.setColorFilter(ContextCompat.getColor(this, R.color.separator), PorterDuff.Mode.SRC_IN)
            }
        }
        chkRepeatNotifications.setOnCheckedChangeListener { _, _ ->
            if (chkRepeatNotifications.isChecked) {
                chkRepeatNotifications.trackDrawable
                        ?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
            } else {
                chkRepeatNotifications.trackDrawable
                        ?.setColorFilter(ContextCompat.getColor(this, R.color.separator), PorterDuff.Mode.SRC_IN)
            }
        }

        // Stored vibration and navigation values pick the marked row: 0 marks the first row with
        // the blue triangle and any other value marks the second, so a stored navigation value of
        // 2 would still mark the second app.
        vibrationLevel = appManagerInstance.getNotificationVibration(this)
        val navigation = appManagerInstance.getNavigationApp(this)

        if (vibrationLevel == 0) {
            imageLong?.setImageResource(R.drawable.ic_right_traingle_blue)
            imageSystem?.setImageResource(R.drawable.ic_right_triangle_black)
        } else {
            imageSystem?.setImageResource(R.drawable.ic_right_traingle_blue)
            imageLong?.setImageResource(R.drawable.ic_right_triangle_black)
        }

        if (navigation == 0) {
            imageGoogleMap?.setImageResource(R.drawable.ic_right_traingle_blue)
            imageWaze?.setImageResource(R.drawable.ic_right_triangle_black)
        } else {
            imageWaze?.setImageResource(R.drawable.ic_right_traingle_blue)
            imageGoogleMap?.setImageResource(R.drawable.ic_right_triangle_black)
        }

        // Map style 0 marks the light row; every other stored value marks the dark row.
        if (appManagerInstance.getMapStyleApp(this) == 0) {
            imageLightMap?.setImageResource(R.drawable.ic_right_traingle_blue)
            imageDarkMap?.setImageResource(R.drawable.ic_right_triangle_black)
        } else {
            imageLightMap?.setImageResource(R.drawable.ic_right_triangle_black)
            imageDarkMap?.setImageResource(R.drawable.ic_right_traingle_blue)

        }

        // Runs last so that every view it sets text on has already been looked up.
        setStrings()
    }

    /**
     * Sets every static label, hint and button text through Restring.getString, one view at a
     * time, so that all text on the screen comes from the same lookup as the dynamic labels.
     */
    private fun setStrings() {
        findViewById<TextView>(app.pedalme.agent.R.id.tvTitle).text = Restring.getString(this, R.string.settings)
        findViewById<TextView>(R.id.tvVehicleLabel).text = Restring.getString(this, R.string.vehicle)
        findViewById<TextView>(R.id.tvNotificationText).text = Restring.getString(this, R.string.notifications_text)
        findViewById<TextView>(R.id.tvNotificationsToneText).text = Restring.getString(
                this,
                R.string.notifications_tone_text
        )
        findViewById<TextView>(R.id.tvVibrationLabel).text = Restring.getString(this, R.string.vibrations_text)
        findViewById<TextView>(R.id.tvRepeatLabel).text = Restring.getString(this, R.string.repeat_text)
        findViewById<TextView>(R.id.tvAdvancedLabel).text = Restring.getString(this, R.string.advanced_text)
        findViewById<TextView>(R.id.tvLanguageLabel).text = Restring.getString(this, R.string.language_text)
        findViewById<TextView>(R.id.tvNavigationLabel).text = Restring.getString(this, R.string.navigation)
        findViewById<TextView>(R.id.tvMapStyleLabel).text = Restring.getString(this, R.string.map_style)
        findViewById<TextView>(R.id.tvShowTraffic).text = Restring.getString(this, R.string.show_traffic_text)
        findViewById<TextView>(R.id.tvPowerSaver).text = Restring.getString(this, R.string.power_saving_mode_text)
        findViewById<TextView>(R.id.tvExerciseRights).text = Restring.getString(this, R.string.exercise_your_rights)
        findViewById<TextView>(R.id.tvNavigationHelper).text = Restring.getString(this, R.string.nav_helper_text)

        findViewById<TextView>(R.id.tvChooseLanguage).text = Restring.getString(
                this,
                R.string.choose_language
        )
        findViewById<TextView>(R.id.tvChooseMapStyleLabel).text = Restring.getString(
                this,
                R.string.choose_map_style
        )
        // These texts matter beyond display: closeMapStyleSelector copies them into the map style
        // summary and into analytics.
        tvLightMap!!.text = Restring.getString(this, R.string.day_view)
        tvDarkMap!!.text = Restring.getString(this, R.string.night_view)
        findViewById<TextView>(R.id.tvChooseNavigationMap).text = Restring.getString(
                this,
                R.string.choose_navigation_map
        )
        // closeNavigationAppSelector copies this text into the navigation summary row, so it has
        // to be set before any selection.
        findViewById<TextView>(R.id.tvGoogleMap).text = Restring.getString(
                this,
                R.string.google_map
        )
        findViewById<TextView>(R.id.tvWaze).text = Restring.getString(this, R.string.waze)
        findViewById<TextView>(R.id.tvChooseExerciseRights).text = Restring.getString(
                this,
                R.string.exercise_your_rights
        )
        findViewById<TextView>(R.id.tvChooseRingtone).text = Restring.getString(
                this,
                R.string.choose_notifications_ringtone
        )
        findViewById<TextView>(R.id.tvChooseVehicleType).text = Restring.getString(
                this,
                R.string.choose_vehicle_type
        )
        // Each vehicle field gets the same string as both its floating label and its hint.
        etModel?.floatingLabelText = Restring.getString(this, R.string.model_text)
        etLicensePlate?.floatingLabelText = Restring.getString(this, R.string.license_plate_text)
        etColor?.floatingLabelText = Restring.getString(this, R.string.color_text)
        etModel?.hint = Restring.getString(this, R.string.model_text)
        etLicensePlate?.hint = Restring.getString(this, R.string.license_plate_text)
        etColor?.hint = Restring.getString(this, R.string.color_text)
        btnSubmitVehicleType?.text = Restring.getString(this, R.string.submit)
        findViewById<TextView>(R.id.tvChooseVibrationStyle).text = Restring.getString(
                this,
                R.string.choose_vibration_style
        )
        findViewById<TextView>(R.id.tvSystemVibration).text = Restring.getString(
                this,
                R.string.system_text
        )
        findViewById<TextView>(R.id.tvLongVibrartion).text = Restring.getString(
                this,
                R.string.long_text
        )
    }

    /**
     * Prefers saved state over the launching intent, so after recreation the last fleetInfo
     * written by onSaveInstanceState wins; both use the FleetInfo class name as the key.
     */
    override fun render(savedInstanceState: Bundle?) {
        val extras = savedInstanceState ?: intent.extras
        if (extras != null) {
            fleetInfo = extras.getParcelable(FleetInfo::class.java.name)
        }
        // Without fleetInfo the vehicle panel and summary are left as they are, and the vehicle
        // and rights actions that use fleetInfo!! must not run.
        if (fleetInfo == null) return
        // A missing or non-numeric transport_type is handed to Utils.toInt with 0 as the fallback
        // argument.
        val transportType = Constants.TransportType.getTransportTypeByCode(Utils.toInt(fleetInfo?.transport_type, 0))
        // Highlights the stored type and records it as selectedVehicleType, so saveVehicleInfo
        // starts out seeing no change.
        manageIconUI(transportType)
        etModel?.setText(Utils.assign(fleetInfo?.transport_desc))
        etColor?.setText(Utils.assign(fleetInfo?.color))
        etLicensePlate?.setText(Utils.assign(fleetInfo?.license))
        // Fills the vehicle summary row from fleetInfo and clears the saving flag.
        onVehicleInfoChange()
    }


    /**
     * Loads every preference the screen shows into fields, before init touches any view.
     */
    private fun initData() {
        isVehicleInfoSaving = false
        appManagerInstance = appManager
        // Builds one label per VibrationLevel value; with two declared values the array has size
        // 2, with the labels at indices 0 and 1.
        val vibrationArray = Constants.VibrationLevel.values()
        vibrationLevels = arrayOfNulls<String?>(vibrationArray.size)
        var i = 0
        val len = vibrationArray.size
        while (i < len) {
            vibrationLevels[i] = vibrationArray[i].getMessage(this)
            i++
        }
        mapTraffic = appManagerInstance.getSetting(this, Keys.Setting.TRAFFIC_ON_MAP)
        powerSaving = appManagerInstance.getSetting(this, Keys.Setting.POWER_SAVING)
        repeatNotifications = appManagerInstance.getSetting(this, Keys.Setting.REPEAT_NOTIFICATIONS)
        // Assigns only when a name is stored, so notificationTone keeps null otherwise.
        if (appManagerInstance.getNotificationToneName(this) != null) {
            notificationTone = appManagerInstance.getNotificationToneName(this)
        }
        vibrationLevel = appManagerInstance.getNotificationVibration(this)
        // Stored codes become enum entries; init dereferences the navigation and map style entries
        // with !!, so these lookups must return an entry for every stored code.
        language = Constants.AppLanguage.getLanguageByCode(appManagerInstance.getLanguage(this))
        navigationApp = Constants.NavigationApps.getNavigationApp(appManagerInstance.getNavigationApp(this))
        mapStyleApp = Constants.MapStyleApps.getMapStyleApp(appManagerInstance.getMapStyleApp(this))
    }

    /**
     * Logs a separate event for the system back key, then follows the same path as the on-screen
     * back row.
     */
    override fun onBackPressed() {
        appManager.logFirebaseEvent("action_settings_android_back")
        performBackAction()
    }

    /**
     * Closes only the first visible panel in this order: vehicle, ringtone, language, vibration,
     * navigation, map style, rights. The screen exits only when no panel is open, so with two
     * panels visible it takes three presses to leave.
     */
    private fun performBackAction() {
        if (layoutVehicleSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutVehicleSetting)
        } else if (layoutRingtoneSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutRingtoneSetting)
        } else if (layoutLanguageSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutLanguageSetting)
        } else if (layoutVibrationSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutVibrationSetting)
        } else if (layoutNavigationAppSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutNavigationAppSetting)
        } else if (layoutMapStyleSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutMapStyleSetting)
        } else if (layoutRights!!.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutRights)
        } else {
            // Blocks exit while a vehicle update is in flight, so fleetInfo is not returned before
            // the server answers.
            if (isVehicleInfoSaving) {
                Utils.snackBar(
                        this,
                        Restring.getString(this, R.string.please_wait_while_updating_data_text),
                        findViewById(R.id.rlParent),
                        2
                )
                return
            }
            // The caller receives fleetInfo under its class name key plus map_style_changed as 0
            // or 1, always with RESULT_OK.
            val bundle = Bundle()
            bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
            bundle.putInt("map_style_changed", this.isMapStyleChanged)
            setResult(Activity.RESULT_OK, Intent().putExtras(bundle))
            Transition.exit(this)
        }
    }

    /**
     * Hides the keyboard on every click before dispatching; the text field branches then show it
     * again for the tapped field.
     */
    override fun onClick(v: View) {
        Utils.hideSoftKeyboard(this)
        when (v.id) {
            R.id.rlEditVehicle -> openVehicleInfo()
            iBack -> {
                appManager.logFirebaseEvent("action_settings_back")
                performBackAction()
            }
            // Each toggle flips the cached value, saves it and sets the switch, and setting the
            // switch triggers its track recolour listener; an analytics event records the new
            // value.
            iToggleMapTraffic -> {
                mapTraffic = !mapTraffic
                changeSetting(Keys.Setting.TRAFFIC_ON_MAP, chkToggleMapTraffic, mapTraffic)
                logEvent("hamburger_settings_map_show_traffic", mapTraffic)
            }
            iToggleNotificationSound -> {
                appManager.logFirebaseEvent("setting_notifications_tone")
                openNotificationSoundChooser()
            }
            iToggleNotificationVibrations -> openVibrationLevelSelector()
            iChangeLanguage -> openLanguageSelector()
            iChangeNavigationApp -> openNavigationAppSelector()
            iChangeMapStyle -> openMapStyleSelector()
            iTogglePowerSaver -> {
                powerSaving = !powerSaving
                changeSetting(Keys.Setting.POWER_SAVING, chkTogglePowerSaver, powerSaving)
                logEvent("hamburger_settings_battery_power_saving", powerSaving)
            }
            iRepeatNotifications -> {
                repeatNotifications = !repeatNotifications
                logEvent("setting_notifications_repeat", repeatNotifications)
                changeSetting(Keys.Setting.REPEAT_NOTIFICATIONS, chkRepeatNotifications, repeatNotifications)
            }
            iNavHelper -> openOverlayPermission()
            // The system row stores level 1 and the long row stores level 0, matching the indices
            // into vibrationLevels.
            R.id.rlSystemVibration -> selectVibrationLevel(1)
            R.id.rlLongVibration -> selectVibrationLevel(0)
            R.id.btnSubmitVehicleType -> closeVehicleInfo()
            R.id.etColor -> Utils.showSoftKeyboard(this, etColor)
            R.id.etModel -> Utils.showSoftKeyboard(this, etModel)
            R.id.etLicensePlate -> Utils.showSoftKeyboard(this, etLicensePlate)
            R.id.vOverlay -> closeOverlayLayout()
            // The first navigation option stores 0 and the second stores 1, the same values init
            // reads to mark the selected row.
            irlGoogleMap -> closeNavigationAppSelector(0)
            irlWaze -> closeNavigationAppSelector(1)
            // Light stores map style 0 and dark stores 1.
            R.id.rlLightMap -> closeMapStyleSelector(0)
            R.id.rlDarkMap -> closeMapStyleSelector(1)
            R.id.rlRights -> openRightsSelector()
            R.id.rlSendLogs -> sendLogFiles()
            R.id.rlAutoStart -> AutoStartPermissionHelper.getInstance().getAutoStartPermission(this)
        }
    }

    // Opening the overlay permission settings panel
    private fun openOverlayPermission() {
        // A package URI opens this app's own overlay permission page; request code 527 is the one
        // onActivityResult checks. Any exception from starting it is caught and ignored, so the
        // tap then does nothing.
        try {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            startActivityForResult(intent, 527)
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
        } catch (e: Exception) {
        }

    }

    // opening fleet rights selector panel
    private fun openRightsSelector() {
        // Builds a new list from fleetInfo's rights each time the panel opens; this activity is
        // passed in and implements RightsAdapter.OnItemListener.
        rvRights!!.layoutManager = LinearLayoutManager(this)
        val rightsAdapter = RightsAdapter(this, fleetInfo!!.fleetRights)
        rvRights!!.adapter = rightsAdapter
        openLayoutWithAnimation(layoutRights)
    }

    /**
     * Sends the event with a single boolean extra named selected that holds the new toggle state.
     */
    private fun logEvent(eventName: String, selected: Boolean) {
        val bundle = Bundle()
        bundle.putBoolean("selected", selected)
        appManager.logFirebaseEvent(eventName, bundle)
    }

    private fun openVibrationLevelSelector() {
        openLayoutWithAnimation(layoutVibrationSetting)
        appManager.logFirebaseEvent("hamburger_settings_vibration")
    }

    /**
     * Marks the chosen row, updates the summary label, saves the level, logs it and closes the
     * panel. For level 1 the system row turns blue and the summary reads vibrationLevels[1].
     */
    private fun selectVibrationLevel(level: Int) {
        vibrationLevel = level
        if (level == 0) {
            imageLong!!.setImageResource(R.drawable.ic_right_traingle_blue)
            imageSystem!!.setImageResource(R.drawable.ic_right_triangle_black)
        } else {
            imageSystem!!.setImageResource(R.drawable.ic_right_traingle_blue)
            imageLong!!.setImageResource(R.drawable.ic_right_triangle_black)
        }
        tvNotificationVibrations.text = vibrationLevels[level]
        appManagerInstance.setNotificationVibration(this, level)
        val bundle = Bundle()
        bundle.putString("Selected Vibration level", vibrationLevels[level])
        appManager.logFirebaseEvent("hamburger_settings_vibration_selected", bundle)
        closeLayoutWithAnimation(layoutVibrationSetting)
    }

    /**
     * The language panel opens only after the server returns the list, inside getAllLanguages'
     * success callback.
     */
    private fun openLanguageSelector() {
        getAllLanguages()
    }

    /**
     * Called by LanguageAdapter; a pick with a null name or code is ignored and requests nothing.
     */
    override fun onLanguageSelected(langName: String?, langCode: String?) {
        if (langName != null && langCode != null) {
            getTranslation(langName, langCode)
        }
    }

    private fun openNavigationAppSelector() {
        openLayoutWithAnimation(layoutNavigationAppSetting)
        appManager.logFirebaseEvent("hamburger_settings_navigaton")
    }

    /**
     * Copies the label from the chosen option's TextView, so the summary matches the text
     * setStrings placed there, saves the choice, logs it under the key selected_app: and closes
     * the panel.
     */
    private fun closeNavigationAppSelector(selectedApp: Int) {
        val bundle = Bundle()
        if (selectedApp == 0) {
            imageGoogleMap!!.setImageResource(R.drawable.ic_right_traingle_blue)
            imageWaze!!.setImageResource(R.drawable.ic_right_triangle_black)
            tvNavigationApp.text = tvGoogleMap!!.text
            appManagerInstance.setNavigationApp(this, selectedApp)
            bundle.putString("selected_app:", "" + tvGoogleMap!!.text)
        } else {
            imageWaze!!.setImageResource(R.drawable.ic_right_traingle_blue)
            imageGoogleMap!!.setImageResource(R.drawable.ic_right_triangle_black)
            tvNavigationApp.text = tvWaze!!.text
            appManagerInstance.setNavigationApp(this, selectedApp)
            bundle.putString("selected_app:", "" + tvWaze!!.text)
        }
        appManager.logFirebaseEvent("hamburger_settings_navigation_selected", bundle)
        closeLayoutWithAnimation(layoutNavigationAppSetting)
    }

    private fun openMapStyleSelector() {
        appManager.logFirebaseEvent("hamburger_settings_map_style")
        openLayoutWithAnimation(layoutMapStyleSetting)
    }

    /**
     * Does nothing when the chosen style equals the stored one, so tapping the current style
     * leaves the panel open until back or the overlay closes it.
     */
    private fun closeMapStyleSelector(selectedMapStyle: Int) {
        val bundle = Bundle()
        if (appManagerInstance.getMapStyleApp(this) != selectedMapStyle) {
            if (selectedMapStyle == 0) {
                imageLightMap?.setImageResource(R.drawable.ic_right_traingle_blue)
                imageDarkMap?.setImageResource(R.drawable.ic_right_triangle_black)
                appManagerInstance.setMapStyleApp(this, selectedMapStyle)
                bundle.putString("selected_app:", "" + tvLightMap!!.text)
                tvMapStyleApp.text = tvLightMap!!.text
            } else {
                imageLightMap?.setImageResource(R.drawable.ic_right_triangle_black)
                imageDarkMap?.setImageResource(R.drawable.ic_right_traingle_blue)
                bundle.putString("selected_app:", "" + tvDarkMap!!.text)
                appManagerInstance.setMapStyleApp(this, selectedMapStyle)
                tvMapStyleApp.text = tvDarkMap!!.text
            }
            // Marks the change for the result bundle, which performBackAction hands back to the
            // caller.
            this.isMapStyleChanged = 1
            appManager.logFirebaseEvent("hamburger_settings_map_style_selected", bundle)
            closeLayoutWithAnimation(layoutMapStyleSetting)
        }
    }

    /**
     * Creates a new adapter on every open; this activity implements RingtoneSelected, through
     * which the adapter reports the chosen tone.
     */
    private fun openNotificationSoundChooser() {
        rvRingtoneList!!.layoutManager = LinearLayoutManager(this)
        rvRingtoneList!!.adapter = RingtoneAdapter(this)
        openLayoutWithAnimation(layoutRingtoneSetting)
    }

    /**
     * Updates the tone label and closes the panel; a null name goes to Utils.assign together with
     * the default text.
     */
    override fun closeNotificationSoundChooser(ringtoneName: String?) {
        tvNotificationsTone.text = Utils.assign(ringtoneName, Restring.getString(this, R.string.default_text))
        closeLayoutWithAnimation(layoutRingtoneSetting)
    }

    /**
     * Saves first, then sets the switch, whose change listener recolours the track; the switch
     * must be non-null.
     */
    private fun changeSetting(key: Keys.Setting, chkIndicator: SwitchCompat?, value: Boolean) {
        appManagerInstance.saveSetting(this, key, value)
        chkIndicator!!.isChecked = value
    }

    /**
     * Request 527 comes from openOverlayPermission; the result code is not consulted, and the
     * permission is queried again directly to update the switch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 527) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                chkNavHelper.isChecked = Settings.canDrawOverlays(this)
            }
        }
    }

    /**
     * Rebuilds the vehicle summary from the stored fleetInfo rather than from the panel selection.
     * Code 0 hides the icon; any other code shows its small icon. Internal, so other classes in
     * the module can call it, and it also clears the saving flag.
     */
    internal fun onVehicleInfoChange() {
        val transportType = Constants.TransportType.getTransportTypeByCode(Utils.toInt(fleetInfo!!.transport_type, 0))
        if (transportType.code == 0) {
            vVehicleIcon.visibility = View.GONE
        } else {
            vVehicleIcon.visibility = View.VISIBLE
            vVehicleIcon.setBackgroundResource(transportType.smallIconResourceId)
        }
        tvVehicleName.visibility = View.VISIBLE
        tvVehicleName.text = Restring.getString(this, transportType.textResourceId)
        isVehicleInfoSaving = false
    }

    /**
     * Stores fleetInfo under the same key that render reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(FleetInfo::class.java.name, fleetInfo)
        super.onSaveInstanceState(outState)
    }

    /**
     * Slides the vehicle panel up over 400 ms and shows it, with the overlay, at animation start.
     * When the animation ends, the stored type from fleetInfo is applied again, which drops any
     * unsaved tile choice and refills or clears the fields.
     */
    private fun openVehicleInfo() {
        YoYo.with(Techniques.SlideInUp)
                .withListener(
                        object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {
                                layoutVehicleSetting.visibility = View.VISIBLE
                                vOverlay.visibility = View.VISIBLE
                            }

                            override fun onAnimationEnd(animation: Animator) {
                                val transportType =
                                    Constants.TransportType.getTransportTypeByCode(
                                        Utils.toInt(fleetInfo!!.transport_type, 0)
                                    )
                                manageIconUI(transportType)
                            }

                            override fun onAnimationCancel(animation: Animator) {

                            }

                            override fun onAnimationRepeat(animation: Animator) {

                            }
                        }
                )
                .duration(400)
                .playOn(layoutVehicleSetting)
    }

    /**
     * Updates the summary row from the panel selection before the server answers, then closes the
     * panel and saves. With an icon of 0 the icon view is not made visible here.
     */
    private fun closeVehicleInfo() {
        Utils.hideSoftKeyboard(this)
        tvVehicleName.visibility = View.VISIBLE
        tvVehicleName.text = selectedVehicleName
        vVehicleIcon.setBackgroundResource(selectedVehicleIcon)
        if (selectedVehicleIcon != 0) {
            vVehicleIcon.visibility = View.VISIBLE
        }
        closeLayoutWithAnimation(layoutVehicleSetting)
        saveVehicleInfo()
    }

    /**
     * Resets all tiles, records the chosen type, then fills the fields. If the chosen type equals
     * the stored one, the stored values come back; otherwise the fields are cleared. So with CAR
     * stored, tapping BIKE empties the fields and tapping CAR again restores them.
     */
    private fun manageIconUI(transportType: Constants.TransportType) {
        resetVehicleIconUI()
        selectedVehicleType = transportType.code
        selectedVehicleIcon = transportType.smallIconResourceId
        selectedVehicleName = Restring.getString(this, transportType.textResourceId)

        if (transportType == Constants.TransportType.getTransportTypeByCode(Utils.toInt(fleetInfo!!.transport_type, 0))) {
            etColor?.setText(Utils.assign(fleetInfo!!.color))
            etModel?.setText(Utils.assign(fleetInfo!!.transport_desc))
            etLicensePlate?.setText(Utils.assign(fleetInfo!!.license))
        } else {
            etColor?.setText("")
            etModel?.setText("")
            etLicensePlate?.setText("")
        }

        // Per type: SELECT and FOOT hide and clear all three fields; BICYCLE clears model and
        // plate, hides them and keeps colour; every other listed type keeps all three fields and
        // focuses model.
        when (transportType) {
            Constants.TransportType.SELECT -> {
                etColor!!.setText("")
                etModel!!.setText("")
                etLicensePlate!!.setText("")
                Utils.setVisibility(View.GONE, etColor, etModel, etLicensePlate)
                Utils.hideSoftKeyboard(this, etModel, etColor, etLicensePlate)
            }
            Constants.TransportType.FOOT -> {
                imgFoot!!.setBackgroundResource(R.drawable.walk_large_selected)
                rlFoot!!.setBackgroundResource(R.drawable.green_rounded_border)
                etColor!!.visibility = View.GONE
                etColor!!.setText("")
                etModel!!.setText("")
                etLicensePlate!!.setText("")
                etModel!!.visibility = View.GONE
                etLicensePlate!!.visibility = View.GONE
                Utils.hideSoftKeyboard(this, etModel, etColor, etLicensePlate)
            }
            Constants.TransportType.BICYCLE -> {
                etModel!!.setText("")
                etLicensePlate!!.setText("")
                rlCycle!!.setBackgroundResource(R.drawable.green_rounded_border)
                etModel!!.visibility = View.GONE
                etLicensePlate!!.visibility = View.GONE
                imgCycle!!.setBackgroundResource(R.drawable.cycle_large_selected)
                Utils.showSoftKeyboard(this, etColor)
            }
            Constants.TransportType.SCOOTER -> {
                rlScooter!!.setBackgroundResource(R.drawable.green_rounded_border)
                imgScooter!!.setBackgroundResource(R.drawable.scooter_large_selected)
                Utils.showSoftKeyboard(this, etModel)
            }
            Constants.TransportType.BIKE -> {
                rlBike!!.setBackgroundResource(R.drawable.green_rounded_border)
                imgBike!!.setBackgroundResource(R.drawable.bike_large_selected)
                Utils.showSoftKeyboard(this, etModel)
            }
            Constants.TransportType.CAR -> {
                rlCar!!.setBackgroundResource(R.drawable.green_rounded_border)
                imgCar!!.setBackgroundResource(R.drawable.car_large_selected)
                Utils.showSoftKeyboard(this, etModel)
            }
            Constants.TransportType.VAN -> {
                rlVan!!.setBackgroundResource(R.drawable.green_rounded_border)
                imgVan!!.setBackgroundResource(R.drawable.ic_mini_van_white)
                Utils.showSoftKeyboard(this, etModel)
            }
            Constants.TransportType.TRUCK -> {
                rlTrucke!!.setBackgroundResource(R.drawable.green_rounded_border)
                imgTruck!!.setBackgroundResource(R.drawable.truck_large_selected)
                Utils.showSoftKeyboard(this, etModel)
            }
            Constants.TransportType.JETSKY -> {
                rlJetSky!!.setBackgroundResource(R.drawable.green_rounded_border)
                imgJetSky!!.setBackgroundResource(R.drawable.ic_jetsky_white)
                Utils.showSoftKeyboard(this, etModel)
            }
            else -> {
            }
        }
    }

    /**
     * Returns every tile to a grey border with its unselected icon and shows all three fields, so
     * each manageIconUI call starts from the same neutral state before highlighting one type.
     */
    private fun resetVehicleIconUI() {
        rlFoot!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlCycle!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlScooter!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlBike!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlVan!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlJetSky!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlCar!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlTrucke!!.setBackgroundResource(R.drawable.grey_rounded_border)
        imgCar!!.setBackgroundResource(R.drawable.car_large)
        imgBike!!.setBackgroundResource(R.drawable.bike_large)
        imgScooter!!.setBackgroundResource(R.drawable.scooter_large)
        imgCycle!!.setBackgroundResource(R.drawable.cycle_large)
        imgFoot!!.setBackgroundResource(R.drawable.walk_large)
        imgVan!!.setBackgroundResource(R.drawable.ic_mini_van_black)
        imgJetSky!!.setBackgroundResource(R.drawable.ic_jetsky_black)
        imgTruck!!.setBackgroundResource(R.drawable.truck_large)
        etColor!!.visibility = View.VISIBLE
        etModel!!.visibility = View.VISIBLE
        etLicensePlate!!.visibility = View.VISIBLE
        etLicensePlate!!.visibility = View.VISIBLE
        etColor!!.visibility = View.VISIBLE
        etModel!!.visibility = View.VISIBLE
        etColor!!.clearFocus()
    }

    /**
     * Sends an update only when the selected type or any field text differs from fleetInfo; with
     * nothing changed no request goes out and the saving flag is left as it is.
     */
    internal fun saveVehicleInfo() {
        val vehicleIsChanged = selectedVehicleType != Utils.toInt(fleetInfo!!.transport_type, 0)
        val isModelUpdated = Utils.get(etModel) != Utils.assign(fleetInfo!!.transport_desc)
        val isColorUpdated = Utils.get(etColor) != Utils.assign(fleetInfo!!.color)
        val isLicensePlateUpdated = Utils.get(etLicensePlate) != Utils.assign(fleetInfo!!.license)
        if (vehicleIsChanged || isModelUpdated || isColorUpdated || isLicensePlateUpdated) {
            isVehicleInfoSaving = true
            // Fields that do not apply are cleared before they are read, so FOOT or SELECT send
            // empty model, plate and colour, and BICYCLE sends an empty model and plate.
            if (Constants.TransportType.getTransportTypeByCode(selectedVehicleType) == Constants.TransportType.SELECT || Constants.TransportType.getTransportTypeByCode(
                    selectedVehicleType
                ) == Constants.TransportType.FOOT
            ) {
                etLicensePlate!!.setText("")
                etModel!!.setText("")
                etColor!!.setText("")
            } else if (Constants.TransportType.getTransportTypeByCode(selectedVehicleType) == Constants.TransportType.BICYCLE) {
                etLicensePlate!!.setText("")
                etModel!!.setText("")
            }
            val licensePlate = Utils.get(etLicensePlate)
            val color = Utils.get(etColor)
            val model = Utils.get(etModel)

            // The time zone is sent negated: a value of 330 from getTimeZoneInMinutes is sent as
            // -330.
            val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("timezone", -Dependencies.getTimeZoneInMinutes())
                .add("device_type", Dependencies.getDeviceType(this))
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("transport_type", selectedVehicleType)
                .add("transport_desc", model)
                .add("license", licensePlate)
                .add("color", color)
                .build()

            val apiInterface = RestClient.getApiInterface(this)
            // The callback receives the exact model, colour and plate that were sent.
            apiInterface.editProfile(params.map)
                .enqueue(SaveVehicleInfoCallback(this, model, color, licensePlate, this))
        }
    }


    /**
     * The vehicle tiles are not in the Utils.setOnClickListener list, and this public method takes
     * the tapped view and matches its id. Tapping the type already selected does nothing, except
     * for the bicycle tile, which always runs manageIconUI again.
     */
    fun onSelectVehicleType(view: View) {
        when (view.id) {
            R.id.rlBike -> if (selectedVehicleType != Constants.TransportType.BIKE.code) {
                manageIconUI(Constants.TransportType.BIKE)
            }
            R.id.rlCar -> if (selectedVehicleType != Constants.TransportType.CAR.code) {
                manageIconUI(Constants.TransportType.CAR)
            }
            R.id.rlCycle -> if (selectedVehicleType != Constants.TransportType.BICYCLE.code) {
                Utils.showSoftKeyboard(this, etColor)
                manageIconUI(Constants.TransportType.BICYCLE)
            } else {
                manageIconUI(Constants.TransportType.BICYCLE)
            }
            R.id.rlFoot -> if (selectedVehicleType != Constants.TransportType.FOOT.code) {
                manageIconUI(Constants.TransportType.FOOT)
            }
            R.id.rlJetSky -> if (selectedVehicleType != Constants.TransportType.JETSKY.code) {
                manageIconUI(Constants.TransportType.JETSKY)
            }
            R.id.rlScooter -> if (selectedVehicleType != Constants.TransportType.SCOOTER.code) {
                manageIconUI(Constants.TransportType.SCOOTER)
            }
            R.id.rlTrucke -> if (selectedVehicleType != Constants.TransportType.TRUCK.code) {
                manageIconUI(Constants.TransportType.TRUCK)
            }
            R.id.rlVan -> if (selectedVehicleType != Constants.TransportType.VAN.code) {
                manageIconUI(Constants.TransportType.VAN)
            }
        }
    }

    /**
     * Slides the view down over 400 ms and hides both it and the overlay only when the animation
     * ends; the view must be non-null because the end handler uses view!!.
     */
    internal fun closeLayoutWithAnimation(view: View?) {
        YoYo.with(Techniques.SlideOutDown)
                .withListener(
                        object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animator: Animator) {
                                vOverlay.visibility = View.GONE
                                view!!.visibility = View.GONE
                            }

                            override fun onAnimationCancel(animator: Animator) {}

                            override fun onAnimationRepeat(animator: Animator) {}

                            override fun onAnimationStart(animator: Animator) {}
                        }
                )
                .duration(400)
                .playOn(view)
    }

    /**
     * Makes the panel and the overlay visible at animation start so the slide-up is seen; the view
     * must be non-null.
     */
    private fun openLayoutWithAnimation(view: View?) {
        YoYo.with(Techniques.SlideInUp).withListener(
                object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        view!!.visibility = View.VISIBLE
                        vOverlay.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator) {}

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}
                }
        ).duration(400).playOn(view)
    }

    /**
     * Uses the same priority order as performBackAction but never exits, so one tap on the overlay
     * closes exactly one panel.
     */
    private fun closeOverlayLayout() {
        if (layoutVehicleSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutVehicleSetting)
        } else if (layoutRingtoneSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutRingtoneSetting)
        } else if (layoutLanguageSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutLanguageSetting)
        } else if (layoutVibrationSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutVibrationSetting)
        } else if (layoutNavigationAppSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutNavigationAppSetting)
        } else if (layoutMapStyleSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutMapStyleSetting)
        } else if (layoutRights!!.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutRights)
        }
    }


    /**
     * Slides the rights panel down over 400 ms; FleetRightSelectedListener receives this activity
     * and the chosen right type.
     */
    override fun onFleetRightSelected(rightType: Int) {
        YoYo.with(Techniques.SlideOutDown).withListener(FleetRightSelectedListener(this, rightType)).duration(400)
            .playOn(layoutRights)
    }

    /**
     * Sends the comments and right type with the access token; on success the server message is
     * shown in a snackbar, and a failure leaves the screen unchanged. Internal, so it can be
     * called from outside this class.
     */
    internal fun submitFleetRights(comments: String, rightType: Int) {
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("comments", comments)
                .add("right_type", rightType)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.submitFleetRight(params.map)
                .enqueue(
                        object : ResponseResolver<CommonResponse>(this, false, true) {
                            override fun success(commonResponse: CommonResponse?) {
                                Utils.snackBar(this@SettingsActivity, commonResponse?.message, 1)
                            }

                            override fun failure(error: APIError<*>) {

                            }
                        }
                )
    }

    /**
     * Requests the language list with offering 1. On success the response is converted to
     * UniversalPojo, the list adapter is built, the panel opens and the event is logged; on
     * failure nothing opens.
     */
    private fun getAllLanguages() {
        val params = CommonParams.Builder()
                .add("offering", 1)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.getAllLanguages(params.map)
                .enqueue(
                        object : ResponseResolver<CommonResponse>(this, true, true) {
                            override fun success(commonResponse: CommonResponse?) {
                                val universalPojo = commonResponse?.toResponseModel(UniversalPojo::class.java) as UniversalPojo
                                rvLanguageList!!.layoutManager = LinearLayoutManager(this@SettingsActivity)
                                rvLanguageList!!.adapter = LanguageAdapter(this@SettingsActivity, universalPojo.languages)
                                openLayoutWithAnimation(layoutLanguageSetting)
                                appManager.logFirebaseEvent("hamburger_settings_language")
                            }

                            override fun failure(error: APIError<*>) {

                            }
                        }
                )
    }

    /**
     * Requests translations for the chosen code with app_type 0 and offering 1;
     * TranslationCallback receives both the code and the name.
     */
    private fun getTranslation(langName: String, langCode: String) {
        val params = CommonParams.Builder()
                .add("app_type", 0)
                .add("offering", 1)
                .add("lang", langCode)
                .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.getTranslations(params.map)
                .enqueue(TranslationCallback(this, langCode, langName, this, true, true))
    }

    /**
     * Builds a multi-attachment send intent from the files in the log directory and opens a
     * chooser; any exception along the way shows an error snackbar instead.
     */
    private fun sendLogFiles() {
        try {
            Utils.hideSoftKeyboard(this)
            val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val logFiles = Utils.getDirectory(Constants.FileType.LOG_FILE).listFiles()
            // listFiles returns null when the path is not a readable directory; then nothing is
            // sent. An empty directory still opens the chooser, with no attachments.
            if (logFiles == null) {
                return
            }
            emailIntent.type = "text/plain"
            val to = arrayOf("log-recipient-one@logs.example", "log-recipient-two@logs.example")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to)
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Location Logs :: Agent ID :: ${Dependencies.getFleetId(this)}")

            // From API 24 the attachments are content URIs, so the receiving app needs read
            // permission granted through this flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val uris = ArrayList<Uri?>()
            for (file in logFiles) {
                // Content URIs come from the FileProvider whose authority is the application id
                // plus .provider; older versions pass plain file URIs.
                val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".provider", file)
                } else {
                    Uri.fromFile(file)
                }
                uris.add(uri)
            }


            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            startActivity(Intent.createChooser(emailIntent, "Send mail using..."))
        } catch (e: Exception) {
            Utils.snackBar(
                this,
                Restring.getString(this, R.string.some_error_occurred)
            )
            e.printStackTrace()
        }
    }
}
