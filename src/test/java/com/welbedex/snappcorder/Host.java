package com.welbedex.snappcorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;

import com.welbedex.snappcorder.data.Snappcording;
import com.welbedex.snappcorder.stubs.MediaDecoderStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part for the tests: a device with mounted storage and the media decoder stand-in,
 * background work run to its end, and saved recordings made as the app saves them.
 */
public final class Host {

    private Host() {
    }

    public static void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaDecoderStandIn.install();
    }

    /** Runs the main looper until the AsyncTasks it started have delivered their results. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the service and hands its binder to whoever binds it, as Android does; unbinding
     * calls no onServiceDisconnected, as on Android.
     */
    public static <S extends Service> S bind(Class<S> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        S service = Robolectric.buildService(serviceClass).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, serviceClass), service.onBind(null));
        return service;
    }

    /** A recording saved with the given length; hidden ones are unsaved takes. */
    public static Snappcording saved(String title, long lengthMs, boolean hidden) throws Exception {
        Snappcording sc = new Snappcording(RuntimeEnvironment.getApplication(), title);
        sc.setDate(System.currentTimeMillis());
        sc.setLength(lengthMs);
        sc.setHidden(hidden);
        sc.save();
        return sc;
    }
}
