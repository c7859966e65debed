package app.settings;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Looks up apply() once by reflection and calls it; if the lookup fails or the reflective call
 * throws a checked reflection exception, the edit is written with commit() instead.
 */
public class EditorCompat {
    // Use apply() where available, fall back to commit() otherwise
    public static final Method applyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
            return cls.getMethod("apply");
        } catch (NoSuchMethodException unused) {
            // fail silently
        }

        // Null tells applyEditor to go straight to commit().
        return null;
    }

    public static void applyEditor(SharedPreferences.Editor ed) {
        if (applyMethod != null) {
            try {
                applyMethod.invoke(ed);
                return;
            } catch (InvocationTargetException unused) {
                // fail silently... fall back to commit()
            } catch (IllegalAccessException unused) {
                // fail silently... fall back to commit()
            }
        }
        ed.commit();
    }

    public static void apply(SharedPreferences.Editor ed) {
        applyEditor(ed);
    }
}
