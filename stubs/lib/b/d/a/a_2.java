/*
 * Stand-in for an outside library class under a shrunk name (an in-app broadcaster), written from
 * its callers: no reachable registry serves it. Intents may be sent from any thread; receivers
 * whose filter matches get them on the main thread.
 */
package b.d.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class a_2 {
    private static a_2 instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private a_2(Context context) {
        this.context = context;
    }

    /** The one instance for the app. */
    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void a(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public synchronized void a(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /** Hands the intent to every receiver whose filter matches it, on the main thread. */
    public void a(final Intent intent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<BroadcastReceiver, IntentFilter> targets;
                synchronized (a_2.this) {
                    targets = new LinkedHashMap<>(receivers);
                }
                for (Map.Entry<BroadcastReceiver, IntentFilter> target : targets.entrySet()) {
                    if (target.getValue().match(context.getContentResolver(), intent, false, "a_2") >= 0) {
                        target.getKey().onReceive(context, intent);
                    }
                }
            }
        });
    }
}
