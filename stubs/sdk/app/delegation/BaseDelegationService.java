/*
 * Stand-in for the Trusted Web Activity library's delegation service base, which a browser binds
 * to. No browser is here and the library is not served: a plain Service, so that DelegationService
 * starts.
 */
package app.delegation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BaseDelegationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
