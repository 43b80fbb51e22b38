package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View.MeasureSpec;
import android.widget.TextView;

/**
 * Letters are appended lowest digit first, so before any reverse() the builder holds the numeral
 * in the opposite order to how it is written. Each table maps digit n to index n-1, and digit 0
 * appends nothing.
 */
public final class FontUtil {
	private static char[] onesLetters = {'א', 'ב', 'ג', 'ד', 'ה', 'ו', 'ז', 'ח', 'ט'};
	private static char[] tensLetters = {'י', 'כ', 'ל', 'מ', 'נ', 'ס', 'ע', 'פ', 'צ'};
	
	/**
	 * Convert integer to Hebrew numeral string
	 * @param value value to convert.
	 * @param prefix true to keep logical order; false to reverse the numeral.
	 * @param addGereshes true to add single or double apostrophes
	 * @return The string of Hebrew letters comprising the numeral
	 */
	public static String toHebrewString(int value, boolean prefix, boolean addGereshes) {
		// Zero returns the word, not letters.
		StringBuilder builder = new StringBuilder();
		appendHebrewNumber(builder, value, prefix, addGereshes, false);
		return builder.toString();
	}
	public static String toHebrewString(int value, boolean prefix, boolean addGereshes, boolean convertFinalKaf) {
		StringBuilder builder = new StringBuilder();
		appendHebrewNumber(builder, value, prefix, addGereshes, convertFinalKaf);
		return builder.toString();
	}
	
	/**
	 * Append a Hebrew numeral to the specified builder.
	 * @param builder to which to append.
	 * @param value value to convert.
	 * @param prefix true to keep logical order; false to reverse the numeral and put it after the existing text.
	 * @param addGereshes true to add single or double apostrophes
	 * @return The builder's length after writing the numeral, before saved text is put back (1 for zero)
	 */
	public static int appendHebrew(StringBuilder builder, int value, boolean prefix, boolean addGereshes) {
		return appendHebrewNumber(builder, value, prefix, addGereshes, false);
	}
	/**
	 * Converts any integer value to a Hebrew numeral string.
	 * 
	 * @param value Value to convert, Thousands are converted recursively. Negative values get a hyphen.
	 * @param prefix Use true to keep logical order, false to reverse the numeral
	 * @param addGereshes Use true to add gereshe (single quote) and gershayim 
	 * @param convertFinalKaf Use true to turn the first character into its final form where one exists (hundreds and up)
	 * @return The builder's length after writing the numeral, before saved text is put back (1 for zero)
	 */
	private static int appendHebrewNumber(StringBuilder builder, int value, boolean prefix, boolean addGereshes, boolean convertFinalKaf) {
		boolean isNegative = false;
		String savedString = null;
		int thousands = value / 1000;
		int savedValue = value;
		int ret;
		// When true, any text already in the builder is set aside, because the numeral alone is
		// reversed and the saved text is put back in front of it.
		boolean toReverse = !prefix;
				
		// Save builder's existing characters before building a reversed numeral
		if (toReverse && builder.length() > 0) {
			savedString = builder.toString();
			builder.setLength(0);
		}
		if (value == 0) {
			builder.append("ספא");
			if (toReverse)
				builder.reverse();
			if (savedString != null) {
				builder.insert(0, savedString);
			}
			
			// Zero reports 1 whatever the builder length is.
			return 1;
		}
		
		// The gereshe goes in first at the numeral's start; the check below may later turn it into gershayim.
		int start = builder.length();
		if (addGereshes)
			builder.append('\'');
		
		// Negative values are marked with a hyphen
		if (value < 0) {
			isNegative = true;
			value = -value;
		}
		int tens = value % 100;
		value %= 1000;

		// Handled apart from the digit tables. For 15 and 16 the tens and ones digits are written
		// as this pair, so the tables are skipped.
		if (tens == 15) {
			builder.append('ו');
			builder.append('ט');
		} else if (tens == 16) {
			builder.append('ז');
			builder.append('ט');
		} else {
			// One's Digit
			int ones = value % 10;
			if (ones != 0) {
				builder.append(onesLetters[ones - 1]);
			}
			// Tens Digit
			tens = (value % 100) / 10;
			if (tens != 0) {
				builder.append(tensLetters[tens - 1]);
			}
		}
		// Handle hundreds-digit
		int hundreds = value / 100;
		switch (hundreds * 100) {
		case 100:
			builder.append('ק');
			break;
		case 200:
			builder.append('ר');
			break;
		case 300:
			builder.append('ש');
			break;
		// 500 = 100 + 400 and 900 = 100 + 800, hence the fall-through.
		case 500:
			builder.append('ק');
			// falls through to add Tav
		case 400:
			builder.append('ת');
			break;
		case 600:
			builder.append('ר');
			builder.append('ת');
			break;
		case 700:
			builder.append('ש');
			builder.append('ת');
			break;
		case 900:
			builder.append('ק');
			// falls through to add two Tavs
		case 800:
			builder.append('ת');
			builder.append('ת');
			break;
		default:
			break;
		}
		
		
		if (thousands != 0) {
			// Add the thousands part
			if (savedValue % 1000 != 0) {
				// Number has a remainder; use a hyphen to separate the thousands
				builder.append('-');
			}
			else {
				// plain thousands
				if (thousands == 1) {
					builder.append(" ףלא");
				}
				else {
					builder.append(" םיפלא");
				}
			}
			// Uses prefix true so the recursive call neither reverses nor saves anything. Its
			// letters end up first once the whole builder is reversed below.
			appendHebrewNumber(builder, thousands, true, false, false);
		}
		else if (isNegative) {
			builder.append('-');
		}

		// ret is taken after the thousands have been appended, so it counts them too.
		ret = builder.length();
		if (addGereshes) {
			// count the characters before any thousands hyphen
			int i;
			for (i = start; i < ret; i++)
				if (builder.charAt(i) == '-' || builder.charAt(i) == ' ')
					break;
			// more than one letter: turn the gereshe into gershayim
			if (i - start > 2) {
				builder.setCharAt(start, builder.charAt(start + 1));
				builder.setCharAt(start + 1, '"');
			}	
		}

		// value is now the positive remainder below 1000, so only numerals with a hundreds digit
		// get a final form. Index 0 is the ones end of the letters, which is the last letter once
		// reversed.
		if (convertFinalKaf && value > 99) {
			// replace final version of character where applicable
			char c = builder.charAt(0);
			switch (c) {
			case 'מ':
				c = 'ם';
				break;
			case 'נ':
				c = 'ן';
				break;
			case 'צ':
				c = 'ץ';
				break;
			case 'פ':
				c = 'ף';
				break;
			case 'כ':
				c = 'ך';
				break;
			}
			builder.setCharAt(0, c);
		}
		
		if (toReverse)
			builder.reverse();
		
		// Re-insert saved chars if not overwriting all
		if (savedString != null) {
			builder.insert(0, savedString);
		}
		
		return ret;
	}
	
	/**
	 * Draws "ייןן" with the typeface, once on a Canvas and once through a TextView, and looks for
	 * drawn pixels in the left third of the text just below the baseline.
	 * @param 	context The context
	 * @param 	typeface The typeface
	 * @return 1 is added when the Canvas drawing shows no pixels there,
	 * 2 is added when the TextView drawing shows none.
	 */
	public static int checkFontSupport(Context context, Typeface typeface) {
		final String sampleText = "יי"+"ןן"; 
		Bitmap bmp = null;
		Paint p;
		// The result is 0 to 3: bit 1 is the Canvas test and bit 2 is the TextView test.
		byte ret = 0;
		
		p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.WHITE);
		p.setTextSize(16);
		// Anti-aliasing is off here and on the TextView, so a pixel is either lit or zero, and the
		// tests compare against 0.
		p.setAntiAlias(false);
		p.setTypeface(typeface);
		Paint.FontMetrics m = p.getFontMetrics();

		// use actual drawing dimensions to avoid clipping
		int width = Math.round(p.measureText(sampleText));
		int height = Math.round(m.descent - m.ascent);

		bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0);
		Canvas cv = new Canvas(bmp);
		// Draw text
		cv.drawText("יי"+"ןן", 0, 0 + Math.abs(m.ascent), p);

		// Look for any drawn pixel in the left third, two pixels below the baseline
		int y = 2;
		int x;
		// The row is two pixels below the baseline (|ascent|), so only glyph parts that reach
		// below the baseline can light it. The alpha bits are masked off.
		for (x = (width / 3); x >=0; x--) 
			if ((bmp.getPixel(x, (int)Math.abs(m.ascent)+y) & 0x00ffffff) != 0x0)
				break;
		// nothing drawn there
		if (x < 0) {
			ret++;
		}

		// Repeat the check with a TextView
		bmp.eraseColor(0);

		TextView tv = new TextView(context);
		tv.setTypeface(typeface);
		// Uses pixels, matching Paint.setTextSize(16), so both drawings use the same size.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
		tv.setText(sampleText);
		tv.setBackgroundColor(Color.TRANSPARENT);
		tv.setTextColor(Color.WHITE);
		tv.getBackground().setAlpha(255);
		tv.setPadding(0, 0, 0, 0);
		tv.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		tv.setPaintFlags(tv.getPaintFlags() & ~Paint.ANTI_ALIAS_FLAG);
		tv.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		tv.layout(0, 0, width, height);
		tv.draw(cv);

		// check for a drawn pixel. Use same y value as original check
		for (x = (width / 3); x >=0; x--) 
			if ((bmp.getPixel(x, (int)Math.abs(m.ascent)+y) & 0x00ffffff) != 0x0)
				break;
		// nothing drawn there either
		if (x < 0) {
			ret += 2;
		}
		
		return ret;
	}
}
