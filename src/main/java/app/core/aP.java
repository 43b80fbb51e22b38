package app.core;

/**
 * Finds the optional delegate class "o.aP", which the main screen and the views load by name and
 * call by reflection. The class may be absent from a build.
 */
public final class aP {

    private aP() {
    }

    public static final class ClassResolver {

        private ClassResolver() {
        }

        /**
         * Returns the named class, or null when this build does not hold it.
         */
        public static Class<?> resolve(String className) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }
}
