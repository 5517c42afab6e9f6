/*
 * Works out which installed fixes and diagnosers conflict with the installed products, so that
 * their metadata can be dropped. initialize first fills the instance id list from
 * install/instance_registry.xml. It then walks each fix and diagnoser in the p2 profile and splits
 * its target product string into product ids. For each id it checks the fix install timestamp
 * against the product property-file timestamps. A fix is recorded when its product is missing or
 * FixUnitUtil reports the fix as installed before the product, unless that product id is a
 * registered instance, and the conflict map is filled only by initialize.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.common.Settings;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.EquinoxUtils;
import com.zallador.fixinstall.core.utils.FixUnitUtil;
import com.zallador.fixinstall.core.utils.IUsPropertiesConstants;
import com.zallador.fixinstall.core.utils.InstallationUtil;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstalledProduct;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InstallationTracker implements IUsPropertiesConstants
{
  private static final IFixLogger logger = LoggerFactory.getLogger(InstallationTracker.class);

  /* instances id list */
  private List<String> instances = new ArrayList<String>();

  InstallationImpl installation;
  
  // HashMap<IInstallableUnit, instanceId>
  private Map<IInstallableUnit, String> conficlectedIUsAndProps = new HashMap<IInstallableUnit, String>();
  
  IProfile profile;

  public InstallationTracker(InstallationImpl installation, IProfile profile)
  {
    this.installation = installation;
    this.profile = profile;
  }

  /**
   * Exceptions from the registry read are handled inside it, so this catch sees failures from the
   * conflict check. Such a failure stops the check for the fixes not yet examined, and conflicts
   * already found stay in the map.
   */
  public void initialize()
  {
    try
    {
      // pick the list of instances from instance_registry.xml
      getInstancesFromRegistry();
      // check installed fixes against the installed products
      checkForConflict();
    }
    catch (Exception ex)
    {
      logger.error("Error while initializing install tracker", ex);
    }
  }

  /**
   * Product property-file timestamps are read once from <installDir>/install/products and shared
   * by every findConflict call.
   */
  private void checkForConflict()
  {
    File installDirectory = installation.getAppContext().getInstallDirectory();
    File productsDir = new File(installDirectory, "install" + File.separator + "products");
    Map<String, Long> propFilesTimestamps = InstallationUtil.getTimestampOnPropFiles(productsDir);
    
    // check for any conflict
    for(IInstallableUnit iu: EquinoxUtils.getInstalledFixesAndDiagnosers(profile))
      findConflict(iu, propFilesTimestamps);
  }

  /** Find any conflict found for fix passed
   * @param iu
   * @param propFilesTimestamps
   */
  private void findConflict(IInstallableUnit iu, Map<String, Long> propFilesTimestamps)
  {
    // Throws NumberFormatException when the profile holds no numeric installTimestamp for the IU,
    // which ends the whole check through initialize's catch.
    long iuTimestamp = Long.parseLong(profile.getInstallableUnitProperty(iu, "installTimestamp"));
    // Drops a fixed-length prefix without checking that it is present, e.g. "wMProduct.ABC_1.0"
    // gives "ABC_1.0".
    String product = iu.getProperty("com.zallador.wm.fix.targetProductName").substring("wMProduct.".length());
    for(String prodReq: getProductsSeparate(product))
    {
      IInstalledProduct currentProduct = installation.getInstalledProducts().get(prodReq);
      // A product absent from the installed-product map counts as conflicting without any
      // timestamp check.
      boolean isFixInstalledBeforeTargetProduct = currentProduct == null || FixUnitUtil.isFixInstalledBeforeTargetProduct(currentProduct.getId(), iuTimestamp, propFilesTimestamps);
      if(isFixInstalledBeforeTargetProduct && !instances.contains(prodReq))
      {
        logger.info("Metadata for fix - "+ iu.getId()+"_"+iu.getVersion()+" will be deleted because its required product is installed after the fix.");
        // Keyed by IU, so when several required products conflict only the last one stays as the
        // value.
        getConficlectedIUsAndProps().put(iu, prodReq);
      }
    }
  }

  /** products separate
   * @param req
   */
  private ArrayList<String> getProductsSeparate(String req)
  {
    // With an '&' after position 0, each part is cut at its last '_', so "A_1.0&B_2.0" gives [A,
    // B], and a part with no '_' past position 0 is dropped. Otherwise the whole string is kept
    // with its version suffix, so "A_1.0" gives [A_1.0].
    ArrayList<String> products = new ArrayList<String>();
    if (req.lastIndexOf('&') > 0)
    {
      String[] reqs = req.split("\\&");
      for (String product : reqs)
      {
        int index = product.lastIndexOf('_');
        if (index > 0)
        {
          products.add(product.substring(0, index));
        }
      }
    }
    else
    {
      products.add(req);
    }
    return products;
  }

  /* Published conflicts
   */
  public Map<IInstallableUnit, String> getConficlectedIUsAndProps()
  {
    // Returns the tracker's own map rather than a copy, so changes made by callers show up here.
    return conficlectedIUsAndProps;
  }

  /*
   * instance_registry.xml is found at install/instance_registry.xml
   */
  private List<String> getInstancesFromRegistry()
  {
    try
    {
      // Resolves the registry from Settings.getInstallDir(), not from the app-context install
      // directory that checkForConflict uses.
      File file = new File(Settings.getInstallDir() + File.separator + "install" + File.separator + "instance_registry.xml");
      if (!file.exists())
      {
        logger.debug("instance_registry.xml not found at: " + file.getAbsolutePath());
        // A missing registry leaves the instance list empty, so no product id exempts a fix from
        // being recorded as a conflict.
        return Collections.emptyList();
      }
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.parse(file);
      doc.getDocumentElement().normalize();

      // get entry elements
      NodeList nodes = doc.getElementsByTagName("entry");

      for (int i = 0; i < nodes.getLength(); i++)
      {
        Node node = nodes.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE)
        {
          Element el = (Element) node;
          // Takes the text of the first key child. An entry without one throws, and the catch
          // below then empties the whole list, including ids already added.
          instances.add(el.getElementsByTagName("key").item(0).getTextContent());
        }
      }
      logger.debug("Instances found in instance_registry.xml: " + instances);
      return instances;
    }
    catch (Exception e)
    {
      // The replacement list is immutable; afterwards the list is only read, through contains in
      // findConflict.
      instances = Collections.emptyList();
      logger.error("Failed to collect instances from instance_registry.xml ");
      return Collections.emptyList();
    }
  }
}
