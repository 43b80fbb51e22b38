/*
 * Turns a day's absolute day number into one chapter reference in a fixed sequence of 34 books,
 * moving one chapter per day from a fixed start day and restarting every 742 days. The static
 * table lists each book's chapter count in reading order. formatBibleReference subtracts those
 * counts from the day's offset in the cycle until the remainder falls inside a book. It then
 * renders that book's hebrewName, followed by the chapter as a Hebrew numeral built by FontUtil.
 */
package app.core;

/**
 * Books of the Prophets and Writings with their chapter counts,
 * used for the one-chapter-a-day Nach cycle.
 */
public final class BibleBookIndex {

    /**
     * Only hebrewName and chapterCount are read in this class.
     */
    static final class BookInfo {
        final String hebrewName;
        private String englishName;
        int chapterCount;
        BookInfo(final String h, final String e, final int c) {
            this.hebrewName = h; this.englishName = e; this.chapterCount = c;
        }
    }

    /**
     * The array is in reading order, and the 34 chapter counts sum to exactly 742, the cycle
     * length used below, so the lookup loop always stops on a valid index.
     */
    private static final BookInfo[] BOOKS = new BookInfo[34];

    static {
        BOOKS[0]=new BookInfo("יהושע","Joshua",24);
        BOOKS[1]=new BookInfo("שופטים","Judges",21);
        BOOKS[2]=new BookInfo("שמואל א","I Samuel",31);
        BOOKS[3]=new BookInfo("שמואל ב","II Samuel",24);
        BOOKS[4]=new BookInfo("מלכים א","I Kings",22);
        BOOKS[5]=new BookInfo("מלכים ב","II Kings",25);
        BOOKS[6]=new BookInfo("ישעיהו","Isaiah",66);
        BOOKS[7]=new BookInfo("ירמיהו","Jeremiah",52);
        BOOKS[8]=new BookInfo("יחזקאל","Ezekiel",48);
        BOOKS[9]=new BookInfo("הושע","Hosea",14);
        BOOKS[10]=new BookInfo("יואל","Joel",4);
        BOOKS[11]=new BookInfo("עמוס","Amos",9);
        BOOKS[12]=new BookInfo("עבדיה","Obadiah",1);
        BOOKS[13]=new BookInfo("יונה","Jonah",4);
        BOOKS[14]=new BookInfo("מיכה","Micah",7);
        BOOKS[15]=new BookInfo("נחום","Nahum",3);
        BOOKS[16]=new BookInfo("חבקוק","Habakkuk",3);
        BOOKS[17]=new BookInfo("צפניה","Zephaniah",3);
        BOOKS[18]=new BookInfo("חגי","Haggai",2);
        BOOKS[19]=new BookInfo("זכריה","Zechariah",14);
        BOOKS[20]=new BookInfo("מלאכי","Malachi",3);
        BOOKS[21]=new BookInfo("תהלים","Psalms",150);
        BOOKS[22]=new BookInfo("משלי","Proverbs",31);
        BOOKS[23]=new BookInfo("איוב","Job",42);
        BOOKS[24]=new BookInfo("שיר השירים","Song of Songs",8);
        BOOKS[25]=new BookInfo("רות","Ruth",4);
        BOOKS[26]=new BookInfo("איכה","Lamentations",5);
        BOOKS[27]=new BookInfo("קהלת","Ecclesiastes",12);
        BOOKS[28]=new BookInfo("אסתר","Esther",10);
        BOOKS[29]=new BookInfo("דניאל","Daniel",12);
        BOOKS[30]=new BookInfo("עזרא","Ezra",10);
        BOOKS[31]=new BookInfo("נחמיה","Nehemiah",13);
        BOOKS[32]=new BookInfo("דברי הימים א","I Chronicles",29);
        BOOKS[33]=new BookInfo("דברי הימים ב","II Chronicles",36);
    }

    private static final int TRIENNIAL_ANCHOR = 2106409;

    public static String formatBibleReference(final DualCalendarDate day) {
        final int abs = day.hebrew.absoluteDay;
        // Days before the start day have no reading and yield an empty string, which also keeps
        // the offset below non-negative.
        if (abs < TRIENNIAL_ANCHOR) return "";
        // Example: a day 30 days after the anchor gives r = 30, which passes Joshua (24) leaving
        // 6, then stops in Judges (21), so the result is chapter 7 of Judges.
        int r = (abs - TRIENNIAL_ANCHOR) % 742;
        int bi = 0;
        while (bi < 34) {
            final int c = BOOKS[bi].chapterCount;
            if (r < c) break;
            r -= c;
            bi++;
        }
        final StringBuilder sb = new StringBuilder(8);
        // r is zero-based within the book, hence the +1 before formatting.
        FontUtil.appendHebrew(sb, r + 1, false, true);
        return String.format("%s %s", BOOKS[bi].hebrewName, sb.toString());
    }

    /**
     * Returns one of two constant strings chosen only by heb; no day input is involved.
     */
    public static String getNachYomiLabel(final boolean heb) {
        return heb ? "ימוי ךנ" : "נך יומי";
    }

}
