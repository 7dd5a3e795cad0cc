/*
 * Callbacks that report login and password-reset outcomes; LoginActivity implements them and
 * passes itself to NetworkManager requests.
 */
package com.alnonor.mobile.screens.login;

import com.alnonor.mobile.webservices.models.UserInfo;

public interface LoginListener
{
    void onLoginSuccess(final UserInfo response, final String password);

    void onLoginFail(final int statusCode, final String message);

    void onPassResetSuccess(final int statusCode);

    void onPassResetFailed(final int statusCode, final String message);
}
