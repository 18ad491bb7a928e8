package com.syvito.common;

/**
 * Listings and events ranked by distance from one given location, rather than from the user.
 */
public class ThemeNearbyLocation extends Theme
{

	public ThemeNearbyLocation(Location _other)
	{
		setup(_other);
	}

	private void setup(Location _other)
	{
		for (Location l : LocationManager.instance.getLocations())
			if ((l.isLType("listing") || l.isLType("event")) && !(l.isEvent() && l.isFarFuture()))
			{
				l.updateDistanceLocation(_other);
				// Locations without a distance to the target are left out.
				if (l.hasDistanceToLocation())
					addLocation(l);
			}
		orderLocationsByDistanceToLocation();
		truncateLocations(25); // keep only the 25 closest locations
	}

	/**
	 * Left empty so that later calls do not replace the distance-to-location order with the
	 * user-based one.
	 */
	public void orderLocations()
	{
		// ordering by distance to the location is done in setup
	}

}
// ---------------------------------------------------------------------
// end of file - ThemeNearbyLocation.java
// ---------------------------------------------------------------------
