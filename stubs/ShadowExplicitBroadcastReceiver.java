/*
 * Host gap, not app code: Android hands a broadcast that names a component to that one receiver,
 * but the Robolectric host hands it to every receiver whose filter matches the action too. This
 * shadow of BroadcastReceiver lets a receiver take such a broadcast only when it is the named
 * class; broadcasts without a component still reach every matching receiver. Registered in
 * robolectric.properties.
 */
package stubs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(BroadcastReceiver.class)
public class ShadowExplicitBroadcastReceiver extends ShadowBroadcastReceiver {
    @RealObject private BroadcastReceiver receiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        ComponentName target = intent.getComponent();
        if (target == null || target.getClassName().equals(receiver.getClass().getName())) {
            super.onReceive(context, intent, abort);
        } else if (receiver.getPendingResult() != null) {
            receiver.getPendingResult().finish();
        }
    }
}
