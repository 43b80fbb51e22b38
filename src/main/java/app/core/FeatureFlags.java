package app.core;

/**
 * Eight process-wide on/off switches kept in static fields, each with a getter and setter. Every
 * flag starts false each time the class is loaded and changes only through its setter.
 */
public final class FeatureFlags {
    private static boolean flagOne = false;
    private static boolean flagTwo = false;
    private static boolean flagThree = false;
    private static boolean flagFour = false;
    private static boolean flagFive = false;
    private static boolean flagSix = false;
    private static boolean flagSeven = false;
	/**
	 * Not volatile, and the setters are not synchronized, so a value set on one thread carries no
	 * visibility guarantee for reads on another.
	 */
	private static boolean flagEight = false;

	public static boolean isFlagEight() {
		return flagEight;
	}

	/**
	 * Overwrites the shared value for every caller at once.
	 */
	public static void setFlagEight(boolean value) {
		flagEight = value;
	}

    public static boolean isFlagOne() {
        return flagOne;
    }

    public static boolean isFlagTwo() {
        return flagTwo;
    }

    public static boolean isFlagThree() {
        return flagThree;
    }

    public static boolean isFlagFour() {
        return flagFour;
    }
    public static boolean isFlagFive() {
        return flagFive;
    }

    public static boolean isFlagSix() {
        return flagSix;
    }
    public static boolean isFlagSeven() {
        return flagSeven;
    }
    public static void setFlagOne(boolean flagOne) {
        FeatureFlags.flagOne = flagOne;
    }

    public static void setFlagTwo(boolean flagTwo) {
        FeatureFlags.flagTwo = flagTwo;
    }

    public static void setFlagThree(boolean flagThree) {
        FeatureFlags.flagThree = flagThree;
    }

    public static void setFlagFour(boolean flagFour) {
        FeatureFlags.flagFour = flagFour;
    }

    public static void setFlagFive(boolean flagFive) {
        FeatureFlags.flagFive = flagFive;
    }

    public static void setFlagSix(boolean flagSix) {
        FeatureFlags.flagSix = flagSix;
    }

    public static void setFlagSeven(boolean flagSeven) {
        FeatureFlags.flagSeven = flagSeven;
    }
}
