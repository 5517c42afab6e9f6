/*
 * Expands ${name} placeholders in action argument strings, using token processors found in the
 * extension registry. The constructor loads each processor declared as a "tokenProcessor" element
 * of the fixActionTokenProcessors extension point. It then builds two lookup maps, one for
 * single-value tokens and one for repeat tokens, and fails if two processors claim the same token
 * in the same map. substituteToken scans the input for tokens and replaces the single-value ones
 * first. It then expands each repeat token into '|'-joined copies, and finally logs any token that
 * no processor handled.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.exception.ActionProcessorException;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionTokenProcessor;
import com.zallador.fixinstall.framework.IFixLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.RegistryFactory;

public class FixActionParser {
	private static final IFixLogger logger = LoggerFactory
			.getLogger(FixActionParser.class);
	private static final String ERROR_IN_GET = "Error in get";
	/**
	 * Replaced with a fresh list inside loadProcessors, so this initial value is never read.
	 */
	Collection<IFixActionTokenProcessor> tokenProcessors = new ArrayList<IFixActionTokenProcessor>();
	/**
	 * Maps each token name to the one processor that returns a single substitute for it.
	 */
	Map<String, IFixActionTokenProcessor> tokenProcessorsMap = new HashMap<String, IFixActionTokenProcessor>();
	/**
	 * A name may be in both maps; substituteToken then uses only the single-value processor,
	 * because the second pass skips tokens the first pass handled.
	 */
	Map<String, IFixActionTokenProcessor> repeatTokenProcessorsMap = new HashMap<String, IFixActionTokenProcessor>();

	/**
	 * Throws ActionProcessorException when two processors declare the same token in the same
	 * category, so construction fails instead of keeping one of them.
	 */
	public FixActionParser() {
		loadProcessors();

		for (IFixActionTokenProcessor processor : tokenProcessors) {
			Collection<String> tokens = processor.getTokensAllowed();
			for (String token : tokens) {
				if (tokenProcessorsMap.get(token) != null) {
					String errorMsg = "More than one processor found for token "
							+ token
							+ ":"
							+ processor.getId()
							+ ","
							+ tokenProcessorsMap.get(token).getId();
					throw new ActionProcessorException(errorMsg);
				}

				tokenProcessorsMap.put(token, processor);
			}
			Collection<String> repeatTokens = processor
					.getRepeatTokensAllowed();
			for (String token : repeatTokens) {
				if (repeatTokenProcessorsMap.get(token) != null) {
					String errorMsg = "More than one processor found for token "
							+ token
							+ ":"
							+ processor.getId()
							+ ","
							+ repeatTokenProcessorsMap.get(token).getId();
					throw new ActionProcessorException(errorMsg);
				}

				repeatTokenProcessorsMap.put(token, processor);
			}

		}
	}

	/**
	 * Example: "${a}" maps to "x" and "${r}" is a repeat token yielding ["1","2"]; "p ${a} ${r}"
	 * becomes "p x 1|p x 2". Returns "|" at once if a repeat token yields null or an empty
	 * collection.
	 */
	public String substituteToken(String argValue, IFixActionContext context) {
		String ret = argValue;
		List<Token> tokens = getTokens(argValue);
		List<Token> processedTokens = new ArrayList<Token>();
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			IFixActionTokenProcessor processor = tokenProcessorsMap.get(token
					.getName());
			if (processor != null) {
				processedTokens.add(token);
				String substitute = processor.substitute(token.getName(),
						context);
				if (substitute == null) {
					logger.warn("Null substiute returned for token:"
							+ token.getName());
				} else {
					// String.replace swaps every occurrence of the raw text, so a placeholder
					// written twice is filled in both places by its first Token.
					ret = ret.replace(token.getRaw(), substitute);
				}
			}
		}

		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			// Tokens are compared by identity, so this skips only Token objects that got a
			// single-value processor in the first pass.
			if (processedTokens.contains(token)) {
				continue;
			}
			IFixActionTokenProcessor processor = repeatTokenProcessorsMap
					.get(token.getName());
			if (processor != null) {
				processedTokens.add(token);
				Collection<String> repeatSubstitues = processor
						.substituteRepeatToken(token.getName(), context);
				if (repeatSubstitues == null || repeatSubstitues.isEmpty()) {
					logger.warn("No substiute returned for token:"
							+ token.getName());
					return "|";
				} else {
					int j = 0;
					// Each copy starts from the string as it was before this token, so a second
					// repeat token multiplies the whole joined result. Example: "A${s}|B${s}" with
					// ["1","2"] becomes "A1|B1|A2|B2".
					String repeatValue = ret;
					for (String substitute : repeatSubstitues) {
						if (j == 0) {
							ret = repeatValue.replace(token.getRaw(),
									substitute);
						} else {
							StringBuilder sb = new StringBuilder();
							sb.append(ret)
									.append('|')
									.append(repeatValue.replace(
											token.getRaw(), substitute));
							ret = sb.toString();
						}

						j++;
					}

				}

			}

		}

		// Only logs; unhandled placeholders stay in the returned string verbatim.
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			if (!processedTokens.contains(token)) {
				logger.warn("No processor found for token:" + token.getName());
			}
		}
		return ret;

	}

	/**
	 * Matches '$', then optional space characters, then '{', then a name up to the next '}', which
	 * is trimmed. Example: "a$ { x }b" gives one token named "x" with raw text "$ { x }" spanning
	 * indices 1 to 7.
	 */
	private List<Token> getTokens(String argValue) {
		List<Token> tokens = new ArrayList<Token>();
		int lastPos = argValue.length() - 1;
		int startPosV = 0;
		while (startPosV >= 0
				&& ((startPosV = argValue.indexOf('$', startPosV)) != -1)) {
			int startPosToken = startPosV;
			int endPosToken = 0;
			startPosV++;
			// a trailing '$' cannot start a token
			if (startPosV > lastPos)
				break;
			boolean invalid = false;
			// Any character other than a space or '{' after '$' marks this '$' as no token, and
			// the search resumes from that character.
			do {
				char c = argValue.charAt(startPosV);
				if (Character.isSpaceChar(c))
					startPosV++;
				else {
					if (c != '{')
						invalid = true;
					break;
				}

			} while ((startPosV <= lastPos));

			if (!invalid) {
				startPosV++;

				// Without a closing brace this '$' is dropped, and scanning resumes just after the
				// '{'.
				endPosToken = argValue.indexOf('}', startPosV);
				if (endPosToken == -1) {
					continue;
				}
				String tokenName = argValue.substring(startPosV, endPosToken);
				tokenName = tokenName.trim();
				// Blank names such as "${ }" yield no token.
				if (tokenName.equals(""))
					continue;
				String raw = argValue.substring(startPosToken, endPosToken + 1);
				Token token = new Token(tokenName, startPosToken, endPosToken,
						raw);
				tokens.add(token);
				// Resuming after '}' means a '$' inside a name is never treated as a new token
				// start.
				startPosV = endPosToken + 1;
			}

		}
		return tokens;
	}

	/**
	 * One placeholder match: raw is the exact source text used as the replace target, and startPos
	 * and endPos are the indices of '$' and '}'.
	 */
	static class Token {
		String name;
		int startPos;
		int endPos;
		String raw;

		public Token(String name, int startPos, int endPos, String raw) {
			super();
			this.name = name;
			this.startPos = startPos;
			this.endPos = endPos;
			this.raw = raw;
		}

		public String getName() {
			return name;
		}

		public int getStartPos() {
			return startPos;
		}

		public int getEndPos() {
			return endPos;
		}

		public String getRaw() {
			return raw;
		}

		@Override
		public String toString() {
			return name + "-" + startPos + "-" + endPos;
		}

	}

	/**
	 * Invalid elements are skipped, and a class that fails to instantiate is logged and skipped.
	 * An extension whose registry object becomes invalid is logged, and loading goes on with the
	 * next extension.
	 */
	private void loadProcessors() {
		tokenProcessors = new ArrayList<IFixActionTokenProcessor>();
		IExtensionPoint point = RegistryFactory.getRegistry()
				.getExtensionPoint("com.zallador.fixinstall.core",
						"fixActionTokenProcessors");

		IExtension[] extensions = point.getExtensions();
		for (IExtension extension : extensions) {
			try {
				IConfigurationElement[] elements = extension
						.getConfigurationElements();
				for (IConfigurationElement element : elements) {
					IConfigurationElement actionElement = element;
					if (actionElement.getName().equals("tokenProcessor")) {
						if (!actionElement.isValid()) {
							continue;
						}

						try {
							IFixActionTokenProcessor processor = (IFixActionTokenProcessor) actionElement
									.createExecutableExtension("class");
							tokenProcessors.add(processor);
						} catch (CoreException ex) {
							logger.error(ERROR_IN_GET, ex);
						}
					}
				}
			} catch (InvalidRegistryObjectException e) {
				logger.error(ERROR_IN_GET, e);

			}

		}
	}

}
