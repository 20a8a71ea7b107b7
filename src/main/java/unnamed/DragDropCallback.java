package unnamed;

/**
 * Drag, drop or remove listener a TouchInterceptor list can hold (set*Listener); the list calls no
 * method on it.
 */
public interface DragDropCallback {
}
