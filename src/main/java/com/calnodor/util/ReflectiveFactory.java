package com.calnodor.util;

/**
 * Instances of <code>ReflectiveFactory</code> provide an abstract way to
 * invoke class constructors to instantiate targeted classes (as opposed to
 * instantiating just any class based on its class type.)
 */
public class ReflectiveFactory {	
	/**
     * Field <code>targetClass</code> stores the class that will be used to
     * instantiate new instances with <code>newInstance()</code>.
     *
     */
	protected Class targetClass;
	
	/**
	 * Constructs a new <code>ReflectiveFactory</code> instance.
	 */
	public ReflectiveFactory() {
		targetClass = null;
	}

    /**
     * <p>
     * Constructs a new <code>ReflectiveFactory</code> instance, that targets
     * a class that has a <i>code map</i> (see
     * <code>Obj.getMapperClass()</code>
     * for more information.) The <i>code map</i> is used by
     * <code>newInstance()</code> to determine which class it should
     * instantiate.
     * </p>
     *
     * @param theCode <code>short</code> the code to instantiate a
     *                <code>Class</code> instance from.
     *
     * @throws java.lang.ClassNotFoundException thrown when a
     * class
     *        was not found using the provided code parameter.
     */
	public ReflectiveFactory(short theCode) throws ClassNotFoundException {		
        targetClass = Obj.getMapperClass(theCode);
	}
	
	/**
     * Returns a new instance of the class this factory targets using
     * <code>targetClass</code> and the provided parameter list.  The
     * definition of <code>targetClass</code> can be found in
     * <code>Obj.getMapperClass()</code>.  The parameter list is an array of
     * <code>Object</code> that will match the types of the constructor
     * parameters.
     * <pre>Object[] args = { "Parameter 1", new Integer(1) };
     * factory.newInstance(args);</pre>
     * @param theParameters Object[] the parameter list to pass to the
     *     instantiating
     *     constructor.
     *
     * @return <code>java.lang.Object</code> the newly created instance.
     *
     * @throws java.lang.NoSuchMethodException if there is no constructor
     * found
     *     that matches the parameter list.
     * @throws java.lang.InstantiationException if there is a problem with
     *     allocating the new instance.
     * @throws java.lang.IllegalAccessException if the
     * <code>ReflectiveFactory</code>
     *     cannot access the constructor.
     * @throws java.lang.reflect.InvocationTargetException if the constructor
     *     threw an exception.
     * @throws F1Exception if the exception was a
     *     <code>com.calnodor.util.F1Exception</code>
     *     that was thrown during the instatiating constructor.
     */
	public Object newInstance(Object theParameters[]) 
		throws NoSuchMethodException, InstantiationException, 
			   IllegalAccessException, java.lang.reflect.InvocationTargetException,
			   F1Exception {		
		return(ReflectiveFactory.newInstanceOf(targetClass, theParameters));
	}
	
	/**
     * Returns a new instance of the class specified by the code parameter.
     * This uses the <code>ReflectiveFactory</code> static
     * <code>newInstanceOf()</code> method.
     * <pre>Object[] args = { "Parameter 1", new Integer(1) };
     * ReflectiveFactory.newInstanceByCode(code, args);</pre>
     * @param theCode short the code that maps to a class that has the constructor
     *     to be invoked.
     * @param theParameters Object[] the parameter list to pass to the
     *     instantiating
     *     constructor.
     *
     * @return <code>java.lang.Object</code> the newly created instance.
     *
     * @throws java.lang.NoSuchMethodException if there is no constructor
     * found
     *     that matches the parameter list.
     * @throws java.lang.InstantiationException if there is a problem with
     *     allocating the new instance.
     * @throws java.lang.IllegalAccessException if the
     * <code>ReflectiveFactory</code>
     *     cannot access the constructor.
     * @throws java.lang.reflect.InvocationTargetException if the constructor
     *     threw an exception.
     * @throws java.lang.ClassNotFoundException if the code provided was invalid.
     * @throws F1Exception if the exception was a
     *     <code>com.calnodor.util.F1Exception</code>
     *     that was thrown during the instatiating constructor.
     */
	public static Object newInstanceByCode(short theCode, Object[] theParameters) 
		throws NoSuchMethodException, InstantiationException, 
			   IllegalAccessException, ClassNotFoundException, java.lang.reflect.InvocationTargetException,
			   F1Exception {
		return(ReflectiveFactory.newInstanceOf(Obj.getMapperClass(theCode), theParameters));
	}
	
	/**
     * This static method returns a new instance of the class provided by the
     * <code>theClass</code> parameter.  It achieves this by using Java's
     * reflection API and the <code>theParameters</code> parameter list.
     * <pre>Object[] args = { "Parameter 1", new Integer(1) };
     * ReflectiveFactory.newInstanceOf(flavorClass, args);</pre>
     * @param theClass Class the class whose constructor is invoked.
     * @param theParameters Object[] the parameter list to pass to the
     *     instantiating
     *     constructor.
     *
     * @return <code>java.lang.Object</code> the newly created instance.
     *
     * @throws java.lang.NoSuchMethodException if there is no constructor
     * found
     *     that matches the parameter list.
     * @throws java.lang.InstantiationException if there is a problem with
     *     allocating the new instance.
     * @throws java.lang.IllegalAccessException if the
     * <code>ReflectiveFactory</code>
     *     cannot access the constructor.
     * @throws java.lang.reflect.InvocationTargetException if the constructor
     *     threw an exception.
     * @throws F1Exception if the exception was a
     *     <code>com.calnodor.util.F1Exception</code>
     *     that was thrown during the instatiating constructor.
     */
	public static Object newInstanceOf(Class theClass, Object theParameters[]) 
		throws NoSuchMethodException, InstantiationException, 
			   IllegalAccessException, java.lang.reflect.InvocationTargetException,
			   F1Exception {
		Class classTypes[] = null;
		
		if (theParameters != null && theParameters.length > 0) {
			classTypes = new Class[theParameters.length];
		}

		if (classTypes != null) {
			for (int i = 0; i < classTypes.length; i++) {
				classTypes[i] = theParameters[i].getClass();
			}
		}
		
		java.lang.reflect.Constructor theConstructor = theClass.getConstructor(classTypes);
		Object returnObject = null;
                
        try {
                returnObject = theConstructor.newInstance(theParameters);
        } catch (java.lang.reflect.InvocationTargetException ite) {
                Throwable thrownObject = ite.getTargetException();
                
                if (thrownObject instanceof com.calnodor.util.F1Exception) {
                        throw (com.calnodor.util.F1Exception) thrownObject;
                } else {
                        throw ite;
                }
        }
                
		return(returnObject);
	}
}
