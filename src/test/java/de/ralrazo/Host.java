/*
 * Test harness for Dot3dActivity. launch clears the calls NativeCore has recorded, builds the
 * activity from the package's launch intent through setup, and then drains the main looper.
 * offMain runs a call on a separate native-core thread and pumps the main looper every 2 ms until
 * the call finishes, failing after 10 seconds. This lets code that posts to the main thread and
 * waits for it finish. call finds a declared method by name and argument types and invokes it
 * through offMain.
 */
package de.ralrazo;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import nativecore.NativeCore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Starts Dot3dActivity as Android does and plays the native core's thread in the tests. */
final class Host {

    private Host() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent launchIntent() {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    static ActivityController<Dot3dActivity> launch(Intent intent) {
        // Clearing first means callsOf(...).get(0) in the tests sees only calls made since this
        // launch.
        NativeCore.clear();
        ActivityController<Dot3dActivity> controller = Robolectric.buildActivity(Dot3dActivity.class, intent).setup();
        idle();
        return controller;
    }

    static Dot3dActivity launch() {
        return launch(launchIntent()).get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Calls in as the native core does from its own thread, running the main looper until it returns. */
    static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "native-core").start();
        long end = System.currentTimeMillis() + 10000;
        while (!task.isDone()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("call did not return");
            // Pumping from the test thread is what lets work posted to the main thread run while
            // the other thread waits on it.
            idle();
            Thread.sleep(2);
        }
        // The task is done, so this returns at once; an exception thrown by the call comes out
        // wrapped in an ExecutionException.
        return task.get(0, TimeUnit.MILLISECONDS);
    }

    /** Calls a method of the activity, private ones too, as the native core does through JNI from its own thread. */
    static Object call(Dot3dActivity activity, String name, Object... args) throws Exception {
        search:
        for (Method m : Dot3dActivity.class.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            for (int i = 0; i < args.length; i++) {
                Class<?> type = m.getParameterTypes()[i];
                // Only int and boolean are boxed; a method with any other primitive parameter
                // never matches and is skipped.
                type = type == int.class ? Integer.class : type == boolean.class ? Boolean.class : type;
                // One argument does not fit, so the search moves on to the next declared method.
                if (!type.isInstance(args[i])) continue search;
            }
            // Needed so that non-public methods can be invoked.
            m.setAccessible(true);
            return offMain(() -> m.invoke(activity, args));
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Runnable form of offMain, for calls that return nothing.
     */
    static void offMain(Runnable call) throws Exception {
        offMain(() -> {
            call.run();
            return null;
        });
    }
}
