package evlaria.account;

/**
 * Whether a driver is signed in. Declared in Java so that Kotlin callers may read it both as
 * {@code isLoggedIn} and as {@code isLoggedIn()}.
 */
public interface LoginStateProvider {
    boolean isLoggedIn();
}
