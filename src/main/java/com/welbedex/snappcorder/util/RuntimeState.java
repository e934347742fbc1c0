package com.welbedex.snappcorder.util;

/**
 * A class to keep track of certain things while the
 * app is still running. These values are global in scope.
 *
 * Note that these fields are erased upon the termination
 * of the program.
 */
public class RuntimeState {

    public static final String TAG = RuntimeState.class.getSimpleName();

    /**
     * Plain static fields with no synchronization. They start as false each time the process
     * starts.
     */
    public static boolean ORIENT_HINT_SHOWN = false;
    public static boolean ORIENT_HINT_CONFIRM = false;

}
