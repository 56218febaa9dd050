/*
 * Wraps one StorageVolume object and reads its removable flag, path, state and text through
 * reflection, naming the class only as a string. Each getter looks its method up afresh by name
 * and rethrows any failure unchanged, while toString falls back to the Object form.
 */
package me.raid.hardwarediagnose.install;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageVolumeWrapper {

    private final Object volume;
    private final Class volumeClass;

    /**
     * The volume is not type-checked here, so passing another kind of object makes each getter
     * fail with IllegalArgumentException.
     */
    public StorageVolumeWrapper(Object volume) throws ClassNotFoundException {
        this.volume = volume;
        this.volumeClass = Class.forName("android.os.storage.StorageVolume");
    }

    public boolean isRemovable() {
        try {
            Method isRemovable = volumeClass.getMethod("isRemovable");
            // Unboxes the returned Boolean, so a null result would throw NullPointerException.
            return (boolean)isRemovable.invoke(volume);
        } catch(Throwable e) {
            throw rethrow(e);
        }
    }

    public String getPath() {
        try {
            Method getPath = volumeClass.getMethod("getPath");
            return (String)getPath.invoke(volume);
        } catch(Throwable e) {
            throw rethrow(e);
        }
    }

    public String getState() {
        try {
            Method getState = volumeClass.getMethod("getState");
            return (String)getState.invoke(volume);
        } catch(Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public String toString() {
        try {
            Method toString = volumeClass.getMethod("toString");
            return (String)toString.invoke(volume);
        } catch(IllegalAccessException e) {
            e.printStackTrace();
            return super.toString();
        } catch(InvocationTargetException e) {
            e.printStackTrace();
            return super.toString();
        } catch(NoSuchMethodException e) {
            e.printStackTrace();
            return super.toString();
        } catch(Throwable e) {
            // Any other throwable falls back to the same form without printing anything.
            return super.toString();
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
