/*
 * Loads Spring bean definitions from the classpath and looks beans up by name, turning Spring's
 * lookup failures into WrappedException.
 */
package org.pelravio.injection;

import org.pelravio.exceptions.WrappedException;
import org.springframework.beans.BeansException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SpringApplicationContext extends ClassPathXmlApplicationContext {
	private static final String DEFAULTCONFIGLOCATION = "injectableBeans.xml";
	
	/**
	 * Built once, when the class loads, from injectableBeans.xml. A failure while loading it makes
	 * class initialization fail.
	 */
	private static SpringApplicationContext defaultContext = new SpringApplicationContext();
	
	public SpringApplicationContext() {
  	super(DEFAULTCONFIGLOCATION);
  }
  
  public SpringApplicationContext(final String configLocation) {
      super(configLocation);
  }
  
  public SpringApplicationContext(final String[] configLocations) {
      super(configLocations);
  }
  
	public static Object getBeanByName(String name) throws WrappedException {
		return getBeanByName(defaultContext, name);
	}

	public static Object getBeanByName(String configLocation, String name) throws WrappedException {
		// Builds and loads a fresh context on every call, and nothing is cached between calls that
		// use the same location.
		SpringApplicationContext context = new SpringApplicationContext(configLocation);
		return getBeanByName(context, name);
	}

	public static Object getBeanByName(SpringApplicationContext context, String name) throws WrappedException {
    Object bean = null;
    try {
      bean = context.getBean(name);
    } catch(BeansException e) {
      // The bean name is passed as the single message argument for this error key.
      throw new WrappedException("SpringApplicationContext.CannotRetrieveBean",e, name);
    }
    return bean;
	}
}
