/*
 * Declares account, login and password operations for organisation users, each reporting through a
 * ResultCallback. Callers reach the implementation through getInstance, which hands back
 * UserInteractorImpl's INSTANCE field rather than constructing anything. resetPassword is
 * overloaded: one form takes encoded data, a merge flag, a password and a token, and the other
 * takes a login, a token and a keyword.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.isdk.protocol.ResponseData;

public interface UserInteractor {
    /**
     * A static method on the interface, so callers need no reference to the implementing class.
     * Every call returns whatever UserInteractorImpl.INSTANCE holds.
     */
    static UserInteractor getInstance() {
        return UserInteractorImpl.INSTANCE;
    }

    void getConfig(ResultCallback<ResponseData> callback);

    void getUserByEmail(String org, String email, ResultCallback<OrgUser> callback);

    void resetPassword(String jsonBase64, boolean merge, String password, String token, ResultCallback<Void> callback);

    void setUserRole(String email, String email1, int role, ResultCallback<Void> callback);

    void decodeEmailToken(String email, ResultCallback<OrgUser> callback);

    void getUserByToken(String org, String token, ResultCallback<OrgUser> callback);

    void linkWithAccessToken(String email, ResultCallback<Void> callback);

    void createUser(String clientDeviceToken, String apiClientId, String apiDeviceId,
                    String password, String deviceType, String fails, String email, String name,
                    ResultCallback<Void> callback);

    void login(String email, String company, String title, String phone, boolean disabled, ResultCallback<Void> callback);

    void fetchSsoOption(ResultCallback<SsoOption> callback);

    void registerUser(String device_name, boolean users, String email, String p, String company, String first, String last, ResultCallback<Void> callback);

    /**
     * Java picks this overload over the four-argument resetPassword by its three String
     * parameters.
     */
    void resetPassword(String login, String token, String keyword, ResultCallback<Void> callback);

    /**
     * The first four parameters have the same types and order as resetPassword.
     */
    void updateAccount(String jsonBase64, boolean merge, String password, String token, String users, String role, String t, String useDefaultInfo, ResultCallback<Void> callback);

    /**
     * Here disabled is an int, whereas login takes a boolean of the same name.
     */
    void setNotificationLevel(String token, String level, int disabled, ResultCallback<Void> callback);

    void verifyCode(String code, String org, ResultCallback<Void> callback);
}
