/*
 * Stand-in for the authentication app's client library: the real one can't be had here. It hands
 * each call on to the bound service interface.
 */
package jp.dradania.ht.authenticatelibrary;

import jp.dradania.ht.activeauthenticate.IAuthenticateService;

public class AuthenticateLibrary {
    private IAuthenticateService service;

    public void setServiceInterface(IAuthenticateService service) {
        this.service = service;
    }

    public boolean existAdministratorUserWithNFC() {
        return service.existAdministratorUserWithNFC();
    }

    public boolean existAdministratorUserWithPassword() {
        return service.existAdministratorUserWithPassword();
    }

    public int getCurrentUserEnableSettingFlag() {
        return service.getCurrentUserEnableSettingFlag();
    }

    public String getCurrentUserName() {
        return service.getCurrentUserName();
    }

    public void setAuthenticateModeForSettingUser(int mode) {
        service.setAuthenticateModeForSettingUser(mode);
    }

    public void setLoginNFCTechnologies(int technologies) {
        service.setLoginNFCTechnologies(technologies);
    }

    public void setMaxCountOfUserPasswordForSettingUser(int count) {
        service.setMaxCountOfUserPasswordForSettingUser(count);
    }

    public void reloadUserData() {
        service.reloadUserData();
    }

    public boolean loginWithPassword(String password) {
        return service.loginWithPassword(password);
    }

    public boolean loginWithNFC(String cardId) {
        return service.loginWithNFC(cardId);
    }
}
