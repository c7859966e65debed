package plugin.map;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Callback that a map plugin app holds for the app (IPC interface
 * de.dortetia.synovia.plugin.map.IMapCallback). It carries no calls yet; the plugin keeps it to
 * know that the app is bound.
 */
public interface MapServiceCallback extends IInterface {

    String DESCRIPTOR = "de.dortetia.synovia.plugin.map.IMapCallback";

    abstract class Stub extends Binder implements MapServiceCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static MapServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof MapServiceCallback) {
                return (MapServiceCallback) local;
            }
            return () -> binder;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
