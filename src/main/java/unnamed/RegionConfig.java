/*
 * Names of two AWS regions, read from the SDK's Regions enum.
 */
package unnamed;

import com.amazonaws.regions.Regions;

public class RegionConfig {

    static final String usEast1Name = Regions.US_EAST_1.getName();
    public static final String apNortheast1Name = Regions.AP_NORTHEAST_1.getName();

}
