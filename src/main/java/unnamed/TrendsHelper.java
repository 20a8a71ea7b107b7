/*
 * state starts at Java's default of 0; init has an empty body.
 */
package unnamed;

/**
 * Made by Statistic on the pro path, where no ad banner is shown. Statistic reads state and
 * calls init(); nothing in the program gives either any work.
 */
public class TrendsHelper {
	public int state;

	public void init() {
	}
}
