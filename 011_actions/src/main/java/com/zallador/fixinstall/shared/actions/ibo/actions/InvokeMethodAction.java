/*
 * Loads a class from a jar inside the target installation and calls a static method named by the
 * "method" argument (Class.method). A fresh URLClassLoader, parented by this class's loader, is
 * closed in finally on every path. The method is looked up first as (IFixActionContext, Map) and
 * then as (String, File, Map). The first form may return a response that replaces the default OK
 * one. The second form receives the fix version, the install directory and the args. The required
 * "method" and "jar" arguments are removed from a copy of args, so only the remaining entries
 * reach the invoked method. Load and invocation failures become ERROR statuses. The first context
 * logger seen is also kept for the static getLogger.
 */
package com.zallador.fixinstall.shared.actions.ibo.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * Invokes Java methods using info about the method (jar, class, method name) from instructions provided in
 * the fix
 */
public class InvokeMethodAction implements IFixAction
{
	@Override
	public IFixActionResponse execute(IFixActionContext ctx, Map<String, String> args)
		throws Exception
	{
		// The field is assigned only while it is still null, so the first context logger to reach
		// this line is the one kept.
		if (staticLogger == null)
			staticLogger = ctx.getLogger();
		
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		// The response starts as OK and keeps that status unless a failure branch or a returned
		// response replaces it.
		response.setStatus(new Status(Status.OK, "com.zallador.fixinstall.shared.actions",
			"Completed successfully"));
		Method method = null;
		URLClassLoader classLoader = null;
		// A missing "method" argument throws out of execute, because this outer try has only a
		// finally; a missing "jar" is caught by the inner catch and becomes an ERROR status.
		try
		{
			// Copying the map means getRequiredArg's removals never change the caller's map.
			args = new HashMap<String, String>(args);
			
			// get required params
			String methodNameArg = getRequiredArg("method", args);
			
			ctx.getLogger().debug(
				getName() + " instruction will load " + methodNameArg + " for "
					+ ctx.getTargetProduct().getId() + " fix " + ctx.getFixVersion() + " ("
					+ ctx.getFixId() + ")");
			
			// find the method
			String className = null;
			try
			{
				// Rejects names with no dot and names that start with a dot, e.g. "run" or ".run".
				if (methodNameArg.indexOf('.') <= 0)
				{
					throw new IllegalArgumentException(
						"Invalid method argument, must be fully qualified with class name: '"
							+ methodNameArg + "'");
				}
				
				// Splits at the last dot, e.g. "com.x.Util.run" gives class "com.x.Util" and
				// method "run".
				className = methodNameArg.substring(0, methodNameArg.lastIndexOf('.'));
				String methodName = methodNameArg.substring(methodNameArg.lastIndexOf('.') + 1);
				
				// The jar path is taken relative to the target install directory.
				File jar = new File(ctx.getTargetInstallDir(), getRequiredArg("jar", args));
				if (!jar.exists())
				throw new IOException("Cannot find jar specified in " + getName()
					+ " instruction: " + jar.getAbsolutePath());
				
				// Using this class's loader as parent lets IFixActionContext and Map in the loaded
				// method's signature resolve to the same types this action passes in.
				classLoader = new URLClassLoader(new URL[]
					{ jar.toURI().toURL() }, getClass().getClassLoader());
				
				Class<?> clazz = classLoader.loadClass(className);
				try
				{
					// getDeclaredMethod finds only methods declared on the class itself, not
					// inherited ones.
					method = clazz.getDeclaredMethod(methodName, new Class[]
						{ IFixActionContext.class, Map.class });
				}
				catch (NoSuchMethodException ex)
				{
					// fall back to simpler method signature
					method = clazz.getDeclaredMethod(methodName, new Class[]
						{ String.class, File.class, Map.class });
				}
				
				ctx.getLogger().info(
					getName() + " instruction loaded " + methodNameArg + ", executing with args: "
						+ args);
				
			}
			catch (Exception failedLoadEx)
			{
				String msg;
				// Class-not-found and missing-signature failures get short messages; any other
				// failure is reported with its toString.
				if (failedLoadEx instanceof ClassNotFoundException)
					msg = "Class not found: " + failedLoadEx.getMessage();
				else if (failedLoadEx instanceof NoSuchMethodException)
					msg = "Method with required signature not found: " + failedLoadEx.getMessage();
				else
					msg = failedLoadEx.toString();
				
				ctx.getLogger().error(
					getName() + " could not find the specified class/method in this jar: " + msg,
					failedLoadEx);
				response.setStatus(new Status(Status.ERROR, "com.zallador.fixinstall.shared.actions",
					"Could not find the specified class/method in this jar: " + msg, failedLoadEx));
				return response;
			}
			
			// stringify args here in case the executed method removes some of our params
			String stringifiedArgs = args.toString();
			try
			{
				// check which signature of the method was found
				if (method.getParameterTypes().length == 2)
				{ // signature should be (IFixActionContext, Map<String, String>)
					
					// A null target requires a static method; an instance method fails here and is
					// handled by the catch below.
					Object responseObj = method.invoke(null, new Object[]
						{ ctx, args });
					
					// A non-null result replaces the preset OK response entirely; a result of
					// another type fails the cast and ends in the catch below.
					if (responseObj != null)
						response = (IFixActionResponse) responseObj;
				}
				else
				{ // fall back to signature (String, File, Map<String, String>)

					// The return value of this signature is ignored, so the response keeps its
					// preset OK status.
					method.invoke(null, new Object[]
						{ ctx.getFixVersion(), ctx.getTargetInstallDir(), args });
				}

			}
			catch (Exception invokeEx)
			{
				Exception error = invokeEx;
				// Only an InvocationTargetException whose cause is an Exception is unwrapped; a
				// cause that is an Error stays wrapped.
				if ((error instanceof InvocationTargetException)
					&& (error.getCause() instanceof Exception))
					error = (Exception) error.getCause();
				
				ctx.getLogger().info(
					getName() + " error: " + error + " (calling " + methodNameArg
						+ " from instruction with args " + stringifiedArgs + ")");
				response.setStatus(new Status(Status.ERROR, "com.zallador.fixinstall.shared.actions",
					error.toString(), error));
				return response;
			}
			
			ctx.getLogger().debug(
				getName() + " instruction successfully executed method " + methodNameArg);
			
			return response;
		}
		finally
		{
			// Closing releases the jar and runs on every path, including the early returns above.
			if (classLoader != null)
				classLoader.close();
		}
	}
	
	/**
	 * Removes the argument from the map, so it is not passed on, and treats an empty string the
	 * same as a missing one.
	 */
	private String getRequiredArg(String name, Map<String, String> args)
	{
		String result = args.remove(name);
		if ((result == null) || (result.length() == 0))
			throw new IllegalArgumentException("Invalid arguments for " + getName()
				+ " instruction: missing required argument '" + name + "'");
		return result;
	}
	
	@Override
	public String getName()
	{
		return "invokeMethod";
	}
	
	@Override
	public boolean isSingleton()
	{
		return false;
	}
	
	@Override
	public String getActionMessage(IFixActionContext ctx, Map<String, String> args)
	{
		return null;
	}
	
    // logger of the last executed action, falls back to the framework logger
    public static IFixLogger getLogger()
    {
        // Before any execute has stored a logger, this returns the framework's default logger.
        if (staticLogger == null) return(FixFrameworkUtil.getLogger());
        else return(staticLogger);
    }

    /**
     * volatile makes a logger stored by one thread visible to getLogger calls on other threads.
     */
    private static volatile IFixLogger staticLogger = null;

}
