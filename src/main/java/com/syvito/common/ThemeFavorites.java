/*
 * Collects every location the location manager marks as favourite into a new theme, then orders
 * them like any other theme.
 */
package com.syvito.common;

public class ThemeFavorites extends Theme
{

	public ThemeFavorites()
	{
		setup();
	}

	private void setup()
	{
		for (Location l : LocationManager.instance.getLocations())
			if (l.isFavorite())
				addLocation(l);
		orderLocations();
	}

}
// ---------------------------------------------------------------------
// end of file - ThemeFavorites.java
// ---------------------------------------------------------------------
