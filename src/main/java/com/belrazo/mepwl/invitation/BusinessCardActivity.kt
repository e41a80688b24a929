/*
 * Shows a business card screen by turning launch extras into a single fragment inside
 * fragment_container. The companion newIntent writes the token, the member's objectId and id, and
 * the QR flag as extras. handleIntent reads them back on first creation and on every later
 * onNewIntent, closing the activity when the token is missing or empty. Back presses go to the
 * shown fragment first and fall through to the default only when it does not consume them.
 */
package com.belrazo.mepwl.invitation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import com.belrazo.binder.core.base.BaseActivity
import com.belrazo.binder.model.entity.OrgUser
import com.belrazo.mepwl.R

class BusinessCardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wl_activity_business_card)

        // Only on a fresh start, since after recreation the fragment manager restores the previous
        // fragment and its state.
        if (savedInstanceState == null) {
            handleIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) {
            this.finish()
            return
        }
        // A null or empty token ends the screen instead of showing a card.
        val token = intent.getStringExtra("token")
        if (TextUtils.isEmpty(token)) {
            this.finish()
        } else {
            val groupId = intent.getStringExtra("group_id")
            val memberId = intent.getStringExtra("member_id")
            val isQrCode = intent.getBooleanExtra("is_qr_code", false)
            // A member is built only when both ids are non-empty; group_id "g1" with no member_id
            // gives a null member.
            val member = if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(memberId)) OrgUser(groupId, memberId) else null
            showCardFragment(token, member, isQrCode)
        }
    }

    private fun showCardFragment(token: String?, member: OrgUser?, isQrCode: Boolean) {
        val trans = supportFragmentManager.beginTransaction()
        // Replace, not add, so a card from a new intent swaps out the old one instead of stacking
        // over it.
        trans.replace(R.id.fragment_container, BusinessCardFragment.newInstance(token, member, isQrCode))
        trans.commit()
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        // Give the current fragment the chance to consume the back press first
        if (fragment is BaseActivity.ItemChangeListener) {
            // A false return means the fragment did not consume the press, so the default back
            // handling runs.
            if (!fragment.onBackPressed()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        @JvmStatic
        fun newIntent(
            ctx: Context, token: String?, member: OrgUser?,
            isQrCode: Boolean
        ): Intent {
            val intent = Intent(ctx, BusinessCardActivity::class.java)
            intent.putExtra("token", token)
            // With a null member neither id is written, so handleIntent reads both back as null
            // and passes a null member.
            if (member != null) {
                intent.putExtra("group_id", member.objectId)
                intent.putExtra("member_id", member.id)
            }
            intent.putExtra("is_qr_code", isQrCode)
            return intent
        }
    }
}
