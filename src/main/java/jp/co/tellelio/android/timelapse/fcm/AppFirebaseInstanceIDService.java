/*
 * Logs the Firebase Instance ID token each time it is refreshed, through Logger, which drops the
 * message unless its enabled flag is set.
 */
package jp.co.tellelio.android.timelapse.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.co.tellelio.android.timelapse.util.Logger;

/**
 * <p>FirebaseInstanceIDのコールバックをうけるサービスです。</p>
 *
 */
public class AppFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * <p>トークンをリフレッシュ（再取得）したときに呼び出される</p>
     */
    @Override
    public final void onTokenRefresh() {

        // The callback carries no token, so the current one is read again from the
        // FirebaseInstanceId singleton.
        Logger.debug("Refreshed token: " + FirebaseInstanceId.getInstance().getToken());  // クライアントToken
    }
}
