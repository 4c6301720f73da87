package app.listener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the panic button client library's listener list, which can't be had here: a list
 * that a listener may change while it is being told of an event.
 */
class ListenerList extends CopyOnWriteArrayList<ButtonListener> {
}
