/*
 * Shows the invalid-link screen. The toolbar's navigation button closes the host activity, and the
 * button offers to email the group's support address.
 */
package com.belrazo.mepwl.integration

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.core.CoreSdk
import com.belrazo.mepwl.R
import com.belrazo.binder.ui.util.AppUtils

class InvalidLinkFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_invalid_link, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.invalid_link_toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.let { it.finish() }
            }
        })

        view.findViewById<Button>(R.id.invalid_link_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                mailContactProvider()
            }
        })
    }

    private fun mailContactProvider() {

        // Stops when the fragment is no longer attached, since activity is null then.
        val activity = activity?.let { it } ?: return

        val supportEmail = CoreSdk.getInstance().groupManager.group.supportEmailAddress
        // When no support address is configured, the button does nothing.
        if (TextUtils.isEmpty(supportEmail)) {
            return
        }

        // ACTION_SENDTO with a mailto: uri limits the choice to email apps.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:$supportEmail")
        }

        // The mail app is started and the activity closed only if some app can resolve the intent;
        // otherwise the tap is silently ignored.
        if (AppUtils.isIntentResolvable(activity, intent)) {
            startActivity(intent)
            activity.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
