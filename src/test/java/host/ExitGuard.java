package host;

import java.security.Permission;

/**
 * Keeps the test JVM alive when the app calls System.exit: the call throws instead. It lives
 * outside the app's packages so that Robolectric does not instrument it.
 */
public final class ExitGuard extends SecurityManager {
    public static final class ExitException extends SecurityException {
        public final int status;

        ExitException(int status) {
            super("exit " + status);
            this.status = status;
        }
    }

    /** Runs the action with exits refused, and returns the status it tried to exit with, or null. */
    public static Integer run(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        // From Java 18, setSecurityManager throws UnsupportedOperationException unless the JVM
        // runs with -Djava.security.manager=allow.
        System.setSecurityManager(new ExitGuard());
        try {
            action.run();
            return null;
        } catch (ExitException e) {
            return e.status;
        } finally {
            // Restores the previous manager even when the action throws something else.
            System.setSecurityManager(old);
        }
    }

    @Override
    public void checkExit(int status) {
        throw new ExitException(status);
    }

    /**
     * Allows everything else, so only exits are refused.
     */
    @Override
    public void checkPermission(Permission perm) {
    }
}
