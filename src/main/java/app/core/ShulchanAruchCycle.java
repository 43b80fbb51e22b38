/*
 * Turns a calendar date's absolute day number into a label naming a book section and a page, one
 * page per day, or an empty string before the cycle begins. The day is folded into a 1924-day
 * cycle and walked through the table filled by the static block, subtracting each section's page
 * count until the remainder fits.
 */
package app.core;

public final class ShulchanAruchCycle {
    /**
     * The eight page counts add up to 1924, the cycle length, so the remaining day always lands
     * inside some section and the loop never runs past the end.
     */
    private static Section[] sections = new Section[8];

    public static String formatSectionLabel(DualCalendarDate date) {
        int day = date.hebrew.absoluteDay;
        if (day < 2105365) {
            return "";
        }

        day = (day - 2105365) % 1924;

        int sectionIndex;
        // For example, a remainder of 300 passes the first section's 252 pages and stops in the
        // second section at 48.
        for (sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            short pages = sections[sectionIndex].pages;
            if (day < pages) {
                break;
            } else {
                day -= pages;
            }
        }

        // Shifts the zero-based remainder onto the section's page numbering, so the example gives
        // page 49.
        day += sections[sectionIndex].startOffset;

        StringBuilder output = new StringBuilder(8);
        FontUtil.appendHebrew(output, day, false, true);

        return String.format("%s %s", sections[sectionIndex].hebrewName, output.toString());
    }

    public static String getTitle(boolean isHebrew) {
        if (isHebrew) {
            return "תוכלה יטוקיל";
        }
        return "ליקוטי הלכות";
    }

    static {
        sections[0] = new Section("או\"ח א'", "Orach Chaim 1", 252);
        sections[1] = new Section("או\"ח ב'", "Orach Chaim 2", 251);
        sections[2] = new Section("או\"ח ג'", "Orach Chaim 3", 269);
        sections[3] = new Section("יו\"ד א'", "Yoreh Deah 1", 250);
        sections[4] = new Section("יו\"ד ב'", "Yoreh Deah 2", 276);
        sections[5] = new Section("אה\"ע", "Even Hoezer", 91);
        sections[6] = new Section("חו\"מ א'", "Choshen Mishpat 1", 243);
        sections[7] = new Section("חו\"מ ב'", "Choshen Mishpat 2", 292);
    }

    static final class Section {

        final String hebrewName;
        private String englishName;
        short pages;
        short startOffset;

        Section(String hebrewName, String englishName, int pages) {
            this.hebrewName = hebrewName;
            this.englishName = englishName;
            this.pages = (short) pages;
            this.startOffset = 1; // pages are numbered from 1
        }
    }
}
