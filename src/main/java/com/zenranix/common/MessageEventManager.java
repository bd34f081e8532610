/*
 * Keeps one process-wide registry of listeners keyed by a source string, and hands each posted
 * message to the listeners under the matching source. addListener puts a listener in a per-source
 * HashSet. postMsg wraps the message in a MessageEvent tagged with that source and passes it to
 * notifyListeners, which calls onChange on each listener. Adding, removing and notifying all lock
 * the single instance, so onChange runs while that lock is held and other threads wait on it.
 */
package com.zenranix.common;

import android.util.Log;

import com.zenranix.common.msg.MessageEvent;
import com.zenranix.common.msg.MessageListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class MessageEventManager {
    /**
     * A HashSet per key means adding the same listener twice under one source keeps one copy,
     * while one listener may sit under several sources.
     */
    private Map<String, Collection<MessageListener>> listeners = new HashMap<>();

    private MessageEventManager() {
    }

    /**
     * Counts registrations, not distinct listeners: a listener under two sources counts twice.
     */
    public int getSize() {
        int total = 0;
        for (String key : listeners.keySet()) {
            total += listeners.get(key).size();
        }
        return total;
    }

    /**
     * Returns the map itself rather than a copy.
     */
    public Map<String, Collection<MessageListener>> getListeners() {
        return listeners ;
    }


    /**
     * volatile lets the unlocked null check in getMessageEventManager see a fully built instance.
     */
    private static volatile MessageEventManager messageEventManager = null;

    public static MessageEventManager getMessageEventManager() {

        if (messageEventManager == null) {
            synchronized (MessageEventManager.class) {
                if (messageEventManager == null) {
                    messageEventManager = new MessageEventManager();
                }
            }
        }
        return messageEventManager;
    }

    /**
     * A null listener or null source is ignored, and the listener is returned as given in every
     * case.
     */
    public synchronized MessageListener addListener(MessageListener listener, String source) {
        if ((listener != null) && (source != null)) {
            Collection<MessageListener> ls = this.listeners.get(source);
            if (ls == null) {
                ls = new HashSet<MessageListener>();
                this.listeners.put(source,ls );
            }
            ls.add(listener);
        }
        return listener;
    }
    public MessageListener addListener(String source,MessageListener listener) {
        return addListener(listener, source);
    }

    /**
     * Matches by identity and removes only the first registration found. If the listener is under
     * several sources, the others stay. Returning right after remove keeps the loop from going on
     * over a changed set.
     */
    public synchronized void removeListener(MessageListener listener) {
        if ((this.listeners != null) && (listener != null)) {
            for (String sourceKey : this.listeners.keySet()) {
                Collection<MessageListener> ls = this.listeners.get(sourceKey);
                for (MessageListener l : ls) {
                    if (l == listener) {
                        ls.remove(l);
                        return;
                    }
                }
            }
        }
    }

    /**
     * A source with no listeners still yields the event; it is only logged.
     */
    public static MessageEvent postMsg(Object msg,String eventSouce) {
        MessageEventManager manager = MessageEventManager.getMessageEventManager();
        MessageEvent event = new MessageEvent(msg);
        event.setSource(eventSouce);
        if (manager.listeners == null) {
            return event;
        }
        manager.notifyListeners(event,event.getSource());
        return event;
    }

    private synchronized void notifyListeners(MessageEvent event,String source) {
        Collection<MessageListener> ls = this.listeners.get(source);
        // Logged before the null check, so every post is logged even with no listeners.
        Log.i(MessageEventManager.class.getName(),source+"--->"+event.getData());
        if(ls == null)
            return;
        // Order follows the HashSet, not the order listeners were added. A copy is iterated, so a
        // listener may remove itself in onChange.
        for (MessageListener l : new ArrayList<>(ls)) {
            l.onChange(event);
        }
    }

}
