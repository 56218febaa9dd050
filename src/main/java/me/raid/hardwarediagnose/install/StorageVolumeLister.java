/*
 * Lists the device's storage volumes by calling StorageManager.getVolumeList through reflection
 * and wrapping each returned element in a StorageVolumeWrapper. Any failure is rethrown unchanged,
 * without being declared.
 */
package me.raid.hardwarediagnose.install;

import android.os.storage.StorageManager;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

public class StorageVolumeLister {

    private final StorageManager storageManager;

    public StorageVolumeLister(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public StorageVolumeWrapper[] listVolumes() {
        try {
            // Fails early with ClassNotFoundException, rethrown as is, if StorageVolume is not
            // present.
            Class.forName("android.os.storage.StorageVolume");
            Method volumeListMethod = StorageManager.class.getMethod("getVolumeList");
            Object result = volumeListMethod.invoke(storageManager);
            return wrapVolumes(result);
        } catch(Throwable e) {
            // Exceptions thrown by getVolumeList itself arrive wrapped in
            // InvocationTargetException and are not unwrapped.
            throw rethrow(e);
        }
    }

    private static StorageVolumeWrapper[] wrapVolumes(Object volumesArray) throws ClassNotFoundException {
        // Works on any array type via java.lang.reflect.Array, and a null argument throws
        // NullPointerException. A two-element result gives two wrappers in the same order.
        int length = Array.getLength(volumesArray);

        StorageVolumeWrapper[] wrapped = new StorageVolumeWrapper[length];
        for(int i = 0; i < length; i++) {
            Object volume = Array.get(volumesArray, i);
            wrapped[i] = new StorageVolumeWrapper(volume);
        }
        return wrapped;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
