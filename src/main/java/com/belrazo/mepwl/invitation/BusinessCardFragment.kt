/*
 * Shows an invited person's card, reached from a link or a QR code, and offers to connect, create
 * an account or log in. onCreate reads the token, the QR flag and the member ids from the
 * arguments and builds a BusinessCardPresenterImpl. onViewCreated binds the views and only then
 * attaches the fragment as the presenter's InvitationView. The presenter then calls back to fill
 * either the valid card group or the invalid card group, or to finish the activity, open a chat or
 * start sign-up. The presenter is detached in onDestroyView and cleaned up in onDestroy.
 */
package com.belrazo.mepwl.invitation

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.belrazo.binder.core.theme.ThemeManager
import com.belrazo.binder.flags.FeatureFlags
import com.belrazo.binder.core.base.BaseActivity
import com.belrazo.binder.core.base.BaseFragment
import com.belrazo.binder.core.settings.AppSettings
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.model.entity.OrgUser
import com.belrazo.binder.model.entity.UserRelation
import com.belrazo.binder.ui.app.BinderAppManager
import com.belrazo.binder.ui.common.CommonDialog
import com.belrazo.binder.ui.util.AppUtils
import com.belrazo.binder.ui.util.AvatarUtils
import com.belrazo.binder.ui.util.ContactNameUtils
import com.belrazo.core.CoreSdk
import com.belrazo.mepsdk.MEPClient
import com.belrazo.mepsdk.util.GroupJoinHandler
import com.belrazo.mepsdk.util.PoweredByLogo
import com.belrazo.mepsdk.widget.MXCompoundedLogoView
import com.belrazo.mepwl.R
import com.belrazo.mepwl.onboarding.OnBoardingActivity

class BusinessCardFragment : BaseFragment(), InvitationView, BaseActivity.ItemChangeListener {
    /**
     * Read from the "qr_token" argument and handed both to the presenter and to the login intent
     * in launchOnBoarding.
     */
    private var qrToken: String? = null
    /**
     * Chooses between QR-code wording and link wording on the invalid card.
     */
    private var isQrCode: Boolean = false
    /**
     * Set only by a positive click on the leave dialog; once true, onBackPressed stops
     * intercepting for the rest of the fragment's life.
     */
    private var leaveConfirmed: Boolean = false
    private lateinit var presenter: InvitationPresenter

    private lateinit var scrollView: ScrollView
    private lateinit var cardGroup: View
    private lateinit var invalidCardGroup: View
    /**
     * Nullable but dereferenced with !! in showInvitee and showLoading, so those callbacks must
     * not run before onViewCreated assigns it.
     */
    private var logoView: MXCompoundedLogoView? = null
    private lateinit var avatarView: ImageView
    private lateinit var nameView: TextView
    private lateinit var titleView: TextView
    private lateinit var textView: TextView
    private lateinit var subtextView: TextView
    private lateinit var loginLinkView: TextView
    private lateinit var connectButton: Button

    /**
     * The fragment itself is the positive-button listener, and the "dlg_leave" tag is what
     * onClickPositive matches to recognise this dialog.
     */
    private fun showLeaveDialog() {
        activity?.let {
            val builder = CommonDialog.AlertDialogBuilder(it)
            builder.setTitle(R.string.Leave_This_Page)
            builder.setMessage(R.string.This_page_may_not_be_recovered_if_you_leave_now)
            builder.setPositiveButton(R.string.Leave, this, BinderAppManager.getColor2(R.color.mxColorDanger))
            builder.setNegativeButton(R.string.Cancel)
            super.showDialog(builder.create(), "dlg_leave")
        }
    }

    private fun launchOnBoarding() {
        activity?.let {
            // Only qrToken and the trailing true are passed; the other three arguments are null.
            it.startActivity(OnBoardingActivity.createLoginIntent(activity, null, null, null, qrToken,
                    true))
        }
    }

    /**
     * Builds "Already have an account" plus a space plus the given string, and makes only the part
     * after the prefix clickable. For example, a 24-character prefix and a 6-character link text
     * give a span from 24 to 30. LinkMovementMethod is required, or the ClickableSpan never
     * receives taps.
     */
    private fun setLoginLink(resId: Int) {
        val prefix = resources.getString(R.string.Already_have_an_account) + " "
        val text = prefix + resources.getString(resId)
        val spannable = SpannableString(text)

        val linkClickListener = object : ClickableSpan() {
            override fun onClick(widget: View) {
                launchOnBoarding()
            }

            // Draws the link in the theme's primary colour with an underline, instead of the
            // default link style.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ThemeManager.getInstance().primaryColor
                ds.isUnderlineText = true
            }
        }
        spannable.setSpan(linkClickListener, prefix.length, text.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        loginLinkView.text = spannable
        loginLinkView.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun showInvitee(member: OrgUser, token: String) {
        invalidCardGroup.visibility = View.GONE
        cardGroup.visibility = View.VISIBLE
        // Falls back from the member's avatar URI to an initials URI. If both are null, the
        // default drawable is loaded directly with no placeholder.
        val uri: Uri? = AvatarUtils.buildMemberUri(member, token) ?: AvatarUtils.getInitialsUri(member)
        if (uri == null) {
            Glide.with(this@BusinessCardFragment)
                    .load(R.drawable.user_default_avatar)
                    .into(avatarView)
        } else {
            Glide.with(this@BusinessCardFragment)
                    .load(uri)
                    .apply(com.bumptech.glide.request.RequestOptions.placeholderOf(R.drawable.user_default_avatar))
                    .into(avatarView)
        }
        val name = ContactNameUtils.getNameOrDefault(member)
        nameView.text = name
        val title = member.title
        titleView.text = title
        // A null or empty title hides the row, so no blank line is left under the name.
        titleView.visibility = if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE
        val group = CoreSdk.getInstance().groupManager.group
        val onlineBilling = group.isOnlineBilling
        logoView!!.setupLogo(Gravity.CENTER, onlineBilling, FeatureFlags.getInstance().isEnabled(R.bool.enable_site_name))
        val groupName = group.displayName
        // The two strings take their arguments in different orders: the site-name variant uses
        // group name, app name, then member name, while the other uses member name, then group
        // name.
        if (AppUtils.isSiteNameEnabled(context)) {
            textView.text = resources.getString(R.string.Connect_with_on_the_app_m0,  groupName, getString(R.string.app_name), name)
        } else {
            textView.text = resources.getString(R.string.Connect_with_on_the_app, name, groupName)
        }
        subtextView.visibility = View.GONE
        // A linked client sees Connect, hidden for the user's own card, and no login link. An
        // unlinked client gets the create-account label plus the "Log in to connect" link.
        if (MEPClient.isLinked()) {
            if (member.isMyself) {
                connectButton.visibility = View.GONE
            } else {
                connectButton.setText(R.string.Connect)
                connectButton.visibility = View.VISIBLE
            }
            loginLinkView.visibility = View.GONE
        } else {
            connectButton.setText(R.string.Create_Account_to_Connect)
            connectButton.visibility = View.VISIBLE
            loginLinkView.visibility = View.VISIBLE

            setLoginLink(R.string.Log_in_to_connect)
        }

        // Adds elevation to the card only on API 29 and up, and only in dark mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context != null && AppUtils.isDarkMode(context)) {
            cardGroup.elevation = 12.0f
        }
    }

    /**
     * Despite its name, this shows the invalid card group: the valid card is hidden, and link or
     * QR-code error text is shown according to isQrCode, with Create Account and a plain "Log in"
     * link.
     */
    override fun showLoading() {
        cardGroup.visibility = View.GONE
        invalidCardGroup.visibility = View.VISIBLE
        val group = CoreSdk.getInstance().groupManager.group
        val onlineBilling = group.isOnlineBilling
        logoView!!.setupLogo(Gravity.CENTER, onlineBilling, FeatureFlags.getInstance().isEnabled(R.bool.enable_site_name))
        if (isQrCode) {
            textView.setText(R.string.Invalid_QR_Code)
            subtextView.setText(R.string.We_were_unable_to_recognize_the_QR_code)
        } else {
            textView.setText(R.string.Invalid_Link)
            subtextView.setText(R.string.We_were_unable_to_recognize_the_link)
        }
        connectButton.setText(R.string.Create_Account)
        connectButton.visibility = View.VISIBLE
        loginLinkView.visibility = View.VISIBLE

        setLoginLink(R.string.Log_in)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context != null && AppUtils.isDarkMode(context)) {
            invalidCardGroup.elevation = 12.0f
        }
    }

    /**
     * Closes the activity before showing the connected toast.
     */
    override fun showUser(relation: UserRelation) {
        activity?.finish()
        GroupJoinHandler.showConnectedToast(relation)
    }

    /**
     * Same as showUser, but with the already-connected toast.
     */
    override fun showContact(relation: UserRelation) {
        activity?.finish()
        GroupJoinHandler.showAlreadyConnectedToast(relation)
    }

    /**
     * Opens the chat for binderId with 0 and null, then finishes this activity.
     */
    override fun showError(binderId: String) {
        MEPClient.openChat(binderId, 0, null)
        activity?.finish()
    }

    /**
     * Starts sign-up with the token but leaves this activity open underneath.
     */
    override fun showMessage(token: String) {
        activity?.let {
            val intent = OnBoardingActivity.createSignUpIntent(it, token, false)
            it.startActivity(intent)
        }
    }

    /**
     * Error code 200 shows the no-internet alert, and any other value shows the generic alert.
     * Nothing is shown when the fragment is detached.
     */
    override fun showErrorRes(error: Int) {
        activity?.let {
            if (error == 200) {
                AppUtils.showNoInternetAlert(it, null)
            } else {
                AppUtils.showSomethingWentWrongAlert(it, null)
            }
        }
    }

    // Ask for confirmation before leaving, unless the user already confirmed.
    override fun onBackPressed(): Boolean {
        return if (leaveConfirmed) {
            false
        } else {
            showLeaveDialog()
            true
        }
    }

    /**
     * Calls super first, then acts only for the leave dialog's tag, so other dialogs' positive
     * clicks are ignored here.
     */
    override fun onClickPositive(dialog: CommonDialog) {
        super.onClickPositive(dialog)
        if ("dlg_leave" == dialog.tag) {
            // The flag must be set before onBackPressed, so that onBackPressed returns
            // false and the back press goes through instead of showing the dialog again.
            leaveConfirmed = true
            activity?.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        qrToken = arguments?.getString("qr_token")
        isQrCode = arguments?.getBoolean("is_qr_code", false) ?: false
        val objectId: String? = arguments?.getString("object_id")
        val itemId: String? = arguments?.getString("item_id")
        var member: OrgUser? = null
        // A member is built only when both ids are non-empty; otherwise the presenter receives a
        // null member.
        if (!objectId.isNullOrEmpty() && !itemId.isNullOrEmpty()) {
            member = OrgUser(objectId, itemId)
        }
        presenter = BusinessCardPresenterImpl(qrToken, member)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_business_card, container, false)
    }

    /**
     * cleanup runs once per fragment, while detachView runs each time the view is destroyed, which
     * can happen more than once.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.cleanup()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with attachView in onViewCreated, so the presenter does not update views that no
        // longer exist.
        presenter.detachView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar: Toolbar = view.findViewById(R.id.business_card_toolbar)

        // The site-name setting picks the clr_m0_onboarding_background colour for both the toolbar and
        // the scroll view.
        if (AppUtils.isSiteNameEnabled(context)) {
            toolbar.setBackgroundColor(ContextCompat.getColor(context!!, R.color.clr_m0_onboarding_background))
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(context!!, R.color.clr_onboarding_background))
        }
        // Navigation taps go through the activity's back handling, the same route as a hardware
        // back press, rather than finishing directly.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.onBackPressed()
            }
        })
        scrollView = view.findViewById(R.id.scrollview)

        if (AppUtils.isSiteNameEnabled(context)) {
            scrollView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.clr_m0_onboarding_background))
        } else {
            scrollView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.clr_onboarding_background))
        }

        cardGroup = view.findViewById(R.id.business_card_group)
        invalidCardGroup = view.findViewById(R.id.business_card_invalid_group)
        logoView = view.findViewById(R.id.business_card_logo)
        avatarView = view.findViewById(R.id.business_card_avatar)
        nameView = view.findViewById(R.id.business_card_name)
        titleView = view.findViewById(R.id.business_card_title)

        textView = view.findViewById(R.id.business_card_text)
        subtextView = view.findViewById(R.id.business_card_subtext)
        loginLinkView = view.findViewById(R.id.business_card_login_link)

        connectButton = view.findViewById(R.id.business_card_connect)
        // Tapping the connect button calls presenter.cancel(); the presenter's result arrives
        // through one of the callbacks above.
        connectButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                presenter.cancel()
            }
        })
        val watermarkView: ImageView = view.findViewById(R.id.business_card_watermark)
        PoweredByLogo.showPoweredByLogo(watermarkView, BinderAppManager.getAppContext())
        watermarkView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                PoweredByLogo.openLogoLink(activity, true)
            }
        })
        // Visibility follows AppSettings each time the view is created; the click listener stays
        // set even when the watermark is hidden.
        watermarkView.visibility = if (AppSettings.getInstance().isPoweredByHidden)  View.GONE else View.VISIBLE

        // Scroll listeners exist only from API 23. Elevation changes only when scrolling crosses
        // the top: it becomes 4dp on leaving scrollY 0 and 0 on returning to it, and scrolls
        // between non-zero offsets change nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(object : View.OnScrollChangeListener {
                override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                    if (scrollY == 0 && oldScrollY != 0) {
                        toolbar.elevation = 0.0f
                    } else if (scrollY != 0 && oldScrollY == 0) {
                        toolbar.elevation = UiUtils.dpToPx(context, 4.0f).toFloat()
                    }
                }
            })
        }

        // Attaching last ensures every lateinit view and logoView is assigned before the presenter
        // can call back.
        presenter.attachView(this)
    }

    companion object {
        @JvmField
        val TAG: String = BusinessCardFragment::class.java.simpleName

        /**
         * Writes the same keys that onCreate reads. The member ids are stored only for a non-null
         * member, so onCreate then finds them missing and passes a null member.
         */
        @JvmStatic
        fun newInstance( qrToken: String?, member: OrgUser?, isQrCode: Boolean): BusinessCardFragment {
            val fragment = BusinessCardFragment()
            val args = Bundle()
            args.putString("qr_token", qrToken)
            if (member != null) {
                args.putString("object_id", member.objectId)
                args.putString("item_id", member.id)
            }
            args.putBoolean("is_qr_code", isQrCode)
            fragment.arguments = args
            return fragment
        }
    }
}
