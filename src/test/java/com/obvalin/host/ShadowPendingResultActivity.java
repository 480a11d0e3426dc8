package com.obvalin.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.IntConsumer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Host side: Robolectric's activity manager makes no PendingIntent for Activity.createPendingResult (it answers
 * null). Here, as on a device, the activity gets one, and a result code sent through it reaches the activity's
 * onActivityResult on the main thread. Registered in robolectric.properties, with the nested PendingIntent shadow.
 */
@Implements(Activity.class)
public class ShadowPendingResultActivity extends ShadowActivity {
    /** The pending results handed out and not yet sent, each with what hands its code to the activity. */
    private static final Map<PendingIntent, IntConsumer> PENDING = new IdentityHashMap<>();

    @Implementation
    protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
        Intent tag = new Intent("host.pending_result").setPackage(realActivity.getPackageName());
        PendingIntent result = PendingIntent.getBroadcast(realActivity, requestCode, tag, PendingIntent.FLAG_IMMUTABLE);
        PENDING.put(result, code -> new Handler(Looper.getMainLooper()).post(() -> callOnActivityResult(requestCode, code, data)));
        return result;
    }

    @Implements(PendingIntent.class)
    public static class ShadowResultPendingIntent extends ShadowPendingIntent {
        @RealObject private PendingIntent real;

        @Implementation
        protected void send(int code) throws PendingIntent.CanceledException {
            IntConsumer result = PENDING.remove(real);
            if (result == null) super.send(code);
            else result.accept(code);
        }
    }
}
