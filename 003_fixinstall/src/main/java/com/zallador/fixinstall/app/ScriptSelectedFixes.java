/*
 * Parses a selectedFixes script value once, when the object is constructed. An input starting with
 * "spro:" is only flagged and not parsed further. Any other input is split on commas into
 * name_version entries. Names starting with a digit go to the CD list and all others to the fix
 * list, and the combined list holds the fixes followed by the CDs. A null input leaves all three
 * lists empty.
 */
package com.zallador.fixinstall.app;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

import org.eclipse.equinox.p2.metadata.Version;

public class ScriptSelectedFixes {
	private static final IFixLogger logger = LoggerFactory.getLogger(ScriptSelectedFixes.class);

	private String input;
	private boolean sproProcessing;
	private Collection<String> fixesToInclude;
	private Collection<String> cdsToInclude;
	private Collection<String> allToInclude;

	public ScriptSelectedFixes(String input) {
		this.input = input;
		fixesToInclude = new ArrayList<String>();
		cdsToInclude = new ArrayList<String>();
		allToInclude = new ArrayList<String>();
		parse();
	}
	
	private void parse() {
		if (input == null) {
			return;
		}

		input = input.trim();
		
		if (input != null && input.startsWith("spro:")) {
			sproProcessing = true;
		}

		if (!sproProcessing) {
			StringTokenizer tokenizer = new StringTokenizer(input, ",");
			while (tokenizer.hasMoreTokens()) {
				String fixNameVersion = tokenizer.nextToken();
				// The split is at the last underscore, so "a_b_1.0" gives the name "a_b" and the
				// version "1.0".
				int index = fixNameVersion.lastIndexOf('_');
				String fixName = fixNameVersion;
				String version = null;
				if (index >= 0) {
					fixName = fixNameVersion.substring(0, index);
					version = fixNameVersion.substring(index + 1);
				}
				Version fixVersion = null;
				try {
					fixVersion = Version.create(version);
				} catch (Exception ex) {
					// If the version text cannot be parsed, the whole entry text becomes the name.
					fixName = fixNameVersion;
					logger.warn("Problem while parsing fix-version from script-input: [fixName="+fixName+", fixVersion="+fixVersion+"], considering latest version.", ex);
				}

				if (fixVersion == null) {
					// When no version was obtained, this fixed default version is used.
					fixVersion = Version.create("0.0.0.0000-0000");
				}
				// Names starting with a digit are CD requests
				if (Character.isDigit(fixName.trim().charAt(0))) {
					// The stored entry is rebuilt from the parsed Version's string form, not from
					// the raw input text. Tokens are not trimmed, so spaces around the commas stay
					// in the name.
					cdsToInclude.add(fixName + "_" + fixVersion.toString());
				} else {
					fixesToInclude.add(fixName + "_" + fixVersion.toString());
				}
			}
			
			// Fixes come before CDs in the combined list.
			allToInclude.addAll(fixesToInclude);
			allToInclude.addAll(cdsToInclude);
		}

	}

	public boolean isSproProcessing() {
		return sproProcessing;
	}

	public Collection<String> getFixesToInclude() {
		// These getters return the internal lists themselves, so changes made by a caller are
		// visible to this object.
		return fixesToInclude;
	}

	public Collection<String> getCdsToInclude() {
		return cdsToInclude;
	}

	public Collection<String> getAllToInclude() {
		return allToInclude;
	}

	public String getInput() {
		return input;
	}
}
