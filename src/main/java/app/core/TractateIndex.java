/*
 * Maps a day's absolute day number to positions in a 63-entry table of tractates, where each entry
 * holds a title, a per-chapter list of segment counts and a total. formatDafLocation moves two
 * segments per day in a 2096-day cycle and reports the first and second segment as chapter:segment
 * pairs. formatMishnaChapter moves one chapter per day in a 525-day cycle and reports the tractate
 * title with the chapter. Both subtract per-tractate sizes from the cycle offset until the
 * remainder fits, then format numbers with FontUtil.appendHebrew. Days before each method's start
 * day give an empty string.
 */
package app.core;

/**
 * Index of Mishna tractates with the number of mishnayot in each chapter,
 * used for the daily Mishna and daily chapter cycles.
 */
public final class TractateIndex {

    /**
     * The constructor takes the total before the array, unlike the field order. formatDafLocation
     * uses folioCount as the tractate's total segment count; for index 0 it is 5+8+6+7+5+8+5+8+5 =
     * 57. The chapter walk relies on that match to stay inside segmentLengths.
     */
    static final class TractateInfo {
        final String title;
        final short[] segmentLengths;
        final int folioCount;
        TractateInfo(final String t, final int f, final short[] s) {
            this.title = t; this.segmentLengths = s; this.folioCount = f;
        }
    }

    /**
     * The folioCount values sum to 4192 = 2 × 2096, and the array lengths (chapters) sum to 525,
     * matching the two cycle lengths used below. So both tractate lookup loops always stop on a
     * valid index.
     */
    private static final TractateInfo[] TRACTATES = new TractateInfo[63];

    static {
        TRACTATES[0]=new TractateInfo("ברכות",57,new short[]{5,8,6,7,5,8,5,8,5});
        TRACTATES[1]=new TractateInfo("פאה",69,new short[]{6,8,8,11,8,11,8,9});
        TRACTATES[2]=new TractateInfo("דמאי",53,new short[]{4,5,6,7,11,12,8});
        TRACTATES[3]=new TractateInfo("כלאים",77,new short[]{9,11,7,9,8,9,8,6,10});
        TRACTATES[4]=new TractateInfo("שביעית",89,new short[]{8,10,10,10,9,6,7,11,9,9});
        TRACTATES[5]=new TractateInfo("תרומות",101,new short[]{10,6,9,13,9,6,7,12,7,12,10});
        TRACTATES[6]=new TractateInfo("מעשרות",40,new short[]{8,8,10,6,8});
        TRACTATES[7]=new TractateInfo("מעשר שני",57,new short[]{7,10,13,12,15});
        TRACTATES[8]=new TractateInfo("חלה",38,new short[]{9,8,10,11});
        TRACTATES[9]=new TractateInfo("ערלה",35,new short[]{9,17,9});
        TRACTATES[10]=new TractateInfo("ביכורים",39,new short[]{11,11,12,5});
        TRACTATES[11]=new TractateInfo("שבת",139,new short[]{11,7,6,2,4,10,4,7,7,6,6,6,7,4,3,8,8,3,6,5,3,6,5,5});
        TRACTATES[12]=new TractateInfo("עירובין",96,new short[]{10,6,9,11,9,10,11,11,4,15});
        TRACTATES[13]=new TractateInfo("פסחים",89,new short[]{7,8,8,9,10,6,13,8,11,9});
        TRACTATES[14]=new TractateInfo("שקלים",52,new short[]{7,5,4,9,6,6,7,8});
        TRACTATES[15]=new TractateInfo("יומא",61,new short[]{8,7,11,6,7,8,5,9});
        TRACTATES[16]=new TractateInfo("סוכה",53,new short[]{11,9,15,10,8});
        TRACTATES[17]=new TractateInfo("ביצה",42,new short[]{10,10,8,7,7});
        TRACTATES[18]=new TractateInfo("ראש השנה",35,new short[]{9,9,8,9});
        TRACTATES[19]=new TractateInfo("תענית",34,new short[]{7,10,9,8});
        TRACTATES[20]=new TractateInfo("מגילה",33,new short[]{11,6,6,10});
        TRACTATES[21]=new TractateInfo("מועד קטן",24,new short[]{10,5,9});
        TRACTATES[22]=new TractateInfo("חגיגה",23,new short[]{8,7,8});
        TRACTATES[23]=new TractateInfo("יבמות",128,new short[]{4,10,10,13,6,6,6,6,6,9,7,6,13,9,10,7});
        TRACTATES[24]=new TractateInfo("כתובות",111,new short[]{10,10,9,12,9,7,10,8,9,6,6,4,11});
        TRACTATES[25]=new TractateInfo("נדרים",90,new short[]{4,5,11,8,6,10,9,7,10,8,12});
        TRACTATES[26]=new TractateInfo("נזיר",60,new short[]{7,10,7,7,7,11,4,2,5});
        TRACTATES[27]=new TractateInfo("סוטה",67,new short[]{9,6,8,5,5,4,8,7,15});
        TRACTATES[28]=new TractateInfo("גיטין",75,new short[]{6,7,8,9,9,7,9,10,10});
        TRACTATES[29]=new TractateInfo("קידושין",47,new short[]{10,10,13,14});
        TRACTATES[30]=new TractateInfo("בבא קמא",79,new short[]{4,6,11,9,7,6,7,7,12,10});
        TRACTATES[31]=new TractateInfo("בבא מציעא",101,new short[]{8,11,12,12,11,8,11,9,13,6});
        TRACTATES[32]=new TractateInfo("בבא בתרא",86,new short[]{6,14,8,9,11,8,4,8,10,8});
        TRACTATES[33]=new TractateInfo("סנהדרין",71,new short[]{6,5,8,5,5,6,11,7,6,6,6});
        TRACTATES[34]=new TractateInfo("מכות",34,new short[]{10,8,16});
        TRACTATES[35]=new TractateInfo("שבועות",62,new short[]{7,5,11,13,5,7,8,6});
        TRACTATES[36]=new TractateInfo("עדייות",74,new short[]{14,10,12,12,7,3,9,7});
        TRACTATES[37]=new TractateInfo("עבודה זרה",50,new short[]{9,7,10,12,12});
        TRACTATES[38]=new TractateInfo("אבות",108,new short[]{18,16,18,22,23,11});
        TRACTATES[39]=new TractateInfo("הוריות",20,new short[]{5,7,8});
        TRACTATES[40]=new TractateInfo("זבחים",101,new short[]{4,5,6,6,8,7,6,12,7,8,8,6,8,10});
        TRACTATES[41]=new TractateInfo("מנחות",93,new short[]{4,5,7,5,9,7,6,7,9,9,9,5,11});
        TRACTATES[42]=new TractateInfo("חולין",74,new short[]{7,10,7,7,5,7,6,6,8,4,2,5});
        TRACTATES[43]=new TractateInfo("בכורות",73,new short[]{7,9,4,10,6,12,7,10,8});
        TRACTATES[44]=new TractateInfo("ערכין",50,new short[]{4,6,5,4,6,5,5,7,8});
        TRACTATES[45]=new TractateInfo("תמורה",35,new short[]{6,3,5,4,6,5,6});
        TRACTATES[46]=new TractateInfo("כריתות",43,new short[]{7,6,10,3,8,9});
        TRACTATES[47]=new TractateInfo("מעילה",38,new short[]{4,9,8,6,5,6});
        TRACTATES[48]=new TractateInfo("תמיד",34,new short[]{4,5,9,3,6,3,4});
        TRACTATES[49]=new TractateInfo("מידות",34,new short[]{9,6,8,7,4});
        TRACTATES[50]=new TractateInfo("קינים",15,new short[]{4,5,6});
        TRACTATES[51]=new TractateInfo("כלים",254,new short[]{9,8,8,4,11,4,6,11,8,8,9,8,8,8,6,8,17,9,10,7,3,10,5,17,9,9,12,10,8,4});
        TRACTATES[52]=new TractateInfo("אהלות",134,new short[]{8,7,7,3,7,7,6,6,16,7,9,8,6,7,10,5,5,10});
        TRACTATES[53]=new TractateInfo("נגעים",115,new short[]{6,5,8,11,5,8,5,10,3,10,12,7,12,13});
        TRACTATES[54]=new TractateInfo("פרה",96,new short[]{4,5,11,4,9,5,12,11,9,6,9,11});
        TRACTATES[55]=new TractateInfo("טהרות",92,new short[]{9,8,8,13,9,10,9,9,9,8});
        TRACTATES[56]=new TractateInfo("מקואות",71,new short[]{8,10,4,5,6,11,7,5,7,8});
        TRACTATES[57]=new TractateInfo("נדה",79,new short[]{7,7,7,7,9,14,5,4,11,8});
        TRACTATES[58]=new TractateInfo("מכשירין",54,new short[]{6,11,8,10,11,8});
        TRACTATES[59]=new TractateInfo("זבים",32,new short[]{6,4,3,7,12});
        TRACTATES[60]=new TractateInfo("טבול יום",26,new short[]{5,8,6,7});
        TRACTATES[61]=new TractateInfo("ידים",22,new short[]{5,4,5,8});
        TRACTATES[62]=new TractateInfo("עוקצים",28,new short[]{6,10,12});
    }

    public static String formatDafLocation(final DualCalendarDate day) {
        final int abs = day.hebrew.absoluteDay;
        // Later days map to the offset (abs - 2084329) mod 2096, and the shift doubles it into an
        // even segment index from 0 to 4190. A day 2097 days after the start therefore gives index
        // 2.
        if (abs < 2084329) return "";
        // two mishnayot per day
        int ir = ((abs - 2084329) % 2096) << 1;
        // After the loop, ir is the zero-based segment index inside tractate ti. last marks that
        // tractate's final segment, which happens when an odd total leaves the day's second
        // segment in the next tractate; for index 0, ir = 56 of 57.
        int ti = 0;
        boolean last = false;
        while (ti < 63) {
            if (ir < TRACTATES[ti].folioCount) {
                last = (ir == TRACTATES[ti].folioCount - 1);
                break;
            }
            ir -= TRACTATES[ti].folioCount;
            ti++;
        }
        final int di = ti;

        final int ns = TRACTATES[di].segmentLengths.length;
        int s = 0; int pr = ir;
        // The same subtraction one level down makes s the zero-based chapter and pr the segment
        // within it. Example: index 4 in the first tractate stays in chapter 0 (length 5) with pr
        // = 4.
        while (s < ns) {
            if (pr < TRACTATES[di].segmentLengths[s]) break;
            pr -= TRACTATES[di].segmentLengths[s];
            s++;
        }

        // es and o locate the day's second segment, zero-based. Continuing the example, o = 5
        // reaches the chapter length, so it moves to chapter 1, segment 0. When last is set, the
        // second segment is chapter 0, segment 0 of the following tractate, and that tractate's
        // title is not printed.
        int o = pr + 1; int es = s;
        if (last) { es = 0; o = 0; }
        else if (o >= TRACTATES[di].segmentLengths[es]) { es++; o = 0; }

        final StringBuilder sb = new StringBuilder(32);
        sb.append(TRACTATES[di].title).append(' ');
        FontUtil.appendHebrew(sb, s + 1, false, false);
        sb.append(": ");
        FontUtil.appendHebrew(sb, pr + 1, false, false);
        // The output is the title and 'chapter: segment', then '-segment' when both segments share
        // a chapter, or ' chapter: segment' otherwise. Index 0 gives chapter 1, segments 1-2; the
        // example above gives 1: 5 then 2: 1, all as Hebrew numerals.
        if (s == es) { sb.append('-'); }
        else { sb.append(' '); FontUtil.appendHebrew(sb, es + 1, false, false); sb.append(": "); }
        FontUtil.appendHebrew(sb, o + 1, false, false);
        return sb.toString();
    }

    private static final int MISHNA_YOMI_ANCHOR = 2105893;

    public static String formatMishnaChapter(final DualCalendarDate day) {
        final int abs = day.hebrew.absoluteDay;
        if (abs < MISHNA_YOMI_ANCHOR) return "";
        // Example: r = 10 passes the first tractate's 9 chapters leaving 1, then stops in the
        // second tractate's 8, so the result is its chapter 2.
        int r = (abs - MISHNA_YOMI_ANCHOR) % 525;
        int ti = 0;
        while (ti < 63) {
            if (r < TRACTATES[ti].segmentLengths.length) break;
            r -= TRACTATES[ti].segmentLengths.length;
            ti++;
        }
        final StringBuilder sb = new StringBuilder(32);
        sb.append(TRACTATES[ti].title).append(" פרק ");
        FontUtil.appendHebrew(sb, r + 1, false, true);
        return sb.toString();
    }

    /**
     * Both label methods return constant strings chosen only by heb.
     */
    public static String getDafYomiLabel(final boolean heb) {
        return heb ? "ימוי קרפ" : "פרק יומי";
    }

    public static String getMishnaYomiLabel(final boolean heb) {
        return heb ? "ימוי הנשמ" : "משנה יומי";
    }
}
