package org.pelravio.event;

import java.util.EventListener;

/** 
 * The GenericEventListener is an interface to the basic java EventListener class in compliance with the
 * GenericEvent class in order to provide a pluggable event framework. 
 *
 * <p>
 * This class provides a means of using the component model of J2EE without have to
 * tie the source of the EventObject to the EventListener.
 * </p>
 */

public interface GenericEventListener extends EventListener {
  /**
   * Called on the thread that dispatches the event, which for WorkThread is the worker thread.
   */
  public void eventGenerated(GenericEvent event);
}
