package com.belrazo.mepwl;

import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;

import org.junit.rules.ExternalResource;

/**
 * The phone with a seed user signed in from the launcher (AppStartTest.logIn) to a paid org, so
 * that home is not covered by the billing sheet; switched off and the org unpaid again after. A test
 * that needs the phone set up before the log-in (a file on it, its place) does it in beforeLogIn.
 * Made without a user, it only pays the org (the billing sheet covers every screen of an unpaid
 * org) for a test that boots the phone and signs in itself.
 */
public class PaidHome extends ExternalResource {
    private final String email;
    private final String password;
    public Device device;

    public PaidHome(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public PaidHome() {
        this(null, null);
    }

    @Override
    protected void before() throws Throwable {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
        if (email == null) {
            return;
        }
        device = Device.boot(System.out);
        beforeLogIn();
        AppStartTest.logIn(device, email, password);
    }

    protected void beforeLogIn() throws Exception {
    }

    /** Opens the chat's add menu (a tap on an entry past the screen's edge swipes the menu to it). */
    public void addMenu(String chat) throws Exception {
        device.tap(chat);
        device.tap("iv_addbutton");
    }

    @Override
    protected void after() {
        if (device != null) {
            device.close();
        }
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
    }
}
