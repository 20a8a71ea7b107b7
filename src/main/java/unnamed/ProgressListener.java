/*
 * A single callback that gets a maximum and a current count.
 */
package unnamed;

/**
 * Told how far a CSV import has come. A value of 0 or less means "unchanged".
 */
public interface ProgressListener {

	void onProgress(int max, int progress);
}
