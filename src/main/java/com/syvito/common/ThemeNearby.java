/*
 * Gathers listing and event locations, leaving out events flagged as far in the future, orders
 * them as a theme does, and keeps the first 25.
 */
package com.syvito.common;

public class ThemeNearby extends Theme
{

    public ThemeNearby()
    {
        setup();
    }
    
    private void setup()
    {
        for (Location l : LocationManager.instance.getLocations())
			if ((l.isLType("listing") || l.isLType("event")) && !(l.isEvent() && l.isFarFuture()))
			{
					addLocation(l);
			}
		orderLocations();
		this.truncateLocations(25); // keep only the first 25 locations
    }
    
}
// ---------------------------------------------------------------------
// end of file - ThemeNearby.java
// ---------------------------------------------------------------------
