package com.brinotor.android.nms.core.listen;

import android.os.Debug;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static helpers for listener lists. Every change to a list locks on the list object itself.
 */
public abstract class ListenerListOwner {

  public static interface AbstractListener {
  }

  /**
   * Marker for listeners to allow having more than one instance of them
   */
  public static interface MultiInstanceAllowedListener extends AbstractListener {
  }

  /**
   * Read once at class load, so attaching a debugger later does not turn on the extra warnings and
   * statistics.
   */
  private static final boolean DEBUG = Debug.isDebuggerConnected();

  /**
   * Tries to add the given Listener to the given List of Listeners.
   *
   * @param tag             Logging purposes. Tag which is used for logging.
   * @param list            List to add the listener to.
   * @param listener        Listener to be added.
   * @param listenerSubtype textual representation of the listener type, used in logging mostly.
   * @return true if listener is not null.
   */
  public static <T extends AbstractListener> boolean addListenerToList(String tag, List<T> list, T listener, String listenerSubtype) {
    // A null listener is rejected with a warning and false. Every non-null listener returns true,
    // even one already present.
    if (listener == null) {
      warnListener(tag, "Tried to add null-reference for listener", null, listenerSubtype);
      return false;
    }
    // The lock makes the contains-then-add check atomic against other callers that lock the same
    // list.
    synchronized (list) {
      if (!list.contains(listener)) {
        // A second listener of the same class is still added. It only triggers a leak warning,
        // which is logged whether or not DEBUG is set.
        if (!(listener instanceof MultiInstanceAllowedListener)) {
          checkSameClassListenersPresent(tag, list, listener, listenerSubtype);
        }
        list.add(listener);
      } else if (DEBUG) {
        warnListener(tag, "Tried to add same listener reference again", listener, listenerSubtype);
      }
    }
    if (DEBUG) {
      printListenerStatistics(tag, list, listenerSubtype, "+");
    }
    return true;
  }

  /**
   * Counts existing entries of exactly the same runtime class. Subclasses do not match.
   */
  private static <T extends AbstractListener> void checkSameClassListenersPresent(String tag, List<T> list, T addedListener, String listenerSubtype) {
    // check whether there are any listeners with same class
    // if yes - it might be memory leak
    int count = 0;
    for (T foundListener : list) {
      if (foundListener.getClass() == addedListener.getClass()) {
        count++;
      }
    }
    if (count > 0) {
      warnListener(tag, "Memory leak warning! Tried to add same-class listener - already present " + count + " listeners with same class", addedListener, listenerSubtype);
    }
  }

  /**
   * Create the listener list.
   *
   * @param type The type of the Listener.
   * @return the created List.
   */
  public static <T extends AbstractListener> List<T> createListenerList(Class<T> type) {
    // Copy-on-write lets callers iterate while listeners are added or removed, at the cost of a
    // full copy on each change.
    return new CopyOnWriteArrayList<T>();
  }

  /**
   * Logs the count per simple class name, sorted by name. For example, two Foo and one Bar
   * listeners with type "+" give "+ subtype stat: Bar: 1 | Foo: 2 | ".
   */
  private static void printListenerStatistics(String tag, List<? extends AbstractListener> list, String listenerType, String type) {
    // let's do some analysis
    HashMap<String, Integer> stat = new HashMap<String, Integer>();
    for (AbstractListener listener : list) {
      String listenerClassName = listener.getClass().getSimpleName();
      if (stat.containsKey(listenerClassName)) {
        stat.put(listenerClassName, stat.get(listenerClassName) + 1);
      } else {
        stat.put(listenerClassName, 1);
      }
    }
    StringBuilder listenerStats = new StringBuilder();
    ArrayList<String> classNames = new ArrayList<String>(stat.keySet());
    Collections.sort(classNames);
    for (String clsName : classNames) {
      listenerStats.append(clsName).append(": ").append(stat.get(clsName)).append(" | ");
    }
    Log.i(tag, String.format("%s %s stat: %s", type, listenerType, listenerStats.toString()));
  }

  /**
   * Tries to remove the given Listener from the given List of Listeners.
   *
   * @param tag             Tag for logging. Usually the tag of the used view or owner class of the manager.
   * @param list            list of the Listener.
   * @param listener        Listener to remove
   * @param listenerSubtype textual representation of the listener type, used in logging mostly.
   */
  public static <T extends AbstractListener> void removeListenerFromList(String tag, List<T> list, T listener, String listenerSubtype) {
    if (listener == null) {
      warnListener(tag, "Tried to remove null-reference for listener", null, listenerSubtype);
      return;
    }
    synchronized (list) {
      // Removing a listener that is not registered changes nothing, and it is reported only under
      // DEBUG.
      if (DEBUG) {
        if (!list.contains(listener)) {
          warnListener(tag, "Tried to remove not registered listener reference", listener, listenerSubtype);
        }
      }
      list.remove(listener);
    }
    if (DEBUG) {
      printListenerStatistics(tag, list, listenerSubtype, "-");
    }
  }

  private static void warnListener(String logTag, String warning, Object listener, String listenerSubtype) {
    StringBuilder logMsgBuilder = new StringBuilder();
    logMsgBuilder.append("[");
    logMsgBuilder.append("ListenerListOwner");
    logMsgBuilder.append("] ");
    logMsgBuilder.append(warning);
    if (listener != null) {
      logMsgBuilder.append("\n- listener class: ").append(listener.getClass().getCanonicalName());
    }
    logMsgBuilder.append("\n- listener type: ").append(listenerSubtype);
    logMsgBuilder.append("\n- Invocation stack trace:");
    // A fresh exception supplies the caller's stack. Frames from this class and from framework
    // dispatch packages are dropped to keep the log short.
    for (StackTraceElement st : new Exception().getStackTrace()) {
      String className = st.getClassName();
      if (className != null
              && !className.equals(ListenerListOwner.class.getCanonicalName())
              && !className.startsWith("com.android.internal.os")
              && !className.startsWith("java.lang.reflect.Method")
              && !className.startsWith("android.app.ActivityThread")
              && !className.startsWith("android.os")) {
        logMsgBuilder.append("\n").append(st.toString());
      }
    }
    Log.w(logTag, logMsgBuilder.toString());
  }

}
