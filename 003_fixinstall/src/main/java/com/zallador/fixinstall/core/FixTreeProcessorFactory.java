/*
 * Instantiates the tree processors contributed to the fixTreeProcessors extension point. Each new
 * factory reads the registry again in its constructor and creates one object per valid
 * treeprocessor element from its class attribute. getProcessors hands out the collected list.
 * Elements that fail to load are logged and skipped, so the list may be shorter than the number of
 * contributions, or empty.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixTreeProcessor;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.RegistryFactory;

public class FixTreeProcessorFactory {
	private final static IFixLogger logger = LoggerFactory.getLogger(FixTreeProcessorFactory.class);
    private static final String ERROR_IN_GET = "Error in get";
	/**
	 * loadProcessors sets this to a fresh list; getProcessors returns that same list object, so
	 * changes made by callers show up in the factory.
	 */
	Collection<IFixTreeProcessor> processors = null;
	
	public FixTreeProcessorFactory() {
		loadProcessors();
	}
	
	public Collection<IFixTreeProcessor> getProcessors() {
		return processors;
	}
	
    private void loadProcessors()
    {
    	processors = new ArrayList<IFixTreeProcessor>();
        IExtensionPoint point = RegistryFactory.getRegistry().getExtensionPoint("com.zallador.fixinstall.core", "fixTreeProcessors");
        IExtension[] extensions = point.getExtensions();
        for (IExtension extension : extensions)
        {
            try
            {
                IConfigurationElement[] elements = extension.getConfigurationElements();
                for (IConfigurationElement element : elements)
                {
                    IConfigurationElement actionElement = element;
                    // Elements with another name, or that are no longer valid, are ignored.
                    if (actionElement.getName().equals("treeprocessor") && actionElement.isValid())
                    {
                        addProcessor(actionElement);
                    }
                }
            }
            catch (InvalidRegistryObjectException e)
            {
                logger.error(ERROR_IN_GET, e);
            }
        }
    }
   
    private void addProcessor(IConfigurationElement actionElement)
    {
        try
        {
        	IFixTreeProcessor processor = (IFixTreeProcessor) actionElement.createExecutableExtension("class");
            processors.add(processor);
        }
        catch (CoreException ex)
        {
            logger.error(ERROR_IN_GET, ex);
        }
    }
}
