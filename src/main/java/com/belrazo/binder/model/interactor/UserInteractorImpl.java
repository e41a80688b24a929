package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;

import java.util.UUID;

/**
 * Sign-in, sign-up, verification codes and password reset against the server, through the
 * session's ApiClient. Verification codes go to an email or a phone number, with code_type 1 for
 * sign-up and 2 for a password reset; the account a code proves is reported as an OrgUser, null
 * when no account has that email or phone number.
 */
class UserInteractorImpl implements UserInteractor {
    static final UserInteractor INSTANCE = new UserInteractorImpl();

    private static Request newRequest(String type) {
        Request request = new Request(type);
        request.setRequestId(UUID.randomUUID().toString());
        return request;
    }

    /**
     * The account goes under phone_number or email.
     */
    private static void addAccount(Request request, String account, boolean isPhoneNumber) {
        request.addDataItem(isPhoneNumber ? "phone_number" : "email", account);
    }

    private static void addIfNotEmpty(Request request, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            request.addDataItem(key, value);
        }
    }

    private void send(Request request, final ResultCallback<Void> callback) {
        SessionManager.getApiClient().sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Completes with the OrgUser whose user_id the response carries, or null when it has none.
     */
    private void sendForUser(Request request, final ResultCallback<OrgUser> callback) {
        SessionManager.getApiClient().sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (callback == null) {
                    return;
                }
                if (!response.isSuccess()) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                    return;
                }
                ResponseData data = response.getData();
                String userId = data == null ? null : data.getString("user_id");
                callback.onCompleted(TextUtils.isEmpty(userId) ? null : new OrgUser(userId, ""));
            }
        });
    }

    /**
     * Reads the password rules: character, lowercase, uppercase, digit, special and
     * special_characters.
     */
    @Override
    public void getConfig(final ResultCallback<ResponseData> callback) {
        SessionManager.getApiClient().sendRequest(newRequest("READ_PASSWORD_RULE"), new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    callback.onCompleted(response.getData());
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Checks the code sent to a phone number.
     */
    @Override
    public void getUserByEmail(String phoneNumber, String code, ResultCallback<OrgUser> callback) {
        Request request = newRequest("VERIFY_CODE");
        addAccount(request, phoneNumber, true);
        request.addDataItem("verification_code", code);
        sendForUser(request, callback);
    }

    /**
     * Sets a new password with the code sent to the email or phone number.
     */
    @Override
    public void resetPassword(String account, boolean isPhoneNumber, String code, String password,
            ResultCallback<Void> callback) {
        Request request = newRequest("RESET_PASSWORD");
        addAccount(request, account, isPhoneNumber);
        request.addDataItem("verification_code", code);
        request.addDataItem("password", password);
        send(request, callback);
    }

    /**
     * Sends a verification code to an email address.
     */
    @Override
    public void setUserRole(String email, String qrToken, int codeType, ResultCallback<Void> callback) {
        sendVerificationCode(email, false, qrToken, codeType, callback);
    }

    private void sendVerificationCode(String account, boolean isPhoneNumber, String qrToken, int codeType,
            ResultCallback<Void> callback) {
        Request request = newRequest("SEND_VERIFICATION_CODE");
        addAccount(request, account, isPhoneNumber);
        request.addDataItem("code_type", codeType);
        addIfNotEmpty(request, "qr_token", qrToken);
        send(request, callback);
    }

    /**
     * The user a change-password email token was issued for.
     */
    @Override
    public void decodeEmailToken(String token, ResultCallback<OrgUser> callback) {
        Request request = newRequest("DECODE_EMAIL_TOKEN");
        request.addDataItem("token", token);
        sendForUser(request, callback);
    }

    /**
     * Checks the code sent to an email address.
     */
    @Override
    public void getUserByToken(String email, String code, ResultCallback<OrgUser> callback) {
        Request request = newRequest("VERIFY_CODE");
        addAccount(request, email, false);
        request.addDataItem("verification_code", code);
        sendForUser(request, callback);
    }

    @Override
    public void linkWithAccessToken(String accessToken, ResultCallback<Void> callback) {
        Request request = newRequest("LOGIN_WITH_ACCESS_TOKEN");
        request.addDataItem("access_token", accessToken);
        send(request, callback);
    }

    /**
     * Signs up the user a sign-up link was issued for; the email wins over the phone number.
     */
    @Override
    public void createUser(String email, String phoneNumber, String password, String token, String firstName,
            String lastName, String title, String qrToken, ResultCallback<Void> callback) {
        Request request = newRequest("SIGN_UP");
        if (!TextUtils.isEmpty(email)) {
            request.addDataItem("email", email);
        } else {
            request.addDataItem("phone_number", phoneNumber);
        }
        request.addDataItem("password", password);
        request.addDataItem("token", token);
        addIfNotEmpty(request, "first_name", firstName);
        addIfNotEmpty(request, "last_name", lastName);
        addIfNotEmpty(request, "title", title);
        addIfNotEmpty(request, "qr_token", qrToken);
        send(request, callback);
    }

    /**
     * Signs in with an email or a phone number and the password.
     */
    @Override
    public void login(String email, String phoneNumber, String password, String deviceId, boolean forceLink,
            ResultCallback<Void> callback) {
        Request request = newRequest("LOGIN");
        addIfNotEmpty(request, "email", email);
        addIfNotEmpty(request, "phone_number", phoneNumber);
        request.addDataItem("password", password);
        addIfNotEmpty(request, "device_id", deviceId);
        request.addDataItem("force_link", forceLink);
        send(request, callback);
    }

    /**
     * The org's identity providers for single sign-on.
     */
    @Override
    public void fetchSsoOption(final ResultCallback<SsoOption> callback) {
        SessionManager.getApiClient().sendRequest(newRequest("READ_SSO_OPTIONS"), new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (callback == null) {
                    return;
                }
                if (!response.isSuccess()) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                    return;
                }
                ResponseData data = response.getData();
                callback.onCompleted(data == null ? new SsoOption() : new SsoOption(data.getString("internal_idp_name"),
                        data.getString("internal_idp_id"), data.getString("client_idp_name"),
                        data.getString("client_idp_id")));
            }
        });
    }

    /**
     * Signs up with the verification code; qrToken is the invitation this user came with.
     */
    @Override
    public void registerUser(String account, boolean isPhoneNumber, String password, String firstName,
            String lastName, String qrToken, String code, ResultCallback<Void> callback) {
        Request request = signUpWithCode(account, isPhoneNumber, password, firstName, lastName, code);
        addIfNotEmpty(request, "qr_token", qrToken);
        send(request, callback);
    }

    private Request signUpWithCode(String account, boolean isPhoneNumber, String password, String firstName,
            String lastName, String code) {
        Request request = newRequest("SIGN_UP");
        addAccount(request, account, isPhoneNumber);
        request.addDataItem("password", password);
        request.addDataItem("verification_code", code);
        addIfNotEmpty(request, "first_name", firstName);
        addIfNotEmpty(request, "last_name", lastName);
        return request;
    }

    /**
     * Sends a message to the support team.
     */
    @Override
    public void resetPassword(String email, String name, String message, ResultCallback<Void> callback) {
        Request request = newRequest("CONTACT_SUPPORT");
        request.addDataItem("email", email);
        request.addDataItem("name", name);
        request.addDataItem("message", message);
        send(request, callback);
    }

    /**
     * Signs up a new org owner with the verification code, the job title and a referral code.
     */
    @Override
    public void updateAccount(String account, boolean isPhoneNumber, String password, String firstName,
            String lastName, String title, String referralCode, String code, ResultCallback<Void> callback) {
        Request request = signUpWithCode(account, isPhoneNumber, password, firstName, lastName, code);
        addIfNotEmpty(request, "title", title);
        addIfNotEmpty(request, "referral_code", referralCode);
        send(request, callback);
    }

    /**
     * Sends a verification code to a phone number.
     */
    @Override
    public void setNotificationLevel(String phoneNumber, String qrToken, int codeType, ResultCallback<Void> callback) {
        sendVerificationCode(phoneNumber, true, qrToken, codeType, callback);
    }

    /**
     * Sets a new password with the token of a change-password link.
     */
    @Override
    public void verifyCode(String token, String password, ResultCallback<Void> callback) {
        Request request = newRequest("RESET_PASSWORD");
        request.addDataItem("token", token);
        request.addDataItem("password", password);
        send(request, callback);
    }
}
