/*
 * Resolves a version string to a major/minor pair and compares it with this constant.
 * getVersionByName first tries declared constants whose text prefixes the string, then falls back
 * to parsing it; isOlderThan and isEqual compare the result and return false for null or
 * unparsable input.
 */
package com.zallador.fixinstall.shared.actions.mws;

public enum MwsVersion
{
	MWS_82( 8, 2 ), MWS_90( 9, 0 ), MWS_95( 9, 5 ), MWS_96( 9, 6 ), MWS_97( 9, 7 ), MWS_98( 9, 8 ),
	MWS_99( 9, 9 ), MWS_910( 9, 10 ), MWS_912( 9, 12 ), MWS_100( 10, 0 ), MWS_101( 10, 1 ), MWS_102( 10, 2 );
	
	private int versionPrimary;
	private int versionSecondary;
	
	private MwsVersion( int versionPrimary, int versionSecondary )
	{
		this.versionPrimary = versionPrimary;
		this.versionSecondary = versionSecondary;
	}
	
	
	public boolean isOlderThan( String version )
	{
		if (version != null)
		{
			int [] currentVersion = getVersionByName( version );
			if (currentVersion != null)
				return isOlderThan( currentVersion );
		}
		
		return false;
	}


	/**
	 * Compares major first and minor only on a tie; e.g. MWS_98 against {9, 10} gives true because
	 * 10 > 8, but against {8, 9} gives false.
	 */
	private boolean isOlderThan( int [] ver )
	{
		int primary = ver[0];
		int secondary = ver[1];
		
		if (primary > getVersionPrimary())
			return true;

		if (primary == getVersionPrimary() && secondary > getVersionSecondary())
			return true;
		
		return false;
	}
	

	private int[] createVersionIfValid( String version )
	{
		if (version != null)
		{
			// A missing minor part defaults to 0, so "10" yields {10, 0}; a non-numeric part such
			// as "9.x" raises NumberFormatException and yields null.
			String[] verParts = version.split( "\\." );
			if (verParts.length >= 1)
			{
				try
				{
					return new int[] { Integer.parseInt( verParts[0] ), verParts.length >= 2 ? Integer.parseInt( verParts[1] ) : 0 };
				}
				catch (NumberFormatException e)
				{
					// return null
				}
			}
		}
		
		return null;
	}
	
	
	@Override
	public String toString()
	{
		return versionPrimary + "." + versionSecondary;
	}
	

	public boolean isEqual( String version )
	{
		if (version != null)
		{
			int [] currentVersion = getVersionByName( version );
			if (currentVersion != null)
				return currentVersion[0] == getVersionPrimary() && currentVersion[1] == getVersionSecondary();
		}
		
		return false;
	}
	

	/**
	 * The digit check stops "9.100" matching MWS_910, so it is parsed as {9, 100}; "9.12.3"
	 * matches MWS_912 because a dot follows.
	 */
	private int[] getVersionByName( String version )
	{
		// Prefix match in declaration order: "9.10" matches MWS_91? none, but "9.1x" inputs match
		// the first constant whose "9.1..." text is a prefix not followed by a digit, e.g. "9.12"
		// matches MWS_910? no, "9.10" is not its prefix, so it reaches MWS_912.
		for (MwsVersion ver: MwsVersion.values())
			if (version.startsWith( ver.toString() ) && (version.length() == ver.toString().length() || !Character.isDigit( version.charAt( ver.toString().length() ) )))
				return new int[] { ver.getVersionPrimary(), ver.getVersionSecondary() };

		return createVersionIfValid( version );
	}


	public int getVersionPrimary()
	{
		return versionPrimary;
	}


	public int getVersionSecondary()
	{
		return versionSecondary;
	}
}
