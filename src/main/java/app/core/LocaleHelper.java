/*
 * Converts a Locale to a language tag through an implementation picked once, when the class loads,
 * by API level. Level 21 and above uses LocaleApi21; older levels use LocaleCompat.
 */
package app.core;

import android.os.Build;

import java.util.Locale;

public final class LocaleHelper {
    private static BaseImpl impl;

    static {
        // Every later toLanguageTag call goes through impl, so the choice stays fixed for the
        // process.
        if (Build.VERSION.SDK_INT >= 21) {
            impl = new Api21Impl();
        } else {
            impl = new BaseImpl();
        }
    }

    public static String toLanguageTag(Locale locale) {
        return impl.toLanguageTag(locale);
    }

    static class BaseImpl {
        public String toLanguageTag(Locale locale) {
            return LocaleCompat.toLanguageTag(locale);
        }
    }

    static class Api21Impl extends BaseImpl {
        @Override
        public String toLanguageTag(Locale locale) {
            return LocaleApi21.toLanguageTag(locale);
        }
    }
}
