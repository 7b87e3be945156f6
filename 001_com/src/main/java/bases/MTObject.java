/*
 * Holds one registered callback, a target object plus a method name, and calls that method on the
 * target through reflection. Each overload builds a parameter-type array matching its own
 * arguments, looks up a public method with that name and exactly those types, and invokes it with
 * the values. When no target or no method name is registered, an overload returns without doing
 * anything. Lookup and invocation failures are caught and printed, so callers never see them.
 * registerCallback has to run before any invokeCallback call has an effect, and unregisterCallback
 * clears both fields.
 */
package bases;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.reflect.Method;

public class MTObject {
	/**
	 * Both fields are read again on every invoke call, so registering a new target or name changes
	 * which method every later invocation reaches.
	 */
	public Object callTarget = null;
	public String callMethod = null;

	public void registerCallback(Object target, String target_method) {
		callTarget = target;
		callMethod = target_method;
	}	
	
	public void unregisterCallback()
	{
		callTarget = null;
		callMethod = null;
	}
	
	/**
	 * Goes through the two-argument overload with the registered fields, so the registered method
	 * must be public and take no parameters.
	 */
	protected void invokeCallback()
	{
		invokeCallback(callTarget, callMethod);
	}	
	
	protected void invokeCallback(String content)
	{
		if (callTarget == null || callMethod == null)
			return;
		try {
			Class<?> kClass = callTarget.getClass();
			Class[] kTypes = {String.class};
			// getMethod matches only public methods, inherited ones included, whose parameter list
			// is exactly (String). A method declared with Object or CharSequence throws
			// NoSuchMethodException, which is caught and printed below.
			Method kInvocation = kClass.getMethod(callMethod, kTypes);
			kInvocation.invoke(callTarget, content);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	protected void invokeCallback(BitmapDrawable content)
	{
		if (callTarget == null || callMethod == null)
			return;
		try {
			Class<?> kClass = callTarget.getClass();
			Class[] kTypes = {BitmapDrawable.class};
			Method kInvocation = kClass.getMethod(callMethod, kTypes);
			kInvocation.invoke(callTarget, content);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	protected void invokeCallback(BitmapDrawable content, int arg1)
	{
		if (callTarget == null || callMethod == null)
			return;
		try {
			Class<?> kClass = callTarget.getClass();
			// int.class, not Integer.class: the target must declare a primitive int parameter.
			// invoke unboxes the autoboxed arg1 to fill it.
			Class[] kTypes = {BitmapDrawable.class, int.class};
			Method kInvocation = kClass.getMethod(callMethod, kTypes);
			kInvocation.invoke(callTarget, content, arg1);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	protected void invokeCallback(BitmapDrawable content, int arg1, String url)
	{
		if (callTarget == null || callMethod == null)
			return;
		try {
			Class<?> kClass = callTarget.getClass();
			Class[] kTypes = {BitmapDrawable.class, int.class, String.class};
			Method kInvocation = kClass.getMethod(callMethod, kTypes);
			kInvocation.invoke(callTarget, content, arg1, url);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	protected void invokeCallback(Bitmap content, int arg1)
	{
		if (callTarget == null || callMethod == null)
			return;
		try {
			Class<?> kClass = callTarget.getClass();
			// Plain Bitmap, not BitmapDrawable, so a method written for the drawable overloads
			// will not match this one.
			Class[] kTypes = {Bitmap.class, int.class};
			Method kInvocation = kClass.getMethod(callMethod, kTypes);
			kInvocation.invoke(callTarget, content, arg1);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	protected void invokeCallback(String name, String value)
	{
		if (callTarget == null || callMethod == null)
			return;
		try {
			Class<?> kClass = callTarget.getClass();
			Class[] kTypes = {String.class, String.class};
			Method kInvocation = kClass.getMethod(callMethod, kTypes);
			kInvocation.invoke(callTarget, name, value);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	

	protected void invokeCallback(int number) {
		if (callTarget == null || callMethod == null)
			return;
		try {
			Class<?> kClass = callTarget.getClass();
			Class[] kTypes = {int.class};
			Method kInvocation = kClass.getMethod(callMethod, kTypes);
			kInvocation.invoke(callTarget, number);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes the target and the method name as arguments, so it can call a no-argument method on an
	 * object other than the registered one.
	 */
	protected void invokeCallback(Object target, String method)
	{
		if (target == null || method == null)
			return;
		
		Class<?> kClass;
		try
		{
			kClass = target.getClass();
			Method kInvocation = kClass.getMethod(method);
			// An exception thrown inside the callback arrives wrapped in InvocationTargetException
			// and is printed here like a lookup failure.
			kInvocation.invoke(target);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
