package org.pelravio.util;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.pelravio.dynamicload.DynamicSecurityManager;

/**
 * Holds bundles per classloader so a bundle is located and loaded only once for each loader and
 * name pair; entries are never removed, so every loader passed in stays referenced for the life of
 * the class.
 */
public class ResourceUtilities {
	private static final String RESOURCENOTFOUND = "[RESOURCE NOT FOUND]";
	
	//The following data stores the resource bundles already grabbed for a particular classloader.  
	//The table is a key-value pairing with classloaders as the keys and pairs of resourceBundle names and ResourceBundles as values.
	public static Hashtable classLoaderToResource = new Hashtable();
	
	/**Returns the {@link ResourceBundle} that matches the given resourceName from the given classloader.
	 * @param cl - the classloader to load the resource bundle with
	 * @param resourceName - the name of the resource bundle to grab
	 * @return the instance of the resource bundle found
	 * */
	public static ResourceBundle getResourceBundle(ClassLoader cl, String resourceName) {
		ResourceBundle resources = null;

		//First check if a resourceBundle with the same classLoader and resourceName has already been grabbed.
		if(classLoaderToResource.containsKey(cl)) {
			Hashtable resourceNameToBundle = (Hashtable)classLoaderToResource.get(cl);
			if(resourceNameToBundle.containsKey(resourceName)) {
				resources = (ResourceBundle)resourceNameToBundle.get(resourceName);
			}
		}
		
		//If this is the first time, retrieve a fresh version of the resource bundle
		if(resources == null) {
			// Reached only on a cache miss; a missing bundle makes getBundle throw
			// MissingResourceException, so nothing is cached for that name and the next call tries
			// again.
			resources = ResourceBundle.getBundle(resourceName, Locale.getDefault(), cl);
			
			//Add the resources to the classLoaderToResource hashtable
			if(classLoaderToResource.containsKey(cl)) {
				Hashtable resourceNameToBundle = (Hashtable)classLoaderToResource.get(cl);
				resourceNameToBundle.put(resourceName, resources);
			} else {
				Hashtable resourceNameToBundle = new Hashtable();
				resourceNameToBundle.put(resourceName, resources);
				classLoaderToResource.put(cl, resourceNameToBundle);
			}
		}
		return resources;
	}
	
	/**Returns the string matching the given key from the resource bundle matching the given resourceName
	 * loaded by the caller's classloader.
	 * @param resourceName - the name of the resource bundle to grab
	 * @param key - the key of the resource string to grab
	 * @return the instance of the resource found, "[RESOURCE NOT FOUND]" if not found
	 * */
	public static String getResourceString(String resourceName, String key) {
		//Get the classloader for the client
		ClassLoader cl = getLoader();
		String resourceStr;
		ResourceBundle resources = getResourceBundle(cl, resourceName);
		try {
			// A missing key throws MissingResourceException and a non-string value throws
			// ClassCastException; both are RuntimeExceptions and turn into the marker text instead
			// of failing.
			resourceStr = resources.getString(key);
		} catch(RuntimeException e) {
			resourceStr = RESOURCENOTFOUND;
		}
		
		return resourceStr;
	}

	/**Returns the int matching the given key from the resource bundle matching the given resourceName
	 * loaded by the caller's classloader.
	 * @param resourceName - the name of the resource bundle to grab
	 * @param key - the key of the resource int to grab
	 * @return the instance of the resource found, 0 if not found
	 * */
	public static int getResourceInt(String resourceName, String key) {
		//Get the classloader for the client
		ClassLoader cl = getLoader();
		int resourceInt;
		ResourceBundle resources = getResourceBundle(cl, resourceName);
		try {
			// A missing key or a value that is not a whole number both give 0, so a stored 0
			// cannot be told apart from a lookup failure.
			resourceInt = Integer.parseInt(resources.getString(key));
		} catch(Exception e) {
			resourceInt = 0;
		}
		
		return resourceInt;
	}
	
	/**Copies every key and its object value from the resource bundle into a {@link Properties} object.
	 * @param resourceName - the name of the resource bundle to grab
	 * @return the properties of the resource found
	 * */
	public static Properties getProperties(String resourceName) {
		Properties properties = new Properties();
		
		ClassLoader cl = getLoader();
		ResourceBundle resources = getResourceBundle(cl, resourceName);
		// getResourceBundle either returns a bundle or throws, so this check never sees null; an
		// unknown bundle name reaches the caller as an exception, not as empty properties.
		if(resources != null) {
			Enumeration keys = resources.getKeys();
			while(keys.hasMoreElements()) {
				String tmpKey = (String)keys.nextElement();
				Object tmpValue = resources.getObject(tmpKey);
				properties.put(tmpKey, tmpValue);
			}
			
			return properties;
		} else {
			return properties;
		}
	}
	
	/**Returns the resource matching the given relative path
	 * using the client object (the one that called getResourceURL(String)) classloader
	 * @param relativePath - the relative path to the resource
	 * @return the url of the resource found, null if not found
	 * */
	public static URL getResourceURL(String relativePath) {
		ClassLoader cl = getLoader();
		return getResourceURL(cl, relativePath); 
	}
	
	/**Returns the resource matching the given relative path
	 * using the given object's classloader.
	 * @param relativePath - the relative path to the resource
	 * @return the url of the resource found, null if not found
	 * */
	public static URL getResourceURL(Object object, String relativePath) {
		ClassLoader cl = object.getClass().getClassLoader();
		return getResourceURL(cl, relativePath); 
	}
	
	/**Retrieve the URL of the resource matching path.
	 * @param cl - the classloader that should be used to search for the resource
	 * @param relativePath - the relative path to the resource
	 * @return null if the path cannot be found
	 * */
	public static URL getResourceURL(ClassLoader cl, String relativePath) {
		URL resourceURL = null;
		resourceURL = cl.getResource(relativePath);
		
		if(resourceURL == null) {
			// Falls back to the system classpath when the chosen loader cannot find the path.
			resourceURL = ClassLoader.getSystemResource(relativePath);
		}
		
		return resourceURL;
	}
	
	/** 
     * Returns the classloader of the main object
     */
    private static ClassLoader getLoader() {
    	
    	DynamicSecurityManager dsm = new DynamicSecurityManager();
    	// get the classes currently on the stack
    	Class[] stack = dsm.grabClassContext();
    	
    	// the class that called into this utility class
        Class c = stack[3];

        ClassLoader cl = (c == null)?null:c.getClassLoader();
        if (cl == null) {
        	// Class was loaded by the boot class loader, so use
            // the system class loader in order to at least get
            // the proper class path.
            cl = ClassLoader.getSystemClassLoader();
        }
        return cl;
    }
    
}
