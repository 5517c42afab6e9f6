/*
 * Finds the patch features among the .jar files of a repository's features directory and answers
 * lookups by installable-unit id. parse fills one map keyed by feature IU plus ".feature.group".
 * The three lookup methods strip any "/version" suffix from the id they get and read that map, so
 * parse must run before any lookup.
 */
package com.zallador.fixinstall.shared.actions.designer.actions;

import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.shared.actions.designer.utils.DesignerFixUtils;
import com.zallador.fixinstall.shared.actions.designer.utils.DesignerUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

public  class BulkPatchFeatures {
	private Map<String, PatchFeatureInfo> patchFeatures = new HashMap<String, PatchFeatureInfo>();
	
	/**
	 * The repository comes from the "repository" option, or from DesignerEnv when that option is
	 * missing or empty. A missing directory (list returns null) or one with no .jar file throws.
	 * The map is never cleared, so calling parse again adds to or overwrites the earlier entries.
	 */
	public void parse(IFixActionContext context, Map<String, String> m_options) throws DesignerPlatformException {
		
		String repository = m_options.get("repository");
		if (repository == null || repository.isEmpty()){
			repository = DesignerFixUtils.DesignerEnv.getRepository();
		}
		File featuresDir = new File(DesignerUtils.addFileSeparator(context.getTempStore().getAbsolutePath()) 
				+ DesignerUtils.addFileSeparator(repository) + DesignerUtils.addFileSeparator("features"));	

		String[] featuresList = featuresDir.list( new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.endsWith(".jar")){
					return true;
				}
				else{
					return false;
				}
			}});

		if(featuresList == null || featuresList.length == 0){
			throw new DesignerPlatformException("Invalid or empty repository.");
		}
		
		for (String feature : featuresList) {
			PatchFeatureInfo patchFeatureInfo = new PatchFeatureInfo();
			patchFeatureInfo.parse(context, m_options,feature);
			if (patchFeatureInfo.isPatchFeature()){
				String key = patchFeatureInfo.getFeatureIU().concat(".feature.group");
				patchFeatures.put(key, patchFeatureInfo);
			}
		}
	}
	
	/**
	 * The id is cut at the first "/", so "a.b.feature.group/1.0.0" looks up the key
	 * "a.b.feature.group". An unknown id returns null.
	 */
	public PatchFeatureInfo gePatchFeatureInfo(String patchID){
		String iuId = patchID.split("/")[0];
		return patchFeatures.get(iuId);
	}
	
	public boolean isPatchFeature (String featureID){
		String iuId = featureID.split("/")[0];
		return patchFeatures.get(iuId) != null;
	}
	
	/**
	 * The result joins the stored feature IU and version: IU "a.b" with version "1.0" gives
	 * "a.b.feature.group/1.0".
	 */
	public String getInstallIU (String patchID){
		String iuId = patchID.split("/")[0];
		PatchFeatureInfo patchFeatureInfo = patchFeatures.get(iuId);
		return patchFeatureInfo.getFeatureIU().concat(".feature.group/").concat(patchFeatureInfo.getFeatureVersion());
	}
}
