/*
 * Stand-in for the authentication app's service: the authentication app can't be had here. Its
 * binder keeps the users in memory, checks logins against them and keeps the settings it is sent.
 */
package jp.dradania.ht.activeauthenticate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class AuthenticateService extends Service {
    private final Users users = new Users();

    @Override
    public IBinder onBind(Intent intent) {
        return users;
    }

    public static class User {
        final String name;
        final String password;
        final String cardId;
        final boolean administrator;
        final int settingFlag;

        public User(String name, String password, String cardId, boolean administrator, int settingFlag) {
            this.name = name;
            this.password = password;
            this.cardId = cardId;
            this.administrator = administrator;
            this.settingFlag = settingFlag;
        }
    }

    public static class Users extends IAuthenticateService.Stub {
        private final List<User> users = new ArrayList<>();
        private User current = null;
        public int authenticateMode = -1;
        public int nfcTechnologies = -1;
        public int maxCountOfUserPassword = -1;
        public int reloads = 0;

        public void addUser(User user) {
            users.add(user);
        }

        @Override
        public boolean existAdministratorUserWithNFC() {
            for (User user : users) {
                if (user.administrator && !user.cardId.isEmpty()) return true;
            }
            return false;
        }

        @Override
        public boolean existAdministratorUserWithPassword() {
            for (User user : users) {
                if (user.administrator && !user.password.isEmpty()) return true;
            }
            return false;
        }

        @Override
        public int getCurrentUserEnableSettingFlag() {
            return current == null ? 0 : current.settingFlag;
        }

        @Override
        public String getCurrentUserName() {
            return current == null ? "" : current.name;
        }

        @Override
        public void setAuthenticateModeForSettingUser(int mode) {
            authenticateMode = mode;
        }

        @Override
        public void setLoginNFCTechnologies(int technologies) {
            nfcTechnologies = technologies;
        }

        @Override
        public void setMaxCountOfUserPasswordForSettingUser(int count) {
            maxCountOfUserPassword = count;
        }

        @Override
        public void reloadUserData() {
            reloads++;
        }

        @Override
        public boolean loginWithPassword(String password) {
            for (User user : users) {
                if (!user.password.isEmpty() && user.password.equals(password)) return login(user);
            }
            return false;
        }

        @Override
        public boolean loginWithNFC(String cardId) {
            for (User user : users) {
                if (!user.cardId.isEmpty() && user.cardId.equalsIgnoreCase(cardId)) return login(user);
            }
            return false;
        }

        private boolean login(User user) {
            current = user;
            return true;
        }
    }
}
