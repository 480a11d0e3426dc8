/*
 * Drives the agent profile screen: it fills name, phone, email, picture, team and subscription
 * fields from a FleetInfo, and lets the user switch into an edit mode to change name, phone, team
 * and password, or upload a new picture from the camera or gallery. The FleetInfo comes from saved
 * state, the launching intent or the AppManager singleton, is saved on recreation and is handed
 * back as the result on exit. Edits, uploads, team lists and signup templates go out as queued
 * RestClient calls whose resolvers receive this activity. isProfileUpdating holds back navigation
 * while an edit or upload is running. render writes into views that initView binds, so initView
 * must run first or the lateinit fields throw.
 */
package com.obvalin.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.core.app.ActivityCompat

import app.pedalme.agent.R

import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.FleetInfo
import com.obvalin.model.SignupTemplateData
import com.obvalin.model.UniversalPojo
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.APIError
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.ViewUtils

import java.io.File
import java.io.IOException

class ProfileActivity : BaseActivity(), View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Profile shown on screen. It is set in render, replaced by a 508 result, and written to the
     * saved state and the exit result. Click handlers and updateProfile dereference it with !!, so
     * they rely on render having found one.
     */
    internal var fleetInfo: FleetInfo? = null

    private lateinit var tvCancel: TextView
    internal lateinit var loadingSpinner: ProgressBar
    /**
     * Set true when an edit or picture upload is sent. While it is true, performBackAction shows a
     * wait message instead of leaving.
     */
    internal var isProfileUpdating: Boolean = false
    private lateinit var profileRl: RelativeLayout
    private lateinit var imgUserImage: ImageView
    private lateinit var llEdit: LinearLayout
    private lateinit var tvLogout: TextView
    private lateinit var llRetypePassword: LinearLayout

    private lateinit var llNewPassword: LinearLayout
    private lateinit var metPassword: MaterialEditText
    internal lateinit var metName: MaterialEditText
    internal lateinit var metPhone: MaterialEditText
    private lateinit var metEmail: MaterialEditText
    private lateinit var metNewPassword: MaterialEditText
    private lateinit var metRetypePassword: MaterialEditText
    private lateinit var btnDoneEditing: Button
    private lateinit var tvAccountDetails: TextView
    private lateinit var imgRightLockPassword: ImageView
    private lateinit var imgLeftPassword: ImageView
    private lateinit var imgRightLockPhone: ImageView
    private lateinit var imgLeftPhone: ImageView
    private lateinit var imgRightLockName: ImageView
    private lateinit var imgLeftUser: ImageView
    private lateinit var scrollProfile: ScrollView
    /**
     * Each of these three flags is true while its password field shows plain text. Each field's
     * click listener flips its own flag, and performEditAction resets all three to false.
     */
    private var isNewPasswordShowing: Boolean = false
    private var isConfirmPasswordShowing: Boolean = false
    private var isPasswordShowing: Boolean = false
    /**
     * Created in initView. It starts the camera or gallery, and in onActivityResult it copies and
     * compresses the returned image.
     */
    private var imageUtils: ImageUtils? = null
    private lateinit var rlSignupDetails: RelativeLayout
    /**
     * Stops onRequestPermissionsResult from stacking a second settings dialog. It is set when the
     * dialog is shown and cleared by either dialog button.
     */
    private var isPermissionDialogShowing: Boolean = false
    /**
     * Ids kept as constants so that onClick's when can match them and init and initView can look
     * up these views.
     */
    private val iBack = R.id.llBack
    private val iLogout = R.id.tvLogout
    private lateinit var rlProfileEdit: RelativeLayout
    private lateinit var tvContactAdmin: TextView
    private lateinit var llTeams: LinearLayout
    /**
     * Dropdown that opens when metTeam is clicked. Its adapter is filled only after
     * getTeamAndTagsDetails succeeds.
     */
    private var spnTeams: Spinner? = null
    internal lateinit var metTeam: MaterialEditText

    private lateinit var imgRightLockTeam: ImageView
    private lateinit var imgLeftTeam: ImageView


    /**
     * Ignores the passed layout id and always inflates the profile layout. It then binds views
     * before wiring listeners, because every setup call after initView reads lateinit views that
     * initView assigns.
     */
    override fun init(layoutResourceId: Int) {
        super.init(R.layout.activity_profile)
        appManager.logFirebaseEvent("hamburger_profile")
        initView()
        scrollProfile.isSmoothScrollingEnabled = true
        metRetypePassword.setOnEditorActionListener(this@ProfileActivity)
        // One shared listener (this) serves all of these views; onClick routes each click by view
        // id.
        Utils.setOnClickListener(
                this, findViewById(iBack), tvLogout, btnDoneEditing
                , profileRl, tvCancel, rlSignupDetails, metTeam, llEdit

        )
        setPasswordListener()
        setNewPasswordListener()
        setConfirmPasswordListener()
        setFloatingLabelText()
        setStrings()
        // Runs after the labels are set; it may hide the edit row and the picture edit controls,
        // depending on the agent rules.
        setAccessControl()
        setSubscriptionDetails()
    }

    /**
     * Shows the subscription block only when AppManager holds a plan and the fleet type equals 2.
     * Each row (validity, task count, name, description) appears only if its own data is present,
     * so a plan with none of them shows just the heading.
     */
    private fun setSubscriptionDetails() {

        // Reads AppManager's fleetInfo, not this activity's field, so the block follows the
        // singleton even when a bundle supplied a different profile.
        var plan = if (appManager.fleetInfo != null) {
            appManager.fleetInfo?.subscriptionPlan
        } else {
            null
        }
        if (plan != null) {
            if (appManager.fleetInfo?.fleetType == 2) {
                findViewById<TextView>(R.id.tvSubscriptionLabel).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvSubscriptionLabel).text = Restring.getString(this, R.string.subscription_details)
                val timeZoneMinutes = Dependencies.getTimeZoneInMinutes()
                val dateFormat = Dependencies.getDateFormat(this)
                val locale = Dependencies.getLocale(this)
                if (!Utils.isEmpty(plan.startDate) && !Utils.isEmpty(plan.endDate)) {
                    val etPlanValidity = findViewById<MaterialEditText>(R.id.etPlanValidity)
                    findViewById<View>(R.id.llPlanValidity).visibility = View.VISIBLE
                    etPlanValidity.setFloatingLabelText(Restring.getString(this, R.string.plan_validity))

                    // Identical raw strings are shown as they are. Otherwise both ends are shifted
                    // into the device time zone and formatted. If the two formatted texts are
                    // equal, only one is shown, so "X" appears instead of "X - X".
                    if (plan.startDate == plan.endDate) {
                        etPlanValidity.setText(plan.startDate)
                    } else {
                        val startDate = DateUtils.getInstance().convertTimeIntoTimezone(plan.startDate, timeZoneMinutes, this)
                        val endDate = DateUtils.getInstance().convertTimeIntoTimezone(plan.endDate, timeZoneMinutes, this)
                        val formattedStartDate = DateUtils.getInstance().getFormattedDate(startDate, dateFormat, locale)
                        val formattedEndDate = DateUtils.getInstance().getFormattedDate(endDate, dateFormat, locale)
                        if (formattedStartDate == formattedEndDate) {
                            etPlanValidity.setText(formattedStartDate)
                        } else {
                            etPlanValidity.setText(String.format("%s - %s", formattedStartDate, formattedEndDate))
                        }
                    }
                }
                if (plan.tasksCount != null) {
                    val etTaskCount = findViewById<MaterialEditText>(R.id.etTaskCount)
                    // A count of -1 shows the localized unlimited label instead of a number.
                    if (plan.tasksCount == -1) {
                        etTaskCount.setText(Restring.getString(this, R.string.unlimited))

                    } else
                        etTaskCount.setText(plan.tasksCount.toString())
                    var string = Restring.getString(this, R.string.max_number_of_tasks)

                    // For English only, the text matching R.string.task_en in the label is
                    // replaced with AppManager.callTaskas, and R.string.s_word is appended. Other
                    // languages keep the label as Restring returns it.
                    if (appManager.isEnglishLanguage(this)) {
                        string = string.replace(getString(R.string.task_en).toRegex(), appManager.callTaskas(this)) + getString(R.string.s_word)
                    }
                    etTaskCount.setFloatingLabelText(string)

                    findViewById<View>(R.id.llTaskCount).visibility = View.VISIBLE
                }
                if (!Utils.isEmpty(plan.planName)) {
                    val etPlanName = findViewById<MaterialEditText>(R.id.etPlanName)
                    etPlanName.setText(plan.planName)
                    etPlanName.setFloatingLabelText(Restring.getString(this, R.string.plan_name))

                    findViewById<View>(R.id.llPlanName).visibility = View.VISIBLE
                }
                if (!Utils.isEmpty(plan.planDescrption)) {
                    val etPlanDescription = findViewById<MaterialEditText>(R.id.etPlanDescription)
                    etPlanDescription.setText(plan.planDescrption)
                    etPlanDescription.setFloatingLabelText(Restring.getString(this, R.string.description))
                    findViewById<View>(R.id.llPlanDescription).visibility = View.VISIBLE
                }
            }
        }
    }


    /**
     * Binds every lateinit view from the inflated layout. Any setup method that reads one of these
     * fields before this runs throws UninitializedPropertyAccessException.
     */
    private fun initView() {
        imageUtils = ImageUtils(this)
        tvCancel = findViewById(R.id.tvCancel)
        rlProfileEdit = findViewById(R.id.rlProfileEdit)
        imgUserImage = findViewById(R.id.profileImg)
        loadingSpinner = findViewById(R.id.loading_spinner)
        tvContactAdmin = findViewById(R.id.tvContactAdmin)
        tvAccountDetails = findViewById(R.id.tvAccountDetails)
        llNewPassword = findViewById(R.id.llNewPassword)
        llRetypePassword = findViewById(R.id.llRetypePassword)
        metName = findViewById(R.id.metName)
        metEmail = findViewById(R.id.metEmail)
        metPassword = findViewById(R.id.metPassword)
        metPhone = findViewById(R.id.metPhone)
        metNewPassword = findViewById(R.id.metNewPassword)
        metRetypePassword = findViewById(R.id.metRetypePassword)
        btnDoneEditing = findViewById(R.id.btnDoneEditing)
        llEdit = findViewById(R.id.llEdit)
        // The name lock icon field is bound to the imgRightLockUser id.
        imgRightLockName = findViewById(R.id.imgRightLockUser)
        imgRightLockPassword = findViewById(R.id.imgRightLockPassword)
        imgRightLockPhone = findViewById(R.id.imgRightLockPhone)
        imgLeftPassword = findViewById(R.id.imgLeftPassword)
        imgLeftPhone = findViewById(R.id.imgLeftPhone)
        imgLeftUser = findViewById(R.id.imgLeftUser)
        scrollProfile = findViewById(R.id.scrollProfile)
        rlSignupDetails = findViewById(R.id.rlSignupdetails)
        tvCancel = findViewById(R.id.tvCancel)
        loadingSpinner = findViewById(R.id.loading_spinner)
        profileRl = findViewById(R.id.profileRl)
        tvLogout = findViewById(iLogout)
        tvAccountDetails = findViewById(R.id.tvAccountDetails)
        llNewPassword = findViewById(R.id.llNewPassword)
        llRetypePassword = findViewById(R.id.llRetypePassword)
        llTeams = findViewById(R.id.llTeams)
        metTeam = findViewById(R.id.metTeam)
        spnTeams = findViewById(R.id.spnTeams)
        imgRightLockTeam = findViewById(R.id.imgRightLockTeam)
        imgLeftTeam = findViewById(R.id.imgLeftTeam)

    }

    /**
     * With no agent rules, nothing changes and the layout defaults apply. Otherwise the picture
     * can be made unclickable with its edit badge hidden, and the edit row follows the
     * profile-data rule.
     */
    private fun setAccessControl() {
        val context = this@ProfileActivity
        if (AccessControl.getAgentRules(context) != null) {
            // Profile pic
            val isUpdateProfilePic = AccessControl.isUpdateProfilePic(context)
            if (!isUpdateProfilePic) {
                profileRl.isClickable = false
                rlProfileEdit.visibility = View.GONE
            }

            // Agent name,mobile,email
            val isUpdateProfileData = AccessControl.isUpdateProfileData(context)
            llEdit.visibility = if (isUpdateProfileData) View.VISIBLE else View.GONE
        }
    }

    /**
     * All labels and hints go through Restring.getString rather than plain resources, so each
     * field shows whatever Restring returns for this context.
     */
    private fun setFloatingLabelText() {
        val context = this@ProfileActivity
        metName.setFloatingLabelText(Restring.getString(context, R.string.name))
        metPhone.setFloatingLabelText(Restring.getString(context, R.string.phone))
        metEmail.setFloatingLabelText(Restring.getString(context, R.string.email))
        metPassword.setFloatingLabelText(Restring.getString(context, R.string.password_hint))
        metNewPassword.setFloatingLabelText(Restring.getString(context, R.string.new_password))
        metRetypePassword.setFloatingLabelText(Restring.getString(context, R.string.retype_new_password))
        // Hints
        metName.hint = Restring.getString(context, R.string.name)
        metPhone.hint = Restring.getString(context, R.string.phone)
        metEmail.hint = Restring.getString(context, R.string.email)
        metPassword.hint = Restring.getString(context, R.string.password_hint)
        metNewPassword.hint = Restring.getString(context, R.string.new_password)
        metRetypePassword.hint = Restring.getString(context, R.string.retype_new_password)
        btnDoneEditing.text = Restring.getString(context, R.string.save)
    }

    private fun setStrings() {
        (findViewById<View>(R.id.tvProfileTitle) as TextView).text = Restring.getString(this@ProfileActivity, R.string.my_profile)
        (findViewById<View>(R.id.tvEditLabel) as TextView).text = Restring.getString(this@ProfileActivity, R.string.edit)
        tvLogout.text = Restring.getString(this@ProfileActivity, R.string.logout)
        tvContactAdmin.text = Restring.getString(this@ProfileActivity, R.string.please_contact_system_administrator_to_update_your_profile_picture)
        tvCancel.text = Restring.getString(this@ProfileActivity, R.string.cancel)
        (findViewById<View>(R.id.tvAdditionalInfo) as TextView).text = Restring.getString(this@ProfileActivity, R.string.additional_info)
        tvAccountDetails.text = Restring.getString(this@ProfileActivity, R.string.account_details)
    }

    /**
     * Clears the current-password field's drawables first, so no eye icon shows until edit mode
     * adds one. Each click then toggles between masked input and plain text and swaps the show and
     * hide icons.
     */
    private fun setPasswordListener() {
        ViewUtils.setCompoundDrawables(0, 0, 0, 0, metPassword)
        metPassword.setOnClickListener {
            if (isPasswordShowing) {
                isPasswordShowing = false
                ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metPassword)
                metPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                isPasswordShowing = true
                ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metPassword)
                metPassword.inputType = InputType.TYPE_CLASS_TEXT
            }
            // Changing inputType can move the cursor, so it is placed back at the end of the text.
            metPassword.setSelection(metPassword.text!!.length)
        }
    }

    /**
     * Same toggle as the current-password field, applied to the new-password field and tracked by
     * isNewPasswordShowing.
     */
    private fun setNewPasswordListener() {
        metNewPassword.setOnClickListener {
            if (isNewPasswordShowing) {
                isNewPasswordShowing = false
                ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metNewPassword)
                metNewPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                isNewPasswordShowing = true
                ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metNewPassword)
                metNewPassword.inputType = InputType.TYPE_CLASS_TEXT
            }
            metNewPassword.setSelection(metNewPassword.text!!.length)
        }
    }

    /**
     * Same toggle for the retype field, tracked by isConfirmPasswordShowing.
     */
    private fun setConfirmPasswordListener() {
        metRetypePassword.setOnClickListener {
            if (isConfirmPasswordShowing) {
                isConfirmPasswordShowing = false
                ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metRetypePassword)
                metRetypePassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                isConfirmPasswordShowing = true
                ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metRetypePassword)
                metRetypePassword.inputType = InputType.TYPE_CLASS_TEXT
            }
            metRetypePassword.setSelection(metRetypePassword.text!!.length)
        }
    }

    /**
     * Prefers saved state, then intent extras, and falls back to AppManager's fleetInfo only when
     * both are null. A bundle without the FleetInfo key yields null, and the method returns with
     * the fields left as laid out.
     */
    override fun render(savedInstanceState: Bundle?) {
        val bundle = savedInstanceState ?: intent.extras

        fleetInfo = if (bundle != null) {
            bundle.getParcelable(FleetInfo::class.java.name)
        } else {
            AppManager.getInstance().fleetInfo
        }
        if (fleetInfo == null) {

            return
        }

        metName.setText(Utils.assign(fleetInfo?.name))
        metPhone.setText(Utils.assign(fleetInfo?.phone))
        var email = Utils.assign(fleetInfo?.email)
        // An empty email is replaced by the email label text, so the field never looks blank.
        if (email.isEmpty()) email = Restring.getString(this@ProfileActivity, R.string.email)
        metEmail.setText(email)
        val imageUrl = Utils.assign(fleetInfo?.fleet_image)
        val isSignUpEnabled = fleetInfo?.fleet_Signup == 1
        // The signup details row needs both fleet_Signup equal to 1 and signup enabled in
        // Dependencies.
        if (isSignUpEnabled && Dependencies.isSignupEnabled(this)) {
            rlSignupDetails.visibility = View.VISIBLE
        }
        if (imageUrl != null && imageUrl.isNotEmpty())
            PicassoUtils.loadCircularImage(imageUrl, imgUserImage, R.mipmap.profile_placeholder)
        // The team row and the team fetch both follow showTeam(). The team field stays disabled
        // until performEditAction enables it.
        llTeams.visibility = if (fleetInfo?.showTeam() == true) View.VISIBLE else View.GONE
        metTeam.isEnabled = false
        metTeam.setText(fleetInfo?.getSelectedTeam(this))

        if (fleetInfo?.showTeam() == true)
            getTeamAndTagsDetails()

    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.profileRl -> {
                // When face authentication is on and a face profile image already exists, the
                // picture cannot be changed here, and the contact-admin note appears instead.
                // Otherwise, face authentication limits the source to the camera with request code
                // 301, and without it the gallery picker opens.
                if (fleetInfo!!.isFaceAuthenticationEnabled) {
                    if (fleetInfo!!.isFaceProfileImageAvailable) {
                        tvContactAdmin.visibility = View.VISIBLE
                        return
                    }
                }
                appManager.logFirebaseEvent("open_profile_image_choser_dialog")
                Utils.hideSoftKeyboard(this)
                if (fleetInfo!!.isFaceAuthenticationEnabled) {
                    imageUtils?.cameraRequestCode = 301
                    imageUtils?.startCamera()
                } else
                    imageUtils?.pickImage()
            }
            iLogout -> appManager.askUserToLogout(this@ProfileActivity)
            iBack -> performBackAction()
            R.id.llEdit -> {
                appManager.logFirebaseEvent("hamburger_profile_edit")
                performEditAction()
            }

            R.id.btnDoneEditing -> updateProfile()
            R.id.tvCancel -> performCancelAction()
            R.id.rlSignupdetails -> signupData()
            // Disabled views get no clicks, so this only fires in edit mode. It opens the spinner,
            // whose selection writes back into metTeam.
            R.id.metTeam -> spnTeams?.performClick()
        }
    }

    /**
     * Hides the keyboard before the activity leaves the foreground.
     */
    override fun onPause() {
        Utils.hideSoftKeyboard(this)
        super.onPause()
    }

    /**
     * Switches to edit mode. The lock icons and edit row hide, the new-password rows and the save
     * button appear, and the three password fields are masked with show icons. All visibility
     * flags reset, so the first click on any password field reveals it.
     */
    private fun performEditAction() {
        tvCancel.visibility = View.VISIBLE
        ViewUtils.hide(imgRightLockPhone, imgRightLockPassword, imgRightLockName, imgRightLockTeam, llEdit)
        ViewUtils.show(llNewPassword, llRetypePassword, btnDoneEditing)
        ViewUtils.setFocusableInTouchMode(true, metName, metPhone, metPassword)
        ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metPassword, metNewPassword, metRetypePassword)
        ViewUtils.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, metPassword, metNewPassword, metRetypePassword)
        isPasswordShowing = false
        isConfirmPasswordShowing = false
        isNewPasswordShowing = false
        metName.requestFocus()
        metPassword.hint = Restring.getString(this@ProfileActivity, R.string.current_password)
        // performCancelAction fills this field with a sample value, so it is emptied here. If all
        // three password fields are still empty at save time, updateProfile treats the save as a
        // request with no password change.
        metPassword.setText("")
        metNewPassword.setText("")
        metRetypePassword.setText("")
        metTeam.isEnabled = true
        metTeam.setFloatingLabelText(Restring.getString(this@ProfileActivity, R.string.select_your_team))
        tvAccountDetails.text = Restring.getString(this@ProfileActivity, R.string.edit)
        tvAccountDetails.text = Restring.getString(this@ProfileActivity, R.string.edit_account_details)

        metName.requestFocus()
        Utils.showSoftKeyboard(this,metName)
        setEditIcons()
    }

    /**
     * Reverses performEditAction, hides the keyboard and scrolls to the top. It also restores name
     * and phone from fleetInfo, discarding unsaved edits. updateProfile also calls it when nothing
     * has changed.
     */
    internal fun performCancelAction() {
        ViewUtils.show(llEdit, imgRightLockPhone, imgRightLockPassword, imgRightLockName, imgRightLockTeam)
        ViewUtils.hide(tvCancel, llNewPassword, llRetypePassword, btnDoneEditing)
        ViewUtils.setFocusableInTouchMode(false, metName, metPhone, metPassword)
        ViewUtils.setCompoundDrawables(0, 0, 0, 0, metPassword)
        metPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        tvAccountDetails.text = Restring.getString(this@ProfileActivity, R.string.account_details)
        Utils.hideSoftKeyboard(this)
        setNormalIcons()
        metPassword.hint = Restring.getString(this@ProfileActivity, R.string.password_hint)
        // A sample string is shown masked in view mode in place of a password.
        metPassword.setText(Restring.getString(this@ProfileActivity, R.string.sample_password))
        metName.clearFocus()
        metPhone.clearFocus()
        metPassword.clearFocus()
        metTeam.isEnabled = false
        metTeam.setFloatingLabelText(Restring.getString(this@ProfileActivity, R.string.team))
        if (fleetInfo != null) {
            metName.setText(fleetInfo?.name)
            metPhone.setText(fleetInfo?.phone)
        }
        scrollProfile.smoothScrollTo(0, 0)
    }

    /**
     * Returns when the request came back with no permissions or every permission was granted. A
     * denied permission whose rationale should not be shown counts as permanently denied, and then
     * a single non-cancellable dialog offers the app's system settings page.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (permissions.isEmpty()) return
        if (!grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            var isNeverAskAgain = false
            for (permission in permissions) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                        Log.e("allowed", permission)
                    } else {
                        //set to never ask again
                        Log.e("set to never ask again", permission)
                        isNeverAskAgain = true
                    }
                } else {
                    Log.e("denied", permission)
                }
            }
            if (isNeverAskAgain && !isPermissionDialogShowing) {
                AlertDialog.Builder(this@ProfileActivity)
                        .setTitle("Permissions Required")
                        .setMessage("You have forcefully denied some of the required permissions " + "for this action. Please open settings, go to permissions and allow them.")
                        .setPositiveButton("Settings"
                        ) { _, _ ->
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", packageName, null))
                            // FLAG_ACTIVITY_NEW_TASK opens the settings screen in its own task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            isPermissionDialogShowing = false
                        }
                        .setNegativeButton("Cancel") { _, _ -> isPermissionDialogShowing = false }
                        .setCancelable(false)
                        .create()
                        .show()
                // Set right after show(), so later results add no dialog until a button clears the
                // flag.
                isPermissionDialogShowing = true
            }
        }
    }

    /**
     * Saved under the class-name key that render reads back, so the profile survives recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(FleetInfo::class.java.name, fleetInfo)
        super.onSaveInstanceState(outState)
    }

    /**
     * The back key takes the same path as the on-screen back button, including the wait while an
     * update runs.
     */
    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * Hands the current fleetInfo back as RESULT_OK under the FleetInfo class-name key, then exits
     * through Transition.
     */
    private fun performBackAction() {
        if (isProfileUpdating) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_updating_data_text), imgUserImage, 2)
        } else {
            Utils.hideSoftKeyboard(this)
            val bundle = Bundle()
            bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
            setResult(Activity.RESULT_OK, Intent().putExtras(bundle))
            Transition.exit(this@ProfileActivity)
        }
    }

    /**
     * Handles only successful results. Code 301 is the camera capture started in onClick, 302
     * copies the returned Uri into imageUtils before the same compress-and-upload path, and 508
     * replaces fleetInfo with the one in the returned data. Codes 302 and 508 expect data to be
     * present, and only IOException from the copy is caught.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                301 -> {
                    compressAndSaveImageBitmap()
                    appManager.logFirebaseEvent("profile_image_camera")
                }
                302 -> {
                    try {
                        imageUtils!!.copyFileFromUri(data!!.data)
                        compressAndSaveImageBitmap()
                        appManager.logFirebaseEvent("profile_image_gallery")
                    } catch (e: IOException) {
                        e.printStackTrace()

                    }
                }
                508 -> {
                    fleetInfo = data!!.getParcelableExtra(FleetInfo::class.java.name)
                }

            }
        }
    }


    /**
     * compressImage yields a file path, or null when the source can't be read; on null a snackbar
     * appears and nothing is uploaded. Otherwise the local file is shown at once, before the
     * upload completes.
     */
    private fun compressAndSaveImageBitmap() {
        val userImage = imageUtils!!.compressImage()
        if (userImage == null) {
            Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text), findViewById(R.id.rlParent), 0)
            return
        }
        PicassoUtils.loadCircularImage(userImage, imgUserImage, R.mipmap.profile_placeholder)
        uploadProfilePic(userImage)
    }

    /**
     * Sends the image as the multipart fleet_image file along with the session fields. timezone is
     * the negated Dependencies offset, so an offset of 330 is sent as -330.
     * UploadProfilePicResolver receives the path and this activity to handle the reply.
     */
    internal fun uploadProfilePic(userImage: String) {
        // Set before the call is queued, so back navigation is held while the request is running.
        isProfileUpdating = true
        loadingSpinner.visibility = View.VISIBLE

        val params = MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("timezone", -Dependencies.getTimeZoneInMinutes())
                .add("device_type", Dependencies.getDeviceType(this))
                .add("device_token", Dependencies.getDeviceToken(this))
                .addFile("fleet_image", File(userImage))
                .build()

        RestClient.getApiInterface(this).uploadProfilePic(params.map)
                .enqueue(UploadProfilePicResolver(this, userImage, this, false, false))
    }

    /**
     * Validates in a fixed order and stops at the first error: phone first, then name, then the
     * three password fields if any of them has text. With no password and an unchanged name, phone
     * and team, it leaves edit mode without sending anything.
     */
    internal fun updateProfile() {
        val context = this@ProfileActivity
        Utils.hideSoftKeyboard(context)

        // Keeps only digits and dots before validating and sending, so "+1 (555) 010" becomes
        // "1555010".
        val phoneNumber = Utils.get(metPhone).replace("[^\\d.]".toRegex(), "")
        if (!Utils.isValidPhoneNumber(phoneNumber)) {
            Utils.setErrorOn(metPhone, Restring.getString(this@ProfileActivity, R.string.invalid_phone_number))
            return
        }

        var newPassword: String? = null
        val name = Utils.get(metName)
        if (Utils.isEmpty(metName, Restring.getString(this@ProfileActivity, R.string.required))) return
        // The first part becomes first_name and the second, when present, last_name. A one-part
        // result sends an empty last name.
        val nameParts = Utils.splitViaFirstCharacter(name, ' ')
        val firstName = nameParts[0]
        val lastName = if (nameParts.size > 1) nameParts[1] else ""
        // Change checks compare against the fleetInfo that this screen loaded.
        val isNameChanged = name != Utils.assign(fleetInfo!!.name)
        val isPhoneChanged = phoneNumber != Utils.assign(fleetInfo!!.phone)
        val isTeamChanged = if (fleetInfo!!.showTeam()) {
            val team = fleetInfo!!.getSelectedTeam(this)
            team != metTeam.text.toString()
        } else false
        var oldPassword: String? = null
        var confirmPassword: String? = null
        // A password change is attempted when any of the three fields has text, and then all three
        // must be filled.
        val isPasswordAvailable = !(metPassword.text.toString() == "" && metNewPassword.text.toString() == "" && metRetypePassword.text.toString() == "")
        if (!isPasswordAvailable) {
            if (!isPhoneChanged && !isNameChanged && !isTeamChanged) {
                performCancelAction(); return
            }
        } else {
            if (Utils.areEmpty(metPassword, metNewPassword, metRetypePassword)) return
            oldPassword = Utils.get(metPassword)
            newPassword = Utils.get(metNewPassword)
            confirmPassword = Utils.get(metRetypePassword)
            // The trimmed new password must differ from the old one, be at least 6 characters
            // counted untrimmed, and match the trimmed confirmation. Every error appears on the
            // retype field. For example, "abcde " passes the length check with 6 characters.
            if (newPassword.trim { it <= ' ' } == oldPassword) {
                Utils.setErrorOn(metRetypePassword, Restring.getString(context, R.string.use_another_password))
                return
            }
            if (newPassword.length < 6) {
                Utils.setErrorOn(metRetypePassword, Restring.getString(context, R.string.password_too_short))
                return
            }
            if (confirmPassword.trim { it <= ' ' } != newPassword.trim { it <= ' ' }) {
                Utils.setErrorOn(metRetypePassword, Restring.getString(context, R.string.password_not_match))
                return
            }
            appManager.logFirebaseEvent("hamburger_password")
            appManager.logFirebaseEvent("hamburger_retype_password")
        }
        // Set only after validation passes, so a rejected form never blocks back navigation.
        isProfileUpdating = true


        if (isNameChanged) {
            appManager.logFirebaseEvent("hamburger_profile_edit_name")

        }
        if (isPhoneChanged) {
            appManager.logFirebaseEvent("hamburger_profile_edit_phone")
        }
        val commonParams = CommonParams.Builder()
        commonParams.add("access_token", Dependencies.getAccessToken(this))
        commonParams.add("timezone", -Dependencies.getTimeZoneInMinutes())
        commonParams.add("device_type", Dependencies.getDeviceType(this))
        commonParams.add("device_token", Dependencies.getDeviceToken(this))
        commonParams.add("username", name)
        commonParams.add("first_name", firstName)
        commonParams.add("last_name", lastName)
        commonParams.add("phone", phoneNumber)
        // Password fields are sent only after a password change has been validated; otherwise
        // oldPassword stays null.
        if (oldPassword != null) {
            commonParams.add("old_password", oldPassword)
            commonParams.add("new_password", newPassword)
        }
        // While the team field still shows the select placeholder, the R.string.empty resource is
        // sent instead of the placeholder text.
        val teamName = if (metTeam.text.toString() == Restring.getString(context, R.string.select_text))
            Restring.getString(context, R.string.empty)
        else metTeam.text
        commonParams.add("team", teamName)
        val params = commonParams.build()
        // UpdateProfileResolver receives the name and phone that were sent, along with this
        // activity.
        RestClient.getApiInterface(this@ProfileActivity).editProfile(params.map)
                .enqueue(UpdateProfileResolver(this, name, phoneNumber, this, true, false))
    }

    /**
     * Swaps the left icons to the non-light drawables while editing; setNormalIcons puts the light
     * set back for view mode.
     */
    private fun setEditIcons() {
        imgLeftPhone.setImageResource(R.drawable.ic_phone)
        imgLeftUser.setImageResource(R.drawable.ic_user)
        imgLeftPassword.setImageResource(R.drawable.ic_icon_lock_field)
        imgLeftTeam.setImageResource(R.drawable.team_icon)
    }

    private fun setNormalIcons() {
        imgLeftPhone.setImageResource(R.drawable.ic_phone_light)
        imgLeftUser.setImageResource(R.drawable.ic_user_light)
        imgLeftPassword.setImageResource(R.drawable.ic_icon_lock_field_light)
        imgLeftTeam.setImageResource(R.drawable.team_icon_light)
    }

    /**
     * Only the retype field gets this listener, in init, so Done there saves as if Save were
     * tapped. Returning false leaves the event unconsumed.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) btnDoneEditing.performClick()
        return false
    }

    /**
     * Fetches the signup template for this fleet. When it has items, it opens VerificationActivity
     * for result with code 530 and passes fleetInfo, the items, the template name, the edit flag
     * and a marker that the call came from this screen. An empty template shows a no-data snackbar
     * instead.
     */
    private fun signupData() {
        val params = CommonParams.Builder().add("fleet_access_token", Dependencies.getAccessToken(this))
                .add("fleet_id", Utils.toInt(fleetInfo!!.fleet_id))
                .add("mobile_device", 1)
                .build()

        RestClient.getApiInterface(this).viewSignupFleet(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse?) {
                val data = commonResponse?.toResponseModel(SignupTemplateData::class.java) as SignupTemplateData
                if (data.signup_template_items != null && !data.signup_template_items.isEmpty()) {
                    val bundle = Bundle()
                    // Changes this screen's fleetInfo before bundling it, so the team flag from
                    // the reply also stays here.
                    fleetInfo!!.setIsTeamenabled(data.isTeamEnabled)
                    bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                    bundle.putParcelableArrayList(UniversalPojo::class.java.name, data.signup_template_items)
                    bundle.putString(SignupTemplateData::class.java.name, data.signup_template_name)
                    bundle.putBoolean(ProfileActivity::class.java.name, true)
                    bundle.putBoolean("is_editable", data.isEditable)
                    Transition.transitForResult(this@ProfileActivity, VerificationActivity::class.java, 530, bundle)
                } else
                    Utils.snackBar(this@ProfileActivity, Restring.getString(this@ProfileActivity, R.string.no_data_found), rlSignupDetails, 0)
            }

            override fun failure(error: APIError<*>) {
                error.message
            }
        })
    }

    /**
     * Runs from render when teams are shown. The failure handler is empty, so on failure the
     * spinner stays unfilled and metTeam keeps the text render set.
     */
    private fun getTeamAndTagsDetails() {
        val params = CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this)).build()
        RestClient.getApiInterface(this)
                .getTeamTagsOnSignup(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
                    override fun success(commonResponse: CommonResponse?) {
                        setTeams(commonResponse?.toResponseModel(UniversalPojo::class.java) as UniversalPojo)
                    }

                    override fun failure(error: APIError<*>?) {
                    }
                })
    }

    /**
     * Fills the spinner with the team names and preselects the one equal to fleetInfo's selected
     * team, compared trimmed and case-insensitively. If several match, the last wins; with no
     * match, index 0 is used. For example, ["North", "south "] with "South" selects index 1.
     */
    private fun setTeams(pojo: UniversalPojo) {

        val dropdownList = pojo.teams
        spnTeams!!.adapter = ArrayAdapter<String>(this, R.layout.layout_custom_field_drop_down_list_item, dropdownList)

        spnTeams!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
            ) {
                // Copies the chosen team name into metTeam, which updateProfile compares and
                // sends.
                metTeam.setText(dropdownList[position])
            }
            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }
        var selectedItem = 0
        for (i in dropdownList.indices) {
            if (fleetInfo!!.getSelectedTeam(this).trim { it <= ' ' }.equals(dropdownList[i].trim { it <= ' ' }, ignoreCase = true)) {
                selectedItem = i
            }
        }
        spnTeams!!.setSelection(selectedItem)

    }

}
