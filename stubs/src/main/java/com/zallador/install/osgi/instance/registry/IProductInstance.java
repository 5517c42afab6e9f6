/*
 * Stand-in for an entry of the install directory's instance registry (outside code no registry
 * serves): one instance of a product, run in its own OSGi profile.
 */
package com.zallador.install.osgi.instance.registry;

public interface IProductInstance {

    /** @return the name of the instance's OSGi profile (its folder under profiles/) */
    String getProfileName();
}
