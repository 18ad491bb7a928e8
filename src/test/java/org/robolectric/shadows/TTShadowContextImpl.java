package org.robolectric.shadows;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The host's part, as a device does it. Robolectric gives every activity the application's own
 * context, so a receiver that an activity registers would be handed the application. Here a
 * receiver registered while an activity is being created is handed that activity, and an activity
 * that is being destroyed unregisters its own registration only. The app registers one receiver
 * object for every screen and calls back the screen it is handed.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class TTShadowContextImpl extends ShadowContextImpl {

    private static ShadowInstrumentation instrumentation() {
        return Shadow.extract(ShadowInstrumentation.getInstrumentation());
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver _receiver, IntentFilter _filter) {
        Collection<Activity> creating = creating();
        if (creating.size() != 1) return super.registerReceiver(_receiver, _filter);
        Activity activity = creating.iterator().next();
        return instrumentation().registerReceiver(new Forward(_receiver, activity), _filter, 0, activity);
    }

    @Implementation
    protected void unregisterReceiver(BroadcastReceiver _receiver) {
        List<ShadowApplication.Wrapper> wrappers = ReflectionHelpers.getField(instrumentation(), "registeredReceivers");
        synchronized (wrappers) {
            for (Iterator<ShadowApplication.Wrapper> i = wrappers.iterator(); i.hasNext();) {
                ShadowApplication.Wrapper w = i.next();
                if (w.broadcastReceiver == _receiver
                        || w.broadcastReceiver instanceof Forward && ((Forward) w.broadcastReceiver).matches(_receiver))
                    i.remove();
            }
        }
    }

    /** The activities in onCreate, as androidx.test's lifecycle monitor sees them. */
    private static Collection<Activity> creating() {
        try {
            Class<?> stage = Class.forName("androidx.test.runner.lifecycle.Stage");
            Object monitor = Class.forName("androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry").getMethod("getInstance").invoke(null);
            return (Collection<Activity>) monitor.getClass().getMethod("getActivitiesInStage", stage)
                .invoke(monitor, stage.getField("PRE_ON_CREATE").get(null));
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException(x);
        }
    }

    /** An activity's registration: delivers to the receiver with the activity as the context. */
    private static class Forward extends BroadcastReceiver {
        final BroadcastReceiver receiver;
        final Activity activity;

        Forward(BroadcastReceiver _receiver, Activity _activity) {
            receiver = _receiver;
            activity = _activity;
        }

        boolean matches(BroadcastReceiver _receiver) {
            return receiver == _receiver && activity.isDestroyed();
        }

        @Override
        public void onReceive(Context _context, Intent _intent) {
            receiver.onReceive(activity, _intent);
        }
    }
}
