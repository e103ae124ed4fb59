/*
 * Runs one reflective method call on its own thread and reports the outcome to registered
 * listeners. A constructor or an init method stores the target object, either a Method or a method
 * name with arguments, and a delay. run then sleeps for the delay, looks up the method by name if
 * none was given, invokes it, and wraps the result in a GenericEvent. Listeners added through
 * addThreadListener receive that event, or an exception event if any step throws, on the worker
 * thread. Listeners must be added after init, because every init replaces the listener list.
 */
package org.pelravio.datastructures.thread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.datastructures.IndexedHashMap;
import org.pelravio.event.GenericEvent;
import org.pelravio.event.GenericEventListener;
import org.pelravio.exceptions.WrappedException;
import org.pelravio.util.ReflectionUtilities;

/** 
 *  This general class is to facilitate the use of Threads. The class provides a clean interface
 *  for developers to plug method invocations into the Thread to carry out tasks.
 * </p>
 */

public class WorkThread extends Thread {
    /**
     * Used only when run fails and no listener is registered to receive the exception event.
     */
    private static Log log = LogFactory.getLog(WorkThread.class);

    /** Key for the thread handle attributes of the event */
    public static final String THREADHANDLE                        = "ThreadHandle";
    /** Key for the event type attributes of the event */
    public static final String EVENTTYPE                           = "EventType";
    /** Key for the exception type of event */
    public static final String EXCEPTIONEVENT                      = "ExceptionEvent";
    /** Key for the finished type of event */
    public static final String FINISHEDEVENT                       = "FinishedEvent";
    /** Key for the object attribute of the event */
    public static final String RETURNEDOBJECT                      = "ReturnedObject";
    /**
     * Key of the exception event's attribute that holds the failure, already unwrapped from
     * InvocationTargetException.
     */
    public static final String INNERTHROWABLE                      = "Inner Throwable";
    public static final String GENERICHANDLE                       = "GenericHandle";
    

    /**
     * Copied into finished events so listeners can tell threads apart. Exception events leave it
     * out, so the event source, this thread, is what identifies them.
     */
    private String threadHandle = GENERICHANDLE;
    /**
     * Held apart from the name that Thread keeps itself, which setThreadName does not change.
     */
    private String threadName;
    private String threadDescription;
    private Object object;
    private Method method;
    private String methodName;
    private Object[] args;
    /**
     * Milliseconds that run sleeps before the call. A negative value makes Thread.sleep throw, and
     * run reports that as an exception event.
     */
    private int delay;

    /**
     * Listeners are notified in the order they were added, and a listener added twice is notified
     * twice.
     */
    private Vector threadListeners;
    
    public WorkThread() {
        init();
    }
    
    public WorkThread(Object object, Method method) {
      init(object, method, 0);
    }
    
    public WorkThread(Object object, String methodName) {
        init(object, methodName, null, 0);
    }
    
    public WorkThread(Object object, Method method, int delay) {
        init(object, method, delay);
    }
    
    public WorkThread(Object object, String methodName, Object[] args) {
        init(object, methodName, args, 0);
    }
    
    public WorkThread(Object object, String methodName, Object[] args, int delay) {
        init(object, methodName, args, delay);
    }
    
    /**
     * Finds the method now, so a failed lookup throws WrappedException from the constructor
     * instead of reaching listeners.
     */
    public WorkThread(Class theClass, String methodName, Object[] args) throws WrappedException {
      Method theMethod = ReflectionUtilities.getMethod(theClass, methodName, args);
      init(object, theMethod, args, 0);
    }
    
    
    // Accessors
    public String getThreadDescription() {
        return threadDescription;
    }
    
    public String getThreadHandle() {
        return threadHandle;
    }
    
    public String getThreadName() {
        return threadName;
    }
    
    public Object getObject() {
        return object;
    }

    public Method getMethod() {
        return method;
    }

    public int getDelay() {
        return delay;
    }

    public String getMethodName() {
        return methodName;
    }
    
    public Object[] getArgs() {
        return args;
    }
    
    
    // Mutators
    public void setThreadDescription(String threadDescription) {
        this.threadDescription = threadDescription;
    }
    
    public void setThreadHandle(String threadHandle) {
        this.threadHandle = threadHandle;
    }
    
    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }
    
    public void setObject(Object object) {
        this.object = object;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
    
    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
    
    public void setArgs(Object[] args) {
        this.args = args;
    }
    
    public void addThreadListener(GenericEventListener eventListener) {
        threadListeners.addElement(eventListener);
    }
    
    // Initializers
    
    public void init() {
        // Every init path starts here, so calling any init discards listeners added before it.
        threadListeners = new Vector();
    }
    
    public void init(Object object, Method method, int delay) {
        init();
        setObject(object);
        setMethod(method);
        setDelay(delay);
    }

    public void init(Object object, String methodName, Object[] args, int delay) {
        init();
        setObject(object);
        setMethodName(methodName);
        setArgs(args);
        setDelay(delay);
    }
    
    public void init(Object object, Method method, Object[] args, int delay) {
        init();
        setObject(object);
        setMethod(method);
        setArgs(args);
        setDelay(delay);
    }
    
    public void run() {
      try {
          Thread.sleep(getDelay());
          
          Method theMethod = getMethod();
          Object[] args = getArgs();

          // A null argument array counts as no arguments. For example, the (object, methodName)
          // constructor leaves args null, and a no-argument method is then called.
          if(args == null) {
              args = new Object[0];
          }

          // Only instances built with a method name reach this lookup, and it happens on each run,
          // after the delay.
          if (theMethod==null) {
            theMethod = ReflectionUtilities.getMethod(getObject(), getMethodName(), args);
          }

          // Example: a method that returns 42 gives a finished event whose ReturnedObject is 42,
          // and a void method gives null.
          Object returnedObject = theMethod.invoke(getObject(), args);

          IndexedHashMap attributesMap = new IndexedHashMap();
          attributesMap.put(THREADHANDLE, threadHandle);
          attributesMap.put(EVENTTYPE, FINISHEDEVENT);
          attributesMap.put(RETURNEDOBJECT, returnedObject);
          
          GenericEvent event = new GenericEvent(this, attributesMap);
          // Listeners run on this worker thread. If one throws, the catch below sends an exception
          // event to all listeners, including those that already received the finished event.
          dispatchEventToListeners(event);
      } catch(Exception e) {
        Throwable t = e;
        // Reflection wraps whatever the invoked method throws, so the original exception is taken
        // out for the listeners and the log.
        if(e instanceof InvocationTargetException) {
            t = ((InvocationTargetException)e).getTargetException();
        }
        if(threadListeners.size() > 0) {
          IndexedHashMap attributesMap = new IndexedHashMap();
          attributesMap.put(EVENTTYPE, EXCEPTIONEVENT);
          attributesMap.put(INNERTHROWABLE, t);
          
          GenericEvent event = new GenericEvent(this, attributesMap);
          dispatchEventToListeners(event);  
          
        } else {
            // With no listeners to tell, the failure is logged.
            log.error("WorkThread [" + threadHandle + "] failed", t);
        }
      }
    }
    
    public void dispatchEventToListeners(GenericEvent event) {
      // size() is read again on each pass, so a listener added while dispatching is still reached
      // in the same loop.
      for(int i=0; i < threadListeners.size(); i++) {
        GenericEventListener listener = (GenericEventListener) threadListeners.elementAt(i);
        listener.eventGenerated(event);
      }
    }
    

    
}
