package unnamed;

/**
 * State of an authenticated session, kept by key.
 */
public interface SessionState {
}
