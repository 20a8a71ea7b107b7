/*
 * Contract for reading and writing one text value, and for writing text under a key.
 */
package unnamed;

public interface KeyValueStore {
    public String read();

    public void write(String message);

    public void writeEntry(String key, String message);
}
