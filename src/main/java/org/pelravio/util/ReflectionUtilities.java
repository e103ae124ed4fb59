package org.pelravio.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.datastructures.IndexedHashMap;
import org.pelravio.exceptions.WrappedException;

/**
 * Static helpers over java.lang.reflect; lookup and construction failures surface as
 * WrappedException carrying a message key and the method or class name.
 */
public class ReflectionUtilities {

	// Different types of utility methods:
	//
	// - hasMethod, getMethod*
	// - getObject, getObjectWithInterfaceConstructor
	// - invokeMethod
	// - getMethods*

	// primitive aware methods:
	// - getMethod*
	// - is*
	// - *Compatible

	// getMethods*
	// - filterMethods*

	private static final Class[] PRIMITIVECLASSES = {boolean.class, char.class, byte.class, short.class, int.class, long.class, float.class, double.class};
	private static final Class[] WRAPPERCLASSES = {Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class};
	/**
	 * Pairs each primitive with the wrapper at the same index, so the two arrays must stay the
	 * same length and order.
	 */
	private static final IndexedHashMap PRIMITIVETOWRAPPER = new IndexedHashMap(CollectionUtilities.toList(PRIMITIVECLASSES), CollectionUtilities.toList(WRAPPERCLASSES)); 
	private static Log log = LogFactory.getLog(ReflectionUtilities.class);

	/**
	 * Wrapping fun around Class.method
	 * @param object
	 * @param methodName
	 * @return
	 */
	public static boolean hasMethod(Object object, String methodName) {
		return ReflectionUtilities.hasMethod(object.getClass(), methodName);
	}

	/**
	 * Wrapping fun around Class.method
	 * @param theClass
	 * @param methodName
	 * @return
	 */
	public static boolean hasMethod(Class theClass, String methodName) {
		// Class.getMethods returns only public methods, inherited ones included, so a private or
		// protected method of that name yields false.
		Method[] methods = theClass.getMethods(); 
		Method tmpMethod = null;
		boolean found = false;
		for (int i = 0; i < methods.length; i++) {
			tmpMethod = methods[i];
			if (tmpMethod.getName().equals(methodName)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Wrapping fun around Class.method
	 * @param object
	 * @param methodName
	 * @return
	 * @throws WrappedException
	 */
	public static Method getMethod(Object object, String methodName) throws WrappedException {
		// The cast picks the Class[] overload; a bare null would be ambiguous against the Object[]
		// overload.
		return ReflectionUtilities.getMethod(object, methodName, (Class[])null);
	}

	/**
	 * Wrapping fun around Class.method
	 * @param object
	 * @param methodName
	 * @param parameterTypes
	 * @return
	 * @throws WrappedException
	 */
	public static Method getMethod(Object object, String methodName, Class[] parameterTypes) throws WrappedException {
		return ReflectionUtilities.getMethod(object.getClass(), methodName, parameterTypes);
	}

	/**
	 * Wrapping fun around Class.method
	 * @param theClass
	 * @param methodName
	 * @param args
	 * @return
	 * @throws WrappedException
	 */
	public static Method getMethod(Class theClass, String methodName, Object[] args) throws WrappedException {
		Method methodToReturn = null;
		// Types come from the runtime classes of the arguments, so a null argument throws
		// NullPointerException, and an Integer argument asks for Integer rather than int.
		Class[] parameterTypes = ReflectionUtilities.getParameterTypes(args); 
		methodToReturn = ReflectionUtilities.getMethod(theClass, methodName, parameterTypes);
		return methodToReturn;
	}

	/**
	 * Wrapping fun around Class.method
	 * @param theClass
	 * @param methodName
	 * @param parameterTypes
	 * @return
	 * @throws WrappedException
	 */
	public static Method getMethod(Class theClass, String methodName, Class[] parameterTypes) throws WrappedException {
		Method methodToReturn = null;
		try {
			//  try getting directly
			try {
				// A null parameterTypes array is read by Class.getMethod as an empty one, so this
				// finds only a no-arg method.
				methodToReturn = theClass.getMethod(methodName, parameterTypes);
			// if the reflective find fails, try to find a possible primitive layered method
			} catch (NoSuchMethodException nsme) {
				// Exact lookup failed, so each public overload with that name is tried; getMethods
				// gives no defined order, so when several overloads fit, which one wins is not
				// fixed.
				List methods = ReflectionUtilities.getMethodsWithName(theClass, methodName);
				Method tmpMethod = null;
				Class[] methodsParams = null;
				int methodParamSize = 0;
				// take the first method with the same number of params whose types are all assignment compatible
				for (int i = 0; i < methods.size(); i++) {
					tmpMethod = (Method)methods.get(i);
					methodsParams = tmpMethod.getParameterTypes();
					methodParamSize = methodsParams.length;
					// When parameterTypes is null and no no-arg method exists, this throws
					// NullPointerException, which the outer catch wraps.
					if (methodParamSize == parameterTypes.length) {
						boolean match = true;
						for (int n = 0; n <methodParamSize; n++) {
							if (!ReflectionUtilities.isAssignmentCompatible(methodsParams[n], parameterTypes[n])) {
								match = false;
								break;
							}
						}
						if (match) {
							methodToReturn = tmpMethod;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			throw new WrappedException("ReflectionUtilities.UnableToGetMethod", e, methodName);
		}
		// Null when neither the exact lookup nor the compatible scan found anything; callers get
		// null here, not an exception.
		return methodToReturn;
	}

	/**
	 * This method uses naive logic to determine if the param class can have the parameterization passed to it
	 * @param parameterType
	 * @param parameterization
	 * @return
	 */
	public final static boolean isAssignmentCompatible(Class parameterType, Class parameterization) {
		// Ordinary subtype check first; a primitive parameter is accepted only for its own
		// wrapper, so int takes Integer but not Long or Short.
		if (parameterType.isAssignableFrom(parameterization)) {
			return true;
		} else if (parameterType.isPrimitive()) {
			Class parameterWrapperClazz = ReflectionUtilities.getPrimitiveWrapper(parameterType);
			if (parameterWrapperClazz != null) {
				return parameterWrapperClazz.equals(parameterization);
			}
		}
		return false;

	}

	/**
	 * Gets the native wrapper for a primitive type
	 * @param primitiveType
	 * @return
	 */
	public static Class getPrimitiveWrapper(Class primitiveType) {
		// Covers all eight primitives, as PRIMITIVETOWRAPPER does; void and any non-primitive
		// class give null.
		Class wrapperType = null;
		if (Boolean.TYPE.equals(primitiveType)) {
			wrapperType = Boolean.class;
		} else if (Float.TYPE.equals(primitiveType)) {
			wrapperType = Float.class;
		} else if (Long.TYPE.equals(primitiveType)) {
			wrapperType = Long.class;
		} else if (Integer.TYPE.equals(primitiveType)) {
			wrapperType = Integer.class;
		} else if (Short.TYPE.equals(primitiveType)) {
			wrapperType = Short.class;
		} else if (Byte.TYPE.equals(primitiveType)) {
			wrapperType = Byte.class;
		} else if (Double.TYPE.equals(primitiveType)) {
			wrapperType = Double.class;
		} else if (Character.TYPE.equals(primitiveType)) {
			wrapperType = Character.class;
		}
		return wrapperType;
	}

	/**
	 * Gets an array of parameters for an array of objects
	 * @param args
	 * @return
	 */
	public static Class[] getParameterTypes(Object[] args) {
		// A null array or a null element throws NullPointerException; an empty array gives an
		// empty type list, which matches no-arg methods.
		Class[] parameterTypes = new Class[args.length]; 
		for (int i = 0; i < parameterTypes.length; i++) {
			parameterTypes[i] = args[i].getClass();
		}
		return parameterTypes;
	}

	/**
	 * Wrapping fun around Class.method
	 * @param object
	 * @param methodName
	 * @param args
	 * @return
	 * @throws WrappedException
	 */
	public static Method getMethod(Object object, String methodName, Object[] args) throws WrappedException {
		Class[] parameterTypes = ReflectionUtilities.getParameterTypes(args);
		return ReflectionUtilities.getMethod(object, methodName, parameterTypes);
	}

	/**
	 * Wrapping fun around Class.method
	 * @param object
	 * @param methodName
	 * @param parameterTypes
	 * @return
	 * @throws WrappedException
	 */
	public static Method getMethodClassPrimitiveAware(Object object, String methodName, Class[] parameterTypes) throws WrappedException {
		// Copies the public methods into a mutable list, which the two filters then narrow in
		// place.
		List methods = ReflectionUtilities.getMethods(object.getClass());
		ReflectionUtilities.filterMethodsByName(methods, CollectionUtilities.toVector(new String[] {methodName}));
		// Keeps methods whose parameters match in count and order, each allowing primitive and
		// wrapper in either direction; the first survivor is returned, in the order getMethods
		// gives.
		ReflectionUtilities.filterMethodsByExactParamTypes(methods, CollectionUtilities.toVector(parameterTypes)); 
		if (methods.size() > 0) {
			return (Method)methods.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Wrapping fun around Class.newInstance
	 * @param theClass
	 * @return
	 * @throws WrappedException
	 */
	public static Object getObject(Class theClass) throws WrappedException {
		Object object = null;
		try {
			// Needs an accessible no-arg constructor; any checked or runtime failure is wrapped
			// under UnableToGetObject.
			object = theClass.newInstance();
		} catch (Exception e) {
			throw new WrappedException(
					"ReflectionUtilities.UnableToGetObject",
					e,
					theClass.getName());
		}
		return object;

	}

	/**
	 * Wrapping fun around Class.newInstance
	 * @param className
	 * @return
	 * @throws WrappedException
	 */
	public static Object getObject(String className) throws WrappedException {
		Object object = null;
		try {
			// A failure inside getObject is wrapped a second time here under UnableToGetClass.
			Class theClass = Class.forName(className);
			object = ReflectionUtilities.getObject(theClass);
		} catch (Exception e) {
			throw new WrappedException(
					"ReflectionUtilities.UnableToGetClass",
					e,
					className);
		}
		return object;
	}

	/**
	 * Wrapping fun around Class.newInstance
	 * @param className
	 * @param cl
	 * @return
	 * @throws WrappedException
	 */
	public static Object getObject(String className, ClassLoader cl) throws WrappedException {
		Object object = null;
		try {
			Class theClass = cl.loadClass(className);
			object = ReflectionUtilities.getObject(theClass);
		} catch (Exception e) {
			throw new WrappedException(
					"ReflectionUtilities.UnableToGetClass",
					e,
					className);
		}
		return object;
	}


	/**
	 * Wrapping fun around Class.newInstance.  Note that this is limited to
	 * finding a constructor by exact matching of its arguments.
	 * @param className
	 * @param args
	 * @return
	 * @throws WrappedException
	 */
	public static Object getObject(String className, List args) throws WrappedException {
		Object object = null;
		try {
			Class[] argClasses = new Class[args.size()];
			for (int i = 0; i < args.size(); i++) {
				// Constructor types are taken from the runtime classes, so only a constructor
				// declared with exactly those classes is found; null elements throw
				// NullPointerException and are wrapped.
				argClasses[i] = args.get(i).getClass();
			}
			Class theClass = Class.forName(className);
			Constructor theConstructor = theClass.getConstructor(argClasses);
			object = theConstructor.newInstance(args.toArray());
		} catch (Exception e) {
			throw new WrappedException(
					"ReflectionUtilities.UnableToGetObject",
					e,
					className);
		}
		return object;
	}

	// this is v. brute force
	public static Object getObjectWithInterfaceConstructor(String className, List args) throws WrappedException {
		Object object = null;
		try {
			Class[] argClasses = new Class[args.size()];
			for (int i = 0; i < args.size(); i++) {
				argClasses[i] = args.get(i).getClass();
			}
			Class theClass = Class.forName(className);
			Constructor theConstructor = null;
			Constructor[] constructors = theClass.getConstructors();
			constructorLoop:
				for (int i = 0; i < constructors.length; i++) {
					Constructor tmpConstructor = constructors[i];
					Class[] tmpParamTypes = tmpConstructor.getParameterTypes();
					// Unlike getObject(String, List), a constructor fits if each declared
					// parameter is a supertype or interface of the argument's class; the first
					// fitting one in getConstructors order is taken.
					boolean allParamsMatch = tmpParamTypes.length == argClasses.length;
					for (int j = 0; allParamsMatch && j < tmpParamTypes.length; j++) {
						Class tmpParam = tmpParamTypes[j];
						if (!tmpParam.isAssignableFrom(argClasses[j])) {
							allParamsMatch = false;
						}
					}
					if (allParamsMatch) {
						theConstructor = tmpConstructor;
						break constructorLoop;
					}
				}
			// When no constructor fits, theConstructor is still null and this throws
			// NullPointerException, wrapped as UnableToGetObject.
			object = theConstructor.newInstance(args.toArray());
		} catch (Exception e) {
			throw new WrappedException(
					"ReflectionUtilities.UnableToGetObject",
					e,
					className);
		}
		return object;
	}

	/**
	 * Wrapping fun around Class.method
	 * @param object
	 * @param methodName
	 * @param args
	 * @return
	 * @throws WrappedException
	 */
	public static Object invokeMethod(Object object, String methodName, Object[] args) throws WrappedException {
		Object returnObject = null;
		try {
			Method theMethod = ReflectionUtilities.getMethod(object, methodName, args);
			if (theMethod == null) {
				throw new WrappedException("ReflectionUtilities.UnableToGetMethod", null, methodName);
			}
			returnObject = theMethod.invoke(object, args);
		} catch (IllegalAccessException iae) {
			throw new WrappedException("ReflectionUtilities.UnableToInvokeMethod", iae, methodName);
		} catch (InvocationTargetException ite) {
			// Prints the exception thrown by the invoked method itself before wrapping the
			// reflective wrapper.
			ite.getTargetException().printStackTrace();
			throw new WrappedException("ReflectionUtilities.UnableToInvokeMethod", ite, methodName);
		}
		return returnObject;
	}

	/**
	 * Wrapping fun around Class.method
	 * @param theClass
	 * @return
	 */
	public static List getMethods(Class theClass) {
		Method[] methods = theClass.getMethods();
		// Copied into a new ArrayList so callers can remove entries, which the filter methods rely
		// on.
		return new ArrayList(CollectionUtilities.toList(methods));
	}

	/**
	 * Wrapping fun around Class.method
	 * @param methods
	 * @return
	 */
	public static List getMethodNames(List methods) {
		List methodNames = new ArrayList();
		for (int i = 0; i < methods.size(); i++) {
			methodNames.add(((Method)methods.get(i)).getName());
		}
		return methodNames;
	}

	/**
	 * Wrapping fun around Class.method
	 * @param methods
	 * @return
	 */
	public static List getMethodNamesWithParams(List methods) {
		List methodNames = new ArrayList();
		for (int i = 0; i < methods.size(); i++) {
			Method tmpMethod = (Method)methods.get(i);
			Class[] tmpParamTypes = tmpMethod.getParameterTypes();
			String[] tmpParamTypeStrs = new String[tmpParamTypes.length];
			for (int i2 = 0; i2 < tmpParamTypeStrs.length; i2++) {
				Class tmpParamClass = tmpParamTypes[i2];
				tmpParamTypeStrs[i2] = tmpParamClass.getName();
			}
			// Produces entries like "setName(java.lang.String)", using Class.getName for each
			// parameter.
			String tmpParamListStr = CollectionUtilities.buildDeliminatedStrWithMarkers(tmpParamTypeStrs, "(", ")", ",");
			methodNames.add(tmpMethod.getName() + tmpParamListStr);
		}
		return methodNames;
	}

	/**
	 * Wrapping fun around Class.method
	 * @param theClass
	 * @param name
	 * @return
	 */
	public static List getMethodsWithName(Class theClass, String name) {
		List methods = ReflectionUtilities.getMethods(theClass);
		// Walks backwards so removals do not shift entries not yet visited.
		for (int i = methods.size() - 1; i >= 0; i--) {
			Method tmpMethod = (Method)methods.get(i);
			if (!tmpMethod.getName().equals(name)) {
				// Removes by object, not index; Method.equals matches name, owner and parameters,
				// and getMethods has no duplicates, so the entry at i is the one removed.
				methods.remove(tmpMethod);
			}
		}
		return methods;
	}

	/**
	 * Wrapping fun around Class.method
	 * @param theClass
	 * @param prefix
	 * @return
	 */
	public static List getMethodsPrefixedWith(Class theClass, String prefix) {
		List methods = ReflectionUtilities.getMethods(theClass);
		for (int i = methods.size() - 1; i >= 0; i--) {
			Method tmpMethod = (Method)methods.get(i);
			if (!tmpMethod.getName().startsWith(prefix)) {
				methods.remove(tmpMethod);
			}
		}
		return methods;
	}

	/**
	 * Wrapping fun around Class.method
	 * @param theClass
	 * @return
	 */
	public static List getSetters(Class theClass) {
		// Any public method whose name starts with "set" qualifies, including names like "settle";
		// arity is not checked.
		String setPrefix = "set";
		return ReflectionUtilities.getMethodsPrefixedWith(theClass, setPrefix);
	}

	/**
	 * Wrapping fun around Class.method
	 * @param theClass
	 * @return
	 */
	public static List getGetters(Class theClass) {
		String getPrefix = "get";
		return ReflectionUtilities.getMethodsPrefixedWith(theClass, getPrefix);
	}

	/**
	 * filter methods by names
	 * @param methods
	 * @param names
	 */
	public static void filterMethodsByName(List methods, List names) {
		for (int i = methods.size() - 1; i >= 0; i--) {
			boolean methodMeetsCriteria = false;
			Method tmpMethod = (Method)methods.get(i);
			String tmpMethodName = tmpMethod.getName();
			// Matching is exact and case-sensitive, via List.contains.
			if (names.contains(tmpMethodName)) {
				methodMeetsCriteria = true;
			}
			if (!methodMeetsCriteria) {
				methods.remove(tmpMethod);
			}
		}
	}

	// is *
	/**
	 * determines if one class is the primitive version of another
	 * @param primitiveClass
	 * @param wrapperClass
	 * @return
	 */
	public static boolean isPrimitiveVersion(Class primitiveClass, Class wrapperClass) {
		if (primitiveClass == null || wrapperClass == null) {
			return false;
		}
		// Looks up only the eight mapped primitives; any other class gives null, so the result is
		// false.
		Class validWrapperClass = (Class)ReflectionUtilities.PRIMITIVETOWRAPPER.get(primitiveClass);
		return wrapperClass.equals(validWrapperClass);
	}

	// *Compatible
	/**
	 * good god that's around the world!  is a class 1 compatible with class 2
	 * assumes that class1, class2 are ORDERED, i.e., class 1 is expected, class 2 is possible
	 * @param class1
	 * @param class2
	 * @return
	 */
	public static boolean isCompatible(Class class1, Class class2) {
		// check simple stuff
		if (class1.equals(class2)) {
			return true;
		}
		if (class1.isAssignableFrom(class2)) {
			return true;
		}
		// check primitive layering
		if (ReflectionUtilities.isPrimitiveVersion(class1, class2)) {
			return true;
		} else if (ReflectionUtilities.isPrimitiveVersion(class2, class1)) {
			return true;
		}
		return false;
	}

	// contains primitive aware
	/**
	 * determines if a list has a class compatible with another class
	 * @param classes
	 * @param theClass
	 * @return
	 */
	public static boolean containsClassPrimitiveAware(List classes, Class theClass) {
		boolean classFound = false;
		Class tmpClass = null;
		for (int i = 0; i < classes.size(); i++) {
			tmpClass = (Class)classes.get(i);
			// theClass is passed as the expected type, so a list entry passes if it is theClass, a
			// subclass of it, or its primitive or wrapper partner.
			if (ReflectionUtilities.isCompatible(theClass, tmpClass)) {
				classFound = true;
				break;
			}
		}
		return classFound;
	}

	/**
	 * filter methods by parameter types
	 * @param methods
	 * @param paramTypes
	 */
	public static void filterMethodsByParamTypes(List methods, List paramTypes) {
		for (int i = methods.size() - 1; i >= 0; i--) {
			boolean methodMeetsCriteria = true;
			Method tmpMethod = (Method)methods.get(i);
			List tmpParamClasses = CollectionUtilities.toVector(tmpMethod.getParameterTypes());
			// method is in scope only if ALL classes are in param type list
			for (int i2 = 0; i2 < tmpParamClasses.size(); i2++) {
				Class tmpParamClass = (Class)tmpParamClasses.get(i2);
				// if ANY param class in list, ok
				if (!ReflectionUtilities.containsClassPrimitiveAware(paramTypes, tmpParamClass)) {
					methodMeetsCriteria = false;
					break;
				}
			}
			// remove methods not in scope
			if (!methodMeetsCriteria) {
				methods.remove(tmpMethod);
			}
		}
	}

	/**
	 * filter methods by no arg types
	 * @param methods
	 */
	public static void filterMethodsByEmptyArgs(List methods) {
		for (int i = methods.size() - 1; i >= 0; i--) {
			Method tmpMethod = (Method)methods.get(i);
			Class[] tmpParamClasses = tmpMethod.getParameterTypes();
			// bottom line - filter out if the array IS NOT EMPTY
			if (tmpParamClasses != null) {
				if (tmpParamClasses.length > 0) {
					methods.remove(tmpMethod);
				}
			}
		}
	}

	/**
	 * filter methods by EXACT parameter types
	 * @param methods
	 * @param paramTypes
	 */
	public static void filterMethodsByExactParamTypes(List methods, List paramTypes) {
		for (int i = methods.size() - 1; i >= 0; i--) {
			boolean methodMeetsCriteria = true;
			Method tmpMethod = (Method)methods.get(i);
			List tmpParamClasses = CollectionUtilities.toVector(tmpMethod.getParameterTypes());
			// ALL classes must be compatible in both type and order
			if (paramTypes.size() == tmpParamClasses.size()) {
				for (int i2 = 0; i2 < tmpParamClasses.size(); i2++) {
					Class tmpParamClass = (Class)tmpParamClasses.get(i2);
					Class tmpParamType = (Class)paramTypes.get(i2);
					if (!ReflectionUtilities.isCompatible(tmpParamClass, tmpParamType)) {
						methodMeetsCriteria = false;
						break;
					}
				}
			} else {
				methodMeetsCriteria = false;
			}
			// remove methods not in scope
			if (!methodMeetsCriteria) {
				methods.remove(tmpMethod);
			}
		}
	}

	public static Object buildSimilar(Object object) {
		Object similarObject = null;
		Class theClass = object.getClass();
		try {
			// On failure this logs and returns null instead of throwing.
			similarObject = ReflectionUtilities.getObject(theClass);
		} catch (WrappedException e) {
			log.error(e);
		}
		return similarObject;
	}
}
