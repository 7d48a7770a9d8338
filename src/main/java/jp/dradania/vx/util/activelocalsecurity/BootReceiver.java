/*
 * Reacts to three broadcasts, each checked on its own. Boot completion sets the first-login and
 * boot-completed flags on ActiveLocalSecurity and starts LocalSecurityService. An update of this
 * app's own package sets only the first-login flag before starting the service. The replacement of
 * a matching other package sends the rebind request broadcast.
 */
package jp.dradania.vx.util.activelocalsecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    public static final String TAG = "ActiveLSReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // ブートコンプリートが渡ってきます。
        String action = intent.getAction();
        Log.d(TAG, "action=" + action);
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d(TAG, "ACTION_BOOT_COMPLETED");
            // The cast holds only when the app's Application class is ActiveLocalSecurity.
            ActiveLocalSecurity application = (ActiveLocalSecurity) context.getApplicationContext();
            application.setFirstLoginAfterBoot(true);
            application.setReceiveBootCompleted(true);
            context.startService(new Intent(context, LocalSecurityService.class));
        }
        if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            Log.d(TAG, "package updated");
            ActiveLocalSecurity application = (ActiveLocalSecurity) context.getApplicationContext();
            // for updating apk
            application.setFirstLoginAfterBoot(true);
            context.startService(new Intent(context, LocalSecurityService.class));
        }
        if (action.equals("android.intent.action.PACKAGE_REPLACED")) {
            Log.d(TAG, "receive ACTION_PACKAGE_REPLACED");
            String target = intent.getDataString();
            Log.d(TAG, "target=" + target);
            // The data string is a package URI such as
            // "package:jp.dradania.ht.activeauthenticate"; contains also matches any longer name
            // that includes this text.
            if (target.contains("jp.dradania.ht.activeauthenticate")) {
                Intent rebindIntent = new Intent(Const.INTENT_ACTION_CASIO_REBIND_REQUEST_AAS);
                context.sendBroadcast(rebindIntent);
            }
        }
    }
}
