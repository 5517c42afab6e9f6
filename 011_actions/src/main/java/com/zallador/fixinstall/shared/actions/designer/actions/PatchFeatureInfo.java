/*
 * Opens one feature jar from the fix repository copied into the action context's temporary store
 * and parses its feature.xml with DOM. It keeps the feature's id and version, plus the first patch
 * import it finds. Callers run parse and then read the getters, which return null or false before
 * any parse.
 */
package com.zallador.fixinstall.shared.actions.designer.actions;

import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.shared.actions.designer.utils.DesignerFixUtils;
import com.zallador.fixinstall.shared.actions.designer.utils.DesignerUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the feature.xml of one feature jar of a fix repository. The feature is a patch feature when
 * it imports a feature with patch="true"; that imported feature is the one it patches.
 */
public class PatchFeatureInfo {
	private boolean patchFeature;
	private String featureIU;
	private String featureVersion;
	private String importFeatureIU;

	/**
	 * @param feature file name of the feature jar in <tempStore>/<repository>/features
	 */
	public void parse(IFixActionContext context, Map<String, String> m_options, String feature) throws DesignerPlatformException {
		// An absent or empty repository option falls back to the Designer environment's repository
		// name.
		String repository = m_options.get("repository");
		if (repository == null || repository.isEmpty()) {
			repository = DesignerFixUtils.DesignerEnv.getRepository();
		}
		File featureJar = new File(DesignerUtils.addFileSeparator(context.getTempStore().getAbsolutePath())
				+ DesignerUtils.addFileSeparator(repository) + DesignerUtils.addFileSeparator(DesignerUtils.FEATURES_DIR) + feature);
		// Any failure to open or read the jar, including a missing file, leaves as a
		// DesignerPlatformException through the catch blocks below.
		try (ZipFile zip = new ZipFile(featureJar)) {
			ZipEntry entry = zip.getEntry("feature.xml");
			if (entry == null) {
				throw new DesignerPlatformException("No feature.xml in " + featureJar.getAbsolutePath());
			}
			Document doc;
			try (InputStream in = zip.getInputStream(entry)) {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
			Element root = doc.getDocumentElement();
			featureIU = root.getAttribute("id");
			featureVersion = root.getAttribute("version");
			// getElementsByTagName matches import elements at any depth, in document order.
			// getAttribute gives an empty string for an absent attribute, and the isEmpty checks
			// below rely on that.
			NodeList imports = root.getElementsByTagName("import");
			for (int i = 0; i < imports.getLength(); i++) {
				Element imp = (Element) imports.item(i);
				// Boolean.parseBoolean accepts "true" in any case. The loop stops at the first
				// match, so later patch imports are not looked at.
				if (Boolean.parseBoolean(imp.getAttribute("patch")) && !imp.getAttribute("feature").isEmpty()) {
					patchFeature = true;
					// For example, feature="a.b" with version="1.0.0" gives
					// "a.b.feature.group/1.0.0"; without a version it stays "a.b.feature.group".
					importFeatureIU = imp.getAttribute("feature") + ".feature.group";
					if (!imp.getAttribute("version").isEmpty()) {
						importFeatureIU = importFeatureIU + "/" + imp.getAttribute("version");
					}
					break;
				}
			}
		} catch (DesignerPlatformException e) {
			// Rethrown as it is, so the message built above is not wrapped a second time by the
			// generic catch.
			throw e;
		} catch (Exception e) {
			throw new DesignerPlatformException(e);
		}
	}

	public boolean isPatchFeature() {
		return patchFeature;
	}

	/** Id of the patch feature itself. */
	public String getFeatureIU() {
		return featureIU;
	}

	public String getFeatureVersion() {
		return featureVersion;
	}

	/** The patched feature as <id>.feature.group[/version]. */
	public String getImportFeatureIU() {
		return importFeatureIU;
	}
}
