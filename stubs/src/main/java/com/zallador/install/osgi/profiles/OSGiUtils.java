/*
 * Stand-in for the install directory's OSGi profile helpers (outside code no registry serves):
 * reads the product instances from install/instance_registry.xml, which has this form:
 *
 *   <instances>
 *     <entry>
 *       <key>IS_default</key>            the instance's name
 *       <product>IS</product>            the product it is an instance of
 *       <profile>IS_default</profile>    its OSGi profile folder under profiles/ (the key if missing)
 *     </entry>
 *   </instances>
 */
package com.zallador.install.osgi.profiles;

import com.zallador.install.osgi.instance.registry.IProductInstance;
import com.zallador.install.tools.ToolException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OSGiUtils implements IOSGiUtils {

    private final File registryFile;

    public OSGiUtils(File installDir) {
        this.registryFile = new File(installDir, "install" + File.separator + "instance_registry.xml");
    }

    @Override
    public List<IProductInstance> getProductInstances(String product) throws ToolException {
        List<IProductInstance> instances = new ArrayList<>();
        if (!registryFile.isFile()) {
            return instances;
        }
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(registryFile);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new ToolException("Cannot read " + registryFile + ": " + e.getMessage(), e);
        }
        NodeList entries = document.getElementsByTagName("entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            String key = childText(entry, "key");
            if (key == null || !product.equals(childText(entry, "product"))) {
                continue;
            }
            String profile = childText(entry, "profile");
            String profileName = profile == null ? key : profile;
            instances.add(() -> profileName);
        }
        return instances;
    }

    private static String childText(Element entry, String name) {
        NodeList children = entry.getElementsByTagName(name);
        if (children.getLength() == 0) {
            return null;
        }
        String text = children.item(0).getTextContent().trim();
        return text.isEmpty() ? null : text;
    }
}
