/*
 * Immutable result holder that only its own package can create, since the constructor is
 * package-private.
 */
package unnamed;

/**
 * Answer of a comment post or update: ok when the server's "result" is true.
 */
public class ApiResponse {

    private final boolean ok;

    ApiResponse(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk() {
        return ok;
    }
}
