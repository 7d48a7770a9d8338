/*
 * Stand-in for the authentication app's binder interface: the authentication app can't be had
 * here. Only the calls this project makes, in-process only (no parcelling).
 */
package jp.dradania.ht.activeauthenticate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Unlike aidl-generated binders, no method throws RemoteException and Stub has no onTransact or
 * Proxy, so asInterface gives null for remote binders.
 */
public interface IAuthenticateService extends IInterface {
    String DESCRIPTOR = "jp.dradania.ht.activeauthenticate.IAuthenticateService";

    boolean existAdministratorUserWithNFC();

    boolean existAdministratorUserWithPassword();

    int getCurrentUserEnableSettingFlag();

    String getCurrentUserName();

    void setAuthenticateModeForSettingUser(int mode);

    void setLoginNFCTechnologies(int technologies);

    void setMaxCountOfUserPasswordForSettingUser(int count);

    void reloadUserData();

    boolean loginWithPassword(String password);

    boolean loginWithNFC(String cardId);

    abstract class Stub extends Binder implements IAuthenticateService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAuthenticateService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IAuthenticateService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
