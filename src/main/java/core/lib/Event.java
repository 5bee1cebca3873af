/*
 * Simple multicast event: handlers are kept in a list, and fire calls each one in the order added,
 * on the caller's thread.
 */
package core.lib;

import java.util.ArrayList;
import java.util.List;

public class Event<T> {

    /**
     * A handler added twice runs twice, and remove drops one occurrence.
     */
    private List<Handler<T>> mHandlers = new ArrayList<Handler<T>>();

    public void add(Handler<T> handler) {
        mHandlers.add(handler);
    }

    public void remove(Handler<T> handler) {
        mHandlers.remove(handler);
    }

    public void removeAllHandlers() {
        mHandlers.clear();
    }

    public void fire(T t) {
        for (Handler<T> handler : mHandlers) {
            handler.handle(t);
        }
    }

    public static interface Handler<T> {
        public void handle(T event);
    }

}
