/*
 * Holds the locations matching a lowercased search string; each setSearch empties the list in
 * place and refills it through the location manager, and an empty search leaves it empty.
 */
package com.syvito.common;

import com.syvito.helper.StringHelper;

public class ThemeSearch extends Theme
{
    String search = "";
    
    public ThemeSearch()
    {
        setup();
    }
    
    private void setup()
    {
        truncateLocations(0);
        if (!StringHelper.isEmpty(search))
            locationds.addAll(LocationManager.instance.findLocationsMatching(search));
    }
    
    public void setSearch(String _search)
    {
        search = StringHelper.unnulled(_search).toLowerCase();
        setup();
    }

}
// ---------------------------------------------------------------------
// end of file - ThemeSearch.java
// ---------------------------------------------------------------------
