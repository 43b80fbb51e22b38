/*
 * Maps a date's Hebrew absolute day number to a position in a repeating daily cycle over an
 * 88-entry table of sections, and formats that position as Hebrew text. Each table entry holds a
 * chapter count and a halacha count, and both columns sum to 1017. That total is why the chapter
 * form repeats every 1017 days and the short form every 339 days of three entries each.
 * formatLearning picks between the short three-halacha form and formatChapter's one-chapter form;
 * both walk the table from its start, subtracting counts until the remaining offset fits inside
 * one section. formatSeparator returns fixed title strings and does not depend on any date.
 */
package app.core;

// MishnehTorah daily learning cycle
public final class MishnehTorahIndex {
	//--------------------------------------------------------------------------
	// formats MishnehTorah learning information for a given date
	//--------------------------------------------------------------------------
	public static String formatLearning(DualCalendarDate date, boolean shortForm) {
		// The short form names three consecutive halacha entries: the one at the day's offset and
		// the next two, which may run into the following section.
		if (shortForm) {
			int day, halacha1, section1, halacha2, section2;
			// Days before 2097823 come before offset 0 of the cycle and yield an empty string;
			// without this check, Java's % would give a negative remainder and a negative index.
			if ((day = date.hebrew.absoluteDay) < 2097823)
				return "";
			// The offset modulo 339, times 3, gives a global halacha index from 0 to 1014; for
			// example, day 2097823 + 7 and day 2097823 + 346 both give 21.
			halacha1 = (day - 2097823) % 339 * 3;
			// Subtracts each section's halachaCount until the index fits inside one section; for
			// index 21, the four sections of 3 take off 12, leaving 9 in section 4, whose count is
			// 10. Because the counts total 1017, section1 stays below 88 for every index formed
			// above.
			for (section1 = 0; (section1 < 88) && (halacha1 >= sections[section1].halachaCount); section1++)
				halacha1 -= sections[section1].halachaCount;
			// The last of the three entries is two past the first, counted relative to section1,
			// so the walk below resumes at that section instead of at index 0.
			halacha2 = halacha1 + 2;
			// In the example, 9 + 2 = 11 is not below section 4's count of 10, so the walk moves
			// on with 1 in section 5; the largest possible global value, 1016, still lands in the
			// last section.
			for (section2 = section1; (section2 < 88) && (halacha2 >= sections[section2].halachaCount); section2++)
				halacha2 -= sections[section2].halachaCount;
			StringBuilder sb = new StringBuilder(64);
			sb.append(sections[section1].hebrewName).append(' ');
			// Indices are zero-based, so 1 is added before FontUtil.appendHebrew writes the
			// number; in the example, this writes 10 here and 2 below.
			FontUtil.appendHebrew(sb, halacha1 + 1, false, true);
			sb.append(" - ");
			// The second section name is written only when the range crosses a boundary, giving
			// the form "name 10 - name 2" in the example. Day offset 5 gives index 15, so both
			// entries stay in section 4 and the form is "name 4 - 6".
			if (section2 != section1)
				sb.append(sections[section2].hebrewName).append(' ');
			FontUtil.appendHebrew(sb, halacha2 + 1, false, true);
			return sb.toString();
		}
		else {
			// The long form shows a single chapter for the day.
			return formatChapter(date);
		}
	}

	//--------------------------------------------------------------------------
	// formats MishnehTorah chapter learning information for a given date
	//--------------------------------------------------------------------------
	private static String formatChapter(DualCalendarDate date) {
		int day, chapter, section;
		// Same lower bound as the short form; earlier days give an empty string.
		if ((day = date.hebrew.absoluteDay) < 2097823)
			return "";
		// The chapter index runs from 0 to 1016 and advances by one each day; for day 2097823 + 10
		// it is 10.
		chapter = (day - 2097823) % 1017;
		// Sections 0 to 2 hold 3 chapters each, so 10 drops to 7, then 4, then 1, and the walk
		// stops at section 3 with remainder 1.
		for (section = 0; (section < 88) && (chapter >= sections[section].chapterCount); section++)
			chapter -= sections[section].chapterCount;
		StringBuilder sb = new StringBuilder(32);
		// In the example, this prints section 3's name followed by chapter 2, the one-based form
		// of remainder 1.
		sb.append(sections[section].hebrewName).append(' ');
		FontUtil.appendHebrew(sb, chapter + 1, false, true);
		return sb.toString();
	}

	//--------------------------------------------------------------------------
	// creates the title of a Rambam cycle (three or one chapters a day)
	//--------------------------------------------------------------------------
	public static String formatSeparator(boolean isAorHalf, boolean isSecond) {
		// Returns one of four fixed literals chosen by the two flags. Each isSecond literal holds
		// the same characters as its counterpart in reverse order, and isAorHalf changes only the
		// single letter at one end.
		if (isAorHalf)
			if (isSecond)
				return "\u05d2 - \u05dd\"\u05d1\u05de\u05e8";
			else 
				return "\u05e8\u05de\u05d1\"\u05dd - \u05d2";
		else
			if (isSecond)
				return "\u05d0 - \u05dd\"\u05d1\u05de\u05e8";
			else 
				return "\u05e8\u05de\u05d1\"\u05dd - \u05d0";			
	}

	//--------------------------------------------------------------------------
	// holds information for one MishnehTorah section
	//--------------------------------------------------------------------------
	public static final class Section {
		@SuppressWarnings("unused")
		private short number;			// section number
		public String hebrewName;		// section name in Hebrew letters
		@SuppressWarnings("unused")
		private String englishName;		// section name in English letters
		public int chapterCount;		// number of chapters
		public int halachaCount;		// number of halachot
		
		/**
		 * The one-count form sets chapterCount and halachaCount to the same value, as in every
		 * table entry except indices 15 and 20.
		 */
		Section(int num, String hName, String eName, int count) {
			this(num, hName, eName, count, count);
		}
		/**
		 * The two-count form is for sections whose halacha count differs from their chapter count;
		 * the section number is narrowed to short.
		 */
		Section(int num, String hName, String eName, int chapters, int halachot) {
			this.number = (short)num;
			this.hebrewName = hName;
			this.englishName = eName;
			this.chapterCount = chapters;
			this.halachaCount = halachot;
		}
	}
	
	//--------------------------------------------------------------------------
	// MishnehTorah information
	//--------------------------------------------------------------------------
	private static Section[] sections = new Section[88];
	static {
		// Table order is the cycle order. Both format methods index sections by position, so every
		// slot from 0 to 87 must be filled before use, and each count column must total 1017 to
		// match the moduli 339 * 3 and 1017.
		sections[0] = new Section(1, "\u05d4\u05e7\u05d3\u05de\u05d4 \u05d7\u05dc\u05e7", "Hakdamah", 3);
		sections[1] = new Section(2, "\u05de\u05e6\u05d5\u05d5\u05ea \u05e2\u05e9\u05d4 \u05d7\u05dc\u05e7", "Mitzvot Aseh", 3);
		sections[2] = new Section(3, "\u05de\u05e6\u05d5\u05d5\u05ea \u05dc\u05d0 \u05ea\u05e2\u05e9\u05d4 \u05d7\u05dc\u05e7", "Mitzvot Lo Taseh", 3);
		sections[3] = new Section(4, "\u05d4\u05e7\u05d3\u05de\u05d4 \u05d1 \u05d7\u05dc\u05e7", "Hakdamah 2", 3);
		sections[4] = new Section(5, "\u05d9\u05e1\u05d5\u05d3\u05d9 \u05d4\u05ea\u05d5\u05e8\u05d4", "Yesodei haTorah", 10);
		sections[5] = new Section(6, "\u05d3\u05e2\u05d5\u05ea", "De'ot", 7);
		sections[6] = new Section(7, "\u05ea\u05dc\u05de\u05d5\u05d3 \u05ea\u05d5\u05e8\u05d4", "Talmud Torah", 7);
		sections[7] = new Section(8, "\u05e2\u05d1\u05d5\u05d3\u05d4 \u05d6\u05e8\u05d4", "Avodah Kochavim", 12);
		sections[8] = new Section(9, "\u05ea\u05e9\u05d5\u05d1\u05d4", "Teshuvah", 10);
		sections[9] = new Section(10, "\u05e7\u05e8\u05d9\u05ea \u05e9\u05de\u05e2", "Kri'at Shema", 4);
		sections[10] = new Section(11, "\u05ea\u05e4\u05d9\u05dc\u05d4 \u05d5\u05d1\u05e8\u05db\u05ea \u05db\u05d5\u05d4\u05e0\u05d9\u05dd", "Tefilah and Birkat Kohanim", 15);
		sections[11] = new Section(12, "\u05ea\u05e4\u05d9\u05dc\u05d9\u05df \u05d5\u05de\u05d6\u05d5\u05d6\u05d4 \u05d5\u05e1\u05e4\u05e8 \u05ea\u05d5\u05e8\u05d4", "Tefillin, Mezuzah and Sefer Torah", 10);
		sections[12] = new Section(13, "\u05e6\u05d9\u05e6\u05d9\u05ea", "Tzitzit", 3);
		sections[13] = new Section(14, "\u05d1\u05e8\u05db\u05d5\u05ea", "Berachot", 11);
		sections[14] = new Section(15, "\u05de\u05d9\u05dc\u05d4", "Milah", 3);
		// This entry has a halacha count of 5 against 4 chapters; together with index 20, which
		// has 8 against 9, it keeps the halacha total equal to the chapter total.
		sections[15] = new Section(16, "\u05e1\u05d3\u05e8 \u05d4\u05ea\u05e4\u05d9\u05dc\u05d4", "Order of Prayers", 4, 5);
		sections[16] = new Section(17, "\u05e9\u05d1\u05ea", "Shabbos", 30);
		sections[17] = new Section(18, "\u05e2\u05d9\u05e8\u05d5\u05d1\u05d9\u05df", "Eruvin", 8);
		sections[18] = new Section(19, "\u05e9\u05d1\u05d9\u05ea\u05ea \u05e2\u05e9\u05d5\u05e8", "Shevitat Asor", 3);
		sections[19] = new Section(20, "\u05e9\u05d1\u05d9\u05ea\u05ea \u05d9\u05d5\u05dd \u05d8\u05d5\u05d1", "Shevitat Yom Tov", 8);
		// Counterpart of index 15: one halacha fewer than chapters, so the two column sums stay
		// equal.
		sections[20] = new Section(21, "\u05d7\u05de\u05e5 \u05d5\u05de\u05e6\u05d4", "Chometz U'Matzah", 9, 8);
		sections[21] = new Section(22, "\u05e9\u05d5\u05e4\u05e8 \u05d5\u05e1\u05d5\u05db\u05d4 \u05d5\u05dc\u05d5\u05dc\u05d1", "Shofar, Sukkah, vLulav", 8);
		sections[22] = new Section(23, "\u05e9\u05e7\u05dc\u05d9\u05dd", "Shekalim", 4);
		sections[23] = new Section(24, "\u05e7\u05d9\u05d3\u05d5\u05e9 \u05d4\u05d7\u05d5\u05d3\u05e9", "Kiddush HaChodesh", 19);
		sections[24] = new Section(25, "\u05ea\u05e2\u05e0\u05d9\u05d9\u05d5\u05ea", "Ta'aniyot", 5);
		sections[25] = new Section(26, "\u05de\u05d2\u05d9\u05dc\u05d4 \u05d5\u05d7\u05e0\u05d5\u05db\u05d4", "Megillah vChanukah", 4);
		sections[26] = new Section(27, "\u05d0\u05d9\u05e9\u05d5\u05ea", "Ishut", 25);
		sections[27] = new Section(28, "\u05d2\u05d9\u05e8\u05d5\u05e9\u05d9\u05df", "Gerushin", 13);
		sections[28] = new Section(29, "\u05d9\u05d9\u05d1\u05d5\u05dd \u05d5\u05d7\u05dc\u05d9\u05e6\u05d4", "Yibbum vChalitzah", 8);
		sections[29] = new Section(30, "\u05e0\u05e2\u05e8\u05d4 \u05d1\u05ea\u05d5\u05dc\u05d4", "Naarah Besulah", 3);
		sections[30] = new Section(31, "\u05e1\u05d5\u05d8\u05d4", "Sotah", 4);
		sections[31] = new Section(32, "\u05d0\u05d9\u05e1\u05d5\u05e8\u05d9 \u05d1\u05d9\u05d0\u05d4", "Issurei Biah", 22);
		sections[32] = new Section(33, "\u05de\u05d0\u05db\u05dc\u05d5\u05ea \u05d0\u05e1\u05d5\u05e8\u05d5\u05ea", "Ma'achalot Assurot", 17);
		sections[33] = new Section(34, "\u05e9\u05d7\u05d9\u05d8\u05d4", "Shechitah", 14);
		sections[34] = new Section(35, "\u05e9\u05d1\u05d5\u05e2\u05d5\u05ea", "Shvuot", 12);
		sections[35] = new Section(36, "\u05e0\u05d3\u05e8\u05d9\u05dd", "Nedarim", 13);
		sections[36] = new Section(37, "\u05e0\u05d6\u05d9\u05e8\u05d5\u05ea", "Nezirut", 10);
		sections[37] = new Section(38, "\u05e2\u05e8\u05db\u05d9\u05dd \u05d5\u05d7\u05e8\u05de\u05d9\u05dd", "Arachim Vacharamim", 8);
		sections[38] = new Section(39, "\u05db\u05dc\u05d0\u05d9\u05d9\u05dd", "Kilaayim", 10);
		sections[39] = new Section(40, "\u05de\u05ea\u05e0\u05d5\u05ea \u05e2\u05e0\u05d9\u05d9\u05dd", "Matnot Aniyiim", 10);
		sections[40] = new Section(41, "\u05ea\u05e8\u05d5\u05de\u05d5\u05ea", "Terumot", 15);
		sections[41] = new Section(42, "\u05de\u05e2\u05e9\u05e8\u05d5\u05ea", "Maaser", 14);
		sections[42] = new Section(43, "\u05de\u05e2\u05e9\u05e8 \u05e9\u05e0\u05d9 \u05d5\u05e0\u05d8\u05e2 \u05e8\u05d1\u05e2\u05d9", "Maaser Sheini", 11);
		sections[43] = new Section(44, "\u05d1\u05d9\u05db\u05d5\u05e8\u05d9\u05dd \u05d5\u05e9\u05d0\u05e8 \u05de\u05ea\u05e0\u05d5\u05ea \u05db\u05d4\u05d5\u05e0\u05d4", "Bikkurim", 12);
		sections[44] = new Section(45, "\u05e9\u05de\u05d9\u05d8\u05d4 \u05d5\u05d9\u05d5\u05d1\u05dc", "Shemita", 13);
		sections[45] = new Section(46, "\u05d1\u05d9\u05ea \u05d4\u05d1\u05d7\u05d9\u05e8\u05d4", "Beis Habechirah", 8);
		sections[46] = new Section(47, "\u05db\u05dc\u05d9 \u05d4\u05de\u05e7\u05d3\u05e9", "Kli Hamikdash", 10);
		sections[47] = new Section(48, "\u05d1\u05d9\u05d0\u05ea \u05d4\u05de\u05e7\u05d3\u05e9", "Biat Hamikdash", 9);
		sections[48] = new Section(49, "\u05d0\u05d9\u05e1\u05d5\u05e8\u05d9 \u05de\u05d6\u05d1\u05d7", "Issurei Mizbeiach", 7);
		sections[49] = new Section(50, "\u05de\u05e2\u05e9\u05d4 \u05d4\u05e7\u05e8\u05d1\u05e0\u05d5\u05ea", "Maaseh Hakorbonos", 19);
		sections[50] = new Section(51, "\u05ea\u05de\u05d9\u05d3\u05d9\u05df \u05d5\u05de\u05d5\u05e1\u05e4\u05d9\u05df", "Temidin uMusafim", 10);
		sections[51] = new Section(52, "\u05e4\u05e1\u05d5\u05dc\u05d9 \u05d4\u05de\u05d5\u05e7\u05d3\u05e9\u05d9\u05df", "Pesulei Hamukdashim", 19);
		sections[52] = new Section(53, "\u05e2\u05d1\u05d5\u05d3\u05ea \u05d9\u05d5\u05dd \u05d4\u05db\u05d9\u05e4\u05d5\u05e8\u05d9\u05dd", "Avodat Yom haKippurim", 5);
		sections[53] = new Section(54, "\u05de\u05e2\u05d9\u05dc\u05d4", "Me`ilah", 8);
		sections[54] = new Section(55, "\u05e7\u05e8\u05d1\u05df \u05e4\u05e1\u05d7", "Korban Pesach", 10);
		sections[55] = new Section(56, "\u05d7\u05d2\u05d9\u05d2\u05d4", "Chagigah", 3);
		sections[56] = new Section(57, "\u05d1\u05db\u05d5\u05e8\u05d5\u05ea", "Bechorot", 8);
		sections[57] = new Section(58, "\u05e9\u05d2\u05d2\u05d5\u05ea", "Shegagot", 15);
		sections[58] = new Section(59, "\u05de\u05d7\u05d5\u05e1\u05e8\u05d9 \u05db\u05e4\u05e8\u05d4", "Mechussarey Kapparah", 5);
		sections[59] = new Section(60, "\u05ea\u05de\u05d5\u05e8\u05d4", "Temurah", 4);
		sections[60] = new Section(61, "\u05d8\u05d5\u05de\u05d0\u05ea \u05de\u05ea", "Tum'at Met", 25);
		sections[61] = new Section(62, "\u05e4\u05e8\u05d4 \u05d0\u05d3\u05d5\u05de\u05d4", "Parah Adummah", 15);
		sections[62] = new Section(63, "\u05d8\u05d5\u05de\u05d0\u05ea \u05e6\u05e8\u05e2\u05ea", "Tum'at Tsara`at", 16);
		sections[63] = new Section(64, "\u05de\u05d8\u05de\u05d0\u05d9 \u05de\u05e9\u05db\u05d1 \u05d5\u05de\u05d5\u05e9\u05d1", "Metamme'ey Mishkav uMoshav", 13);
		sections[64] = new Section(65, "\u05e9\u05d0\u05e8 \u05d0\u05d1\u05d5\u05ea \u05d4\u05d8\u05de\u05d0\u05d5\u05ea", "She'ar Avot haTum'ah", 20);
		sections[65] = new Section(66, "\u05d8\u05d5\u05de\u05d0\u05ea \u05d0\u05d5\u05db\u05dc\u05d9\u05df", "Tum'at Okhalin", 16);
		sections[66] = new Section(67, "\u05db\u05dc\u05d9\u05dd", "Kelim", 28);
		sections[67] = new Section(68, "\u05de\u05e7\u05d5\u05d5\u05ea", "Mikvaot", 11);
		sections[68] = new Section(69, "\u05e0\u05d6\u05e7\u05d9 \u05de\u05de\u05d5\u05df", "Hilchot Nizkei Mamon", 14);
		sections[69] = new Section(70, "\u05d2\u05e0\u05d9\u05d1\u05d4", "Genevah", 9);
		sections[70] = new Section(71, "\u05d2\u05d6\u05d9\u05dc\u05d4 \u05d5\u05d0\u05d1\u05d9\u05d3\u05d4", "Gezelah va'Avedah", 18);
		sections[71] = new Section(72, "\u05d7\u05d5\u05d1\u05dc \u05d5\u05de\u05d6\u05d9\u05e7", "Chovel uMazzik", 8);
		sections[72] = new Section(73, "\u05e8\u05d5\u05e6\u05d7 \u05d5\u05e9\u05de\u05d9\u05e8\u05ea \u05e0\u05e4\u05e9", "Rotseah uShmirat Nefesh", 13);
		sections[73] = new Section(74, "\u05de\u05db\u05d9\u05e8\u05d4", "Mechirah", 30);
		sections[74] = new Section(75, "\u05d6\u05db\u05d9\u05d9\u05d4 \u05d5\u05de\u05ea\u05e0\u05d4", "Zechiyah uMattanah", 12);
		sections[75] = new Section(76, "\u05e9\u05db\u05e0\u05d9\u05dd", "Shechenim", 14);
		sections[76] = new Section(77, "\u05e9\u05dc\u05d5\u05d7\u05d9\u05df \u05d5\u05e9\u05d5\u05ea\u05e4\u05d9\u05df", "Sheluchin veShuttafin", 10);
		sections[77] = new Section(78, "\u05e2\u05d1\u05d3\u05d9\u05dd", "Avadim", 9);
		sections[78] = new Section(79, "\u05e9\u05db\u05d9\u05e8\u05d5\u05ea", "Sechirut", 13);
		sections[79] = new Section(80, "\u05e9\u05d0\u05dc\u05d4 \u05d5\u05e4\u05d9\u05e7\u05d3\u05d5\u05df", "She'elah uFikkadon", 8);
		sections[80] = new Section(81, "\u05de\u05dc\u05d5\u05d5\u05d4 \u05d5\u05dc\u05d5\u05d5\u05d4", "Malveh veLoveh", 27);
		sections[81] = new Section(82, "\u05d8\u05d5\u05e2\u05df \u05d5\u05e0\u05d8\u05e2\u05df", "To`en veNit`an", 16);
		sections[82] = new Section(83, "\u05e0\u05d7\u05dc\u05d5\u05ea", "Nehalot", 11);
		sections[83] = new Section(84, "\u05e1\u05e0\u05d4\u05d3\u05e8\u05d9\u05df", "Sanhedrin veha`Onashin haMesurin lahem", 26);
		sections[84] = new Section(85, "\u05e2\u05d3\u05d5\u05ea", "Edut", 22);
		sections[85] = new Section(86, "\u05de\u05de\u05e8\u05d9\u05dd", "Mamrim", 7);
		sections[86] = new Section(87, "\u05d0\u05d1\u05dc", "Avel", 14);
		// Index 87 is the last slot, and an offset of 1016 in either column lands here. Adding or
		// removing entries therefore means changing the array size, the loop bounds of 88 and both
		// moduli together.
		sections[87] = new Section(88, "\u05de\u05dc\u05db\u05d9\u05dd \u05d5\u05de\u05dc\u05d7\u05de\u05d5\u05ea", "Melachim uMilchamot", 12);
	}
}
