/*
 * Turns a calendar date's absolute day number into a label naming the chapter-and-section range
 * read that day, or an empty string before the cycle's first day. formatDayLabel folds the day
 * into a repeating 1613-day cycle and picks one of two tables of per-chapter section counts. It
 * finds the chapter holding the day's first section by adding up whole chapters, then walks on to
 * find the chapter where the day's block of sections ends. Numbers are written through
 * FontUtil.appendHebrew. getTitle returns one of two fixed headings chosen by its flag.
 */
package app.core;

public final class ChapterLabel {
    /**
     * Section count of each chapter, in order, used for cycle positions below 1389 at three
     * sections a day.
     */
    private static byte[] chapterLengths = {9, 6, 17, 23, 1, 4, 4, 17, 6, 12, 15, 3, 3, 5, 6, 1, 3, 3, 2, 2, 4, 1, 3, 6, 13, 2, 11, 3, 1, 5, 2, 52, 5, 4, 1, 3, 1, 14, 11, 8, 1, 3, 9, 1, 2, 9, 14, 1,
            1, 1, 9, 1, 26, 3, 22, 5, 2, 7, 5, 5, 26, 5, 9, 4, 3, 10, 1, 1, 2, 5, 7, 5, 4, 6, 6, 8, 2, 1, 9, 1, 2, 2, 5, 1, 2, 1, 3, 1, 8, 28, 6, 9, 4, 9, 4, 2, 5, 5, 3, 1, 4, 5, 3, 8, 1, 2, 4, 12,
            3, 8, 3, 2, 9, 9, 1, 1, 5, 1, 4, 1, 3, 3, 6, 12, 2, 4, 2, 45, 2, 1, 8, 2, 1, 2, 14, 1, 6, 1, 11, 3, 8, 2, 5, 4, 3, 4, 8, 1, 1, 5, 12, 1, 22, 15, 2, 1, 1, 13, 20, 15, 4, 10, 2, 2, 2,
            1, 20, 17, 3, 22, 5, 2, 3, 8, 6, 1, 5, 7, 6, 5, 10, 7, 12, 6, 5, 2, 4, 10, 2, 5, 3, 2, 6, 3, 3, 4, 4, 1, 11, 2, 4, 18, 8, 13, 5, 6, 1, 18, 3, 2, 6, 2, 3, 1, 4, 14, 8, 9, 9, 2, 2, 4, 6,
            14, 9, 1, 3, 3, 2, 5, 1, 3, 2, 2, 4, 4, 1, 2, 2, 17, 1, 1, 2, 6, 6, 5, 6, 4, 4, 2, 2, 7, 5, 9, 3, 1, 8, 1, 7, 2, 4, 3, 17, 10, 4, 13, 3, 13, 1, 2, 17, 10, 7, 4, 12, 5, 5, 1, 7, 2, 1, 7,
            1, 7, 7, 5, 1, 10, 2, 2, 6, 2, 3, 5, 1, 8, 5, 15, 10, 1, 51, 13, 27, 3, 23, 14, 22, 52, 5, 9, 9, 10, 10, 12, 13, 12, 7, 19, 17, 20, 19, 6, 10, 15, 16, 13, 4, 49, 9, 11, 10, 4, 3, 27,
            5, 13, 4, 8, 7, 14, 3, 1, 1, 2, 19, 3, 1, 1, 5, 3, 1, 2, 3, 2, 5, 2, 3, 14, 1, 3, 2, 12, 36, 5, 8, 15, 1, 5, 1, 8, 6, 19, 1, 4, 4, 4, 1, 5, 2, 4, 7, 20, 1, 2, 4, 9, 1, 1, 1, 2, 2, 8,
            3, 3, 1, 2, 18, 11, 11, 1, 1, 1, 1, 1, 9, 1, 3, 4, 13, 3, 1, 1, 1, 2, 4, 5, 1, 5, 1, 2, 1, 7, 4, 1, 3, 4, 1, 8, 2, 1, 2, 2, 11, 4, 1, 3, 4, 2, 4, 4, 2, 11, 3, 8, 3, 4, 12, 7, 1, 7,
            27, 7, 9, 4, 6, 3, 2, 1, 6, 7, 5, 7, 3, 1, 3, 6, 16, 10, 1, 3, 3, 16, 7, 1, 7, 2, 2, 2, 1, 1, 2, 1, 1, 1, 1, 1, 4, 3, 10, 9, 2, 1, 4, 3, 4, 3, 17, 20, 5, 6,
            7, 4, 2, 4, 1, 9, 7, 2, 7, 11, 4, 3, 8, 11, 9, 3, 4, 9, 5, 1, 3, 4, 4, 2, 2, 12, 24, 2, 4, 1, 8, 2, 5, 3, 3, 4, 16, 6, 14, 8, 5, 2, 3, 2, 11, 5, 11, 21, 2, 4, 18, 12,
            2, 25, 2, 1, 1, 1, 10, 5, 5, 13, 1, 1, 6, 8, 3, 12, 2, 3, 3, 3, 1, 5, 13, 16, 1, 1, 3, 3, 4, 9, 2, 4, 5, 23, 3, 5, 9, 9, 8, 4, 2, 1, 1, 1, 3, 1, 1, 3, 2, 1, 1,
            2, 1, 4, 6, 4, 1, 4, 2, 10, 12, 4, 2, 2, 4, 10, 6, 1, 6, 4, 6, 5, 1, 3, 4, 3, 19, 13, 10, 4, 10, 4, 1, 2, 3, 2, 8, 10, 1, 1, 3, 2, 9, 11, 2, 22, 6, 2, 15, 2, 2,
            1, 1, 1, 1, 9, 1, 3, 1, 3, 3, 11, 2, 1, 1, 2, 1, 3, 8, 2, 4, 2, 3, 5, 4, 1, 1, 2, 2, 3, 1, 3, 7, 3, 2, 8, 6, 18, 11, 4, 4, 4, 4, 7, 1};
    /**
     * Section counts used for the rest of the cycle at five sections a day; zero entries are
     * chapters with no sections, so the walk below steps over them while still counting them in
     * the chapter number.
     */
    private static byte[] specialLengths = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 0, 0, 5, 13,
            21, 9, 7, 27, 14, 16, 9, 28, 13, 15, 0, 0, 0, 0, 0, 0, 0, 46, 22, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            18, 5, 4, 30, 12, 11, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 9, 26, 4, 5, 4, 13, 17, 7, 17, 16, 7, 12, 3, 8, 4, 10, 6, 20, 14, 8, 10,
            16, 5, 15, 7, 3, 2, 3, 3, 4, 3, 6, 8, 15, 5, 15, 16, 22, 16, 7, 11, 6, 4, 5, 5, 6, 3, 6, 10, 14, 12, 14, 22,
            13, 16, 17, 11, 7, 16, 5, 11, 9, 11, 7, 15, 8, 9, 15, 5, 5, 3, 3, 3, 3, 2, 9, 10, 9};

    public static String formatDayLabel(DualCalendarDate date) {
        int day = date.hebrew.absoluteDay;
        if (day < 2085361) {
            return "";
        }
        // Days after the start wrap every 1613 days; positions 1389 and up restart from zero in
        // the second table.
        day = (day - 2085361) % 1613;
        boolean special = day >= 1389;
        if (special) {
            day -= 1389;
        }
        int chaptersTarget = special ? 5 : 3;
        byte[] chapters = special ? specialLengths : chapterLengths;
        // spot is the zero-based index of the day's first section, counted as if all chapters were
        // laid end to end; for example, day 18 in the first table gives 54.
        int spot = day * chaptersTarget;
        int chapter = 0;
        int chaptersPassed = 0;
        // Adds whole chapters while they end at or before spot: for 54 the running totals 9, 15
        // and 32 fit but 55 does not, so chaptersPassed is 3 and chapter is 32.
        for (int i = 0; i < chapters.length && chapters[i] + chapter <= spot; i++) {
            chapter += chapters[i];
            chaptersPassed++;
        }
        // spot becomes the section index inside the first chapter (54 - 32 = 22), and the block's
        // last section is measured from that same chapter (24).
        spot -= chapter;
        int daySectionStart = chaptersPassed;
        int daySectionEnd_inclusive = spot + chaptersTarget - 1;
        // Carries the end index into later chapters: 24 overflows the 23-section chapter to 1,
        // then overflows the 1-section chapter to 0, leaving daySectionStart at 5.
        while (daySectionEnd_inclusive >= chapters[daySectionStart]) {
            daySectionEnd_inclusive -= chapters[daySectionStart];
            ++daySectionStart;
        }
        // At this one cycle position the block ends a section earlier than the fixed stride gives.
        if (special && day == 223) {
            --daySectionEnd_inclusive;
        }
        StringBuilder output = new StringBuilder(32);
        output.append(special ? "קצשו\"ע" : "או\"ח");
        output.append(' ');
        FontUtil.appendHebrew(output, chaptersPassed + 1, false, false);
        output.append(": ");
        FontUtil.appendHebrew(output, spot + 1, false, false);
        // A block inside a single chapter prints as chapter: first-last.
        if (daySectionStart == chaptersPassed) {
            output.append("-");
            FontUtil.appendHebrew(output, daySectionEnd_inclusive + 1, false, false);
        } else if (daySectionStart - chaptersPassed <= 2) {
            output.append(" - ");
            FontUtil.appendHebrew(output, daySectionStart + 1, false, false);
            output.append(": ");
            FontUtil.appendHebrew(output, daySectionEnd_inclusive + 1, false, false);
        } else {
            // A wider span lists the rest of the first chapter, with no range when the block
            // starts on that chapter's last section, then the end chapter from its first section.
            if (spot < chapters[chaptersPassed] - 1) {
                output.append("-");
                FontUtil.appendHebrew(output, chapters[chaptersPassed], false, false);
            }
            output.append(" , ");
            FontUtil.appendHebrew(output, daySectionStart + 1, false, false);
            output.append(": ");
            FontUtil.appendHebrew(output, 1, false, false);
            if (daySectionEnd_inclusive > 0) {
                output.append("-");
                FontUtil.appendHebrew(output, daySectionEnd_inclusive + 1, false, false);
            }
        }
        return output.toString();
    }

    public static String getTitle(boolean isHebrew) {
        if (isHebrew) {
            return "ימוי הכלה";
        }
        return "הלכה יומי";
    }
}
