package com.belrazo.mepwl;

import com.belrazo.console.Device;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;

import org.junit.rules.ExternalResource;

/**
 * The phone with a seed user signed in from the launcher (AppStartTest.logIn) to a paid org, so
 * that home is not covered by the billing sheet; switched off and the org unpaid again after.
 */
public class PaidHome extends ExternalResource {
    private final String email;
    private final String password;
    public Device device;

    public PaidHome(String email, String password) {
        this.email = email;
        this.password = password;
    }

    @Override
    protected void before() throws Throwable {
        MxBinderSdkCoreWrapper.setSubscriptionStatus(100);
        device = Device.boot(System.out);
        AppStartTest.logIn(device, email, password);
    }

    @Override
    protected void after() {
        if (device != null) {
            device.close();
        }
        MxBinderSdkCoreWrapper.setSubscriptionStatus(300);
    }
}
