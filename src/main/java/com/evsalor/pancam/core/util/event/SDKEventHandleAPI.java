/*
 * Keeps one shared registry of event listeners. Listeners are keyed first by event ID and then by
 * each listener's original hash code, in one global table plus one table per watched session. A
 * session must be registered with addWatchedSession before standard listeners can be added to it
 * or removed from it; otherwise IchInvalidSessionException is thrown. The global table and every
 * session table go through the same two private helpers. These reject a second listener with the
 * same hash code for an event, and reject removing a hash code that is not present.
 */
package com.evsalor.pancam.core.util.event;

import android.util.SparseArray;

import com.evsalor.pancam.core.util.VrLogger;
import com.evsalor.reliant.customer.exception.IchInvalidSessionException;
import com.evsalor.reliant.customer.exception.IchListenerExistsException;
import com.evsalor.reliant.customer.exception.IchListenerNotExistsException;

public class SDKEventHandleAPI {

    /**
     * Maps a session ID to the handle that holds that session's own table of event to (hash code
     * to listener).
     */
    private SparseArray<SessionEventHandle> stnd_Listeners = new SparseArray<>();
    /**
     * Maps an event ID to a table of original hash code to listener, for listeners not tied to any
     * session.
     */
    private SparseArray<SparseArray<CoreEventListener>> global_Listeners = new SparseArray<>();

    /**
     * Created eagerly, and the constructor is private, so every caller shares this one registry.
     */
    private static SDKEventHandleAPI instance = new SDKEventHandleAPI();

    public static SDKEventHandleAPI getInstance() {
        return instance;
    }

    private SDKEventHandleAPI() {
    }

    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Duplicates are judged by getOriginalHashCode, so a different object that reports the same
     * code for this event is rejected as existing.
     */
    public void addGlobalEventListener(int event, CoreEventListener listener) throws IchListenerExistsException {
        __add_event_listener(event, listener, this.global_Listeners);
    }

    /**
     * Removal goes by the hash code recorded at add time, not by the listener object.
     */
    public void removeGlobalEventListener(int event, int originalHashCode) throws IchListenerNotExistsException {
        __remove_event_listener(event, originalHashCode, this.global_Listeners);
    }

    /**
     * Always returns true; if the session is already watched, put replaces its handle with an
     * empty one and its listeners are dropped.
     */
    public boolean addWatchedSession(int sessionID) {
        SessionEventHandle ses_listener = new SessionEventHandle();
        stnd_Listeners.put(sessionID, ses_listener);
        return true;
    }

    /**
     * Returns true even when the session was never watched; all of that session's listeners go
     * with its handle.
     */
    public boolean removeWatchedSession(int sessionID) {
        stnd_Listeners.remove(sessionID);
        return true;
    }

    /**
     * The same listener may also be registered in other sessions or globally, because each table
     * checks duplicates on its own.
     */
    public boolean addStandardEventListener(int sessionID, int event, CoreEventListener listener)
            throws IchInvalidSessionException,
            IchListenerExistsException {
        SessionEventHandle ses_listener = stnd_Listeners.get(sessionID);
        if (null == ses_listener) {
            throw new IchInvalidSessionException();
        }
        ses_listener.addListener(event, listener);
        VrLogger.logI("__session_event_api__", "__event_impl__, add standard listener, eventID: " + event + " , session: " + sessionID + " , listener" + listener);
        return true;
    }

    public boolean removeStandardEventListener(int sessionID, int event, int originalHashCode)
            throws IchInvalidSessionException,
            IchListenerNotExistsException {
        SessionEventHandle ses_listener = stnd_Listeners.get(sessionID);
        if (null == ses_listener) {
            throw new IchInvalidSessionException();
        }
        ses_listener.removeListener(event, originalHashCode);
        VrLogger.logI("__session_event_api__", "__event_impl__, remove standard listener, eventID: " + event + " , session: " + sessionID + " , hashCode" + originalHashCode);
        return true;
    }

    /**
     * Creates and stores an empty table on first access, so even a failed removal leaves an empty
     * entry for that event in host.
     */
    private SparseArray<CoreEventListener> __get_core_listeners_map(int event, SparseArray<SparseArray<CoreEventListener>> host) {
        SparseArray<CoreEventListener> map = host.get(event);
        if (null == map) {
            map = new SparseArray<>();
            host.put(event, map);
        }
        return map;
    }

    /**
     * Example: adding a listener with hash code 42 for event 5 twice makes the second call throw
     * and leaves the table unchanged.
     */
    private void __add_event_listener(int event, CoreEventListener listener, SparseArray<SparseArray<CoreEventListener>> host) throws IchListenerExistsException {
        SparseArray<CoreEventListener> map = __get_core_listeners_map(event, host);
        CoreEventListener prev = map.get(listener.getOriginalHashCode());
        if (null != prev) {
            throw new IchListenerExistsException();
        }
        map.put(listener.getOriginalHashCode(), listener);

        VrLogger.logI("__session_event__", "__event_impl__, __add_event_listener: [ " + event + ":" + listener.getOriginalHashCode() + ":" + host + "]");
    }

    private void __remove_event_listener(int event, int originalHashCode, SparseArray<SparseArray<CoreEventListener>> host) throws IchListenerNotExistsException {
        SparseArray<CoreEventListener> map = __get_core_listeners_map(event, host);
        CoreEventListener prev = map.get(originalHashCode);
        if (null == prev) {
            throw new IchListenerNotExistsException();
        }
        map.remove(originalHashCode);

        VrLogger.logI("__session_event__", "__event_impl__, __remove_event_listener: [ " + event + ":" + originalHashCode + ":" + host + "]");
    }

    /**
     * Declared as an inner class so it can call the outer helpers, with each instance owning its
     * own table.
     */
    class SessionEventHandle {
        private SparseArray<SparseArray<CoreEventListener>> listeners = new SparseArray<>();

        void addListener(int event, CoreEventListener listener) throws IchListenerExistsException {
            __add_event_listener(event, listener, this.listeners);
        }

        void removeListener(int event, int originalHashCode) throws IchListenerNotExistsException {
            __remove_event_listener(event, originalHashCode, this.listeners);
        }
    }
}
