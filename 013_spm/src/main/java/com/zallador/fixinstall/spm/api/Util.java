/*
 * Provides static helpers for splitting a delimited string that may contain escaped delimiters,
 * and for building p2 queries. The queries select installable units whose fix, emergency-fix or
 * diagnoser marker property is "true".
 */
package com.zallador.fixinstall.spm.api;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.QueryUtil;

public class Util {
	
	// Splits on the delimiter unless it is preceded by the escape char; tokens are trimmed and empty ones dropped
	public static String[] getTokens(String in, char delimit, char escape) {
		// Worked example with ',' as the delimiter and '\' as the escape: "a, b\,c,," yields ["a",
		// "b,c"]. The escaped comma stays inside the token, and the two trailing empty pieces are
		// dropped.
		List<String> tokens = new ArrayList<String>();
		if (in == null || in.equals("")) {
			return tokens.toArray(new String[0]);
		}
		
		char[] chars = in.toCharArray();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == delimit) {
				// Only an escape character directly before a delimiter is consumed; an escape
				// character anywhere else stays in the token as written.
				if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == escape) {
					buffer.deleteCharAt(buffer.length() - 1);
					buffer.append(delimit);
				} else {
					tokens.add(buffer.toString());
					buffer = new StringBuffer();
				}
			} else {
				buffer.append(chars[i]);
			}
		}
		
		// The text after the last delimiter is always added, even when empty, and the filtering
		// loop below drops it if blank.
		tokens.add(buffer.toString());
		List<String> tokensToRet = new ArrayList<String>();
		for (String token: tokens) {
			token = token.trim();
			if (token.equals("")) {
				continue;
			}
			tokensToRet.add(token);
		}
		return tokensToRet.toArray(new String[0]);
	}
	
	// Matches units marked either as fix or as emergency fix
	public static IQuery<IInstallableUnit> createFixQuery() {
		// Each property query matches only units whose property value is exactly the string
		// "true".
		IQuery<IInstallableUnit> fixQuery = QueryUtil.createIUPropertyQuery("com.zallador.wm.type.fix", "true");
		IQuery<IInstallableUnit> emFixQuery = QueryUtil.createIUPropertyQuery("com.zallador.wm.type.emfix", "true");
		
		// Passing false joins the two queries as a union rather than an intersection.
		return QueryUtil.createCompoundQuery(fixQuery, emFixQuery, false);
	}
	
	public static IQuery<IInstallableUnit> createDiagnoserQuery() {
		IQuery<IInstallableUnit> diagQuery = QueryUtil.createIUPropertyQuery("com.zallador.wm.type.customdiagnoser", "true");
		
		return diagQuery;
	}
}
