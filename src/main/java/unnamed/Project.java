/*
 * An immutable name and hash key pair. toString returns only the name, so a list that shows items
 * by their text shows project names.
 */
package unnamed;

/**
 * A project as the share-link picker lists it: its name and its sync hash key.
 */
public class Project {
    private final String name;
    private final String hashKey;

    public Project(String name, String hashKey) {
        this.name = name;
        this.hashKey = hashKey;
    }

    public String getHashKey() {
        return hashKey;
    }

    @Override
    public String toString() {
        return name;
    }
}
