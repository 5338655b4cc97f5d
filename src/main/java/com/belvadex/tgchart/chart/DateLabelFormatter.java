/*
 * Turns a millisecond timestamp into a short X-axis label: a timestamp that falls on January 1 in
 * the given time zone gets a year-only pattern, and any other day gets a day-and-month pattern.
 * Each of the two formats is built on first need and then reused, so the pattern and locale are
 * fixed for the life of the instance. On Android N and later the ICU pattern generator picks the
 * locale's pattern from a skeleton. On older releases the year is plain "yyyy", and the day
 * pattern comes from localePattern(), tried first with the full lowercased locale string, then
 * with the bare language, then "MMM d".
 */
package com.belvadex.tgchart.chart;

import android.icu.text.DateTimePatternGenerator;
import android.os.Build;

import androidx.core.os.LocaleListCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date labels for X axis. The first of January is shown as the year, any other date as
 * day and abbreviated month. Patterns are chosen for the current locale.
 */
final class DateLabelFormatter {
    /**
     * Read once in the constructor; every format built later uses it, so the instance keeps this
     * locale even if a different one is returned afterwards.
     */
    private Locale locale;
    /**
     * Shared by all format() calls; each call overwrites its time, and it is used only to decide
     * which of the two formats applies.
     */
    private Calendar calendar;
    /**
     * Null until the first January 1 timestamp is formatted, then reused for every later year
     * label.
     */
    private DateFormat yearFormat = null;
    /**
     * Null until the first non-January-1 timestamp is formatted, then reused for every later day
     * label.
     */
    private DateFormat dayFormat = null;

    /**
     * Creates new labels formatter.
     * @param timeZone Time zone to use for time calculations.
     */
    DateLabelFormatter(final TimeZone timeZone) {
        locale = LocaleListCompat.getDefault().get(0);
        // The calendar's zone decides what counts as January 1, e.g. an instant that is Jan 1
        // 00:30 in UTC+1 but still Dec 31 in UTC is a year label only when this zone is UTC+1.
        calendar = Calendar.getInstance(timeZone);
    }

    /**
     * Formats timestamp as date label.
     * @param timestamp Time in milliseconds.
     * @return the formatted label.
     */
    final String format(final long timestamp) {
        // The calendar only classifies the date; the text itself comes from the chosen format in
        // line with the final return statement.
        calendar.setTimeInMillis(timestamp);
        final DateFormat fmt;
        // Calendar.MONTH is zero-based, so 0 is January, and both tests are needed: March 1 has
        // DATE 1 but MONTH 2, so it takes the day format.
        if (calendar.get(Calendar.DATE) == 1 && calendar.get(Calendar.MONTH) == 0) {
            if (yearFormat == null) {
                String pattern;
                // android.icu.text.DateTimePatternGenerator exists only from API 24 (N), so older
                // devices must take the fixed fallback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    DateTimePatternGenerator generator = DateTimePatternGenerator.getInstance(locale);
                    // The generator turns the skeleton into the locale's preferred layout, which
                    // may add locale-specific characters around the year.
                    pattern = generator.getBestPattern("yyyy");
                } else {
                    pattern = "yyyy";
                }

                yearFormat = new SimpleDateFormat(pattern, locale);
                yearFormat.setTimeZone(calendar.getTimeZone());
            }
            fmt = yearFormat;
        } else {
            if (dayFormat == null) {
                String pattern;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    DateTimePatternGenerator generator = DateTimePatternGenerator.getInstance(locale);
                    // Skeleton "MMMd" asks for abbreviated month plus day; the generator decides
                    // their order and punctuation for the locale.
                    pattern = generator.getBestPattern("MMMd");
                } else {
                    // Locale.toString() gives forms such as "en_GB"; lowercasing with
                    // Locale.ENGLISH avoids locale-dependent case rules (such as the Turkish
                    // dotted i) so the key matches table entries like "en_gb".
                    String languageCode = locale.toString().toLowerCase(Locale.ENGLISH);
                    pattern = localePattern(languageCode);
                    if (pattern == null) {
                        // Second try with only the language, e.g. "de_AT" becomes "de_at", which
                        // has no entry, then "de", which yields "d. MMM".
                        languageCode = locale.getLanguage().toLowerCase(Locale.ENGLISH);
                        pattern = localePattern(languageCode);
                    }
                    if(pattern == null) {
                        // Used when neither the full locale nor its language is in the table.
                        pattern = "MMM d";
                    }
                }
                dayFormat = new SimpleDateFormat(pattern, locale);
                dayFormat.setTimeZone(calendar.getTimeZone());
            }
            fmt = dayFormat;
        }

        return fmt.format(new Date(timestamp));
    }

    /**
     * Maps a lowercased locale string or language code to a SimpleDateFormat day-and-month
     * pattern, or returns null so the caller can try its next fallback. A switch on String
     * compares with equals(), so keys are case-sensitive, which is why callers lowercase first.
     * Region keys such as "en_gb" only match the full locale string, never the bare language.
     */
    private static String localePattern(final String lang) {
        switch (lang) {
            case "af": return "MMM d";
            case "agq": return "d MMM";
            case "ak": return "MMM d";
            case "am": return "MMM d";
            case "ar": return "d MMM";
            case "asa": return "MMM d";
            case "az": return "d MMM";
            case "bas": return "d MMM";
            case "be": return "d MMM";
            case "bem": return "MMM d";
            case "bez": return "MMM d";
            case "bm": return "d MMM";
            case "bn": return "d MMM";
            case "brx": return "d-MMM";
            case "bs": return "dd. MMM";
            case "ca": return "d MMM";
            case "cgg": return "MMM d";
            case "chr": return "MMM d";
            case "cs": return "d. M.";
            case "cy": return "d MMM";
            case "da": return "d. MMM";
            case "dav": return "MMM d";
            case "de": return "d. MMM";
            case "dje": return "d MMM";
            case "dua": return "d MMM";
            case "dyo": return "d MMM";
            case "dz": return "\u0f66\u0fa4\u0fb1\u0f72\u0f0bLLL \u0f5a\u0f7a\u0f0bd";
            case "ebu": return "MMM d";
            // Text in single quotes, here and in the "pt" entry, is copied literally by
            // SimpleDateFormat rather than read as pattern letters.
            case "ee": return "MMM d 'lia'";
            case "el": return "d MMM";
            case "en": return "MMM d";
            // Reached only when locale.toString() is exactly this key, e.g. "en_BW" gives "dd
            // MMM", while "en_US" has no entry and falls back to "en".
            case "en_bw": return "dd MMM";
            case "en_bz": return "dd MMM";
            case "en_gb": return "d MMM";
            case "en_au": return "d MMM";
            case "en_mt": return "dd MMM";
            case "en_za": return "dd MMM";
            case "en_zw": return "dd MMM";
            case "es": return "d MMM";
            case "es_us": return "MMM d";
            case "et": return "d. MMM";
            case "eu": return "MMM d";
            case "ewo": return "d MMM";
            // "LLL" is SimpleDateFormat's stand-alone month form, as opposed to the format form
            // "MMM" used by most entries.
            case "fa": return "d LLL";
            case "ff": return "d MMM";
            case "fi": return "d. MMM";
            case "fil": return "MMM d";
            case "fr": return "d MMM";
            case "gsw": return "d. MMM";
            case "gu": return "d MMM";
            case "guz": return "MMM d";
            case "ha": return "MMM d";
            case "he": return "d \u05d1MMM";
            case "hi": return "d MMM";
            case "hr": return "d. MMM";
            case "hu": return "MMM d.";
            case "hy": return "d MMM";
            case "id": return "d MMM";
            case "ig": return "MMM d";
            case "it": return "d MMM";
            case "ja": return "M\u6708d\u65e5";
            case "jmc": return "MMM d";
            case "ka": return "d MMM";
            case "kab": return "d MMM";
            case "kam": return "MMM d";
            case "kde": return "MMM d";
            case "kea": return "d MMM";
            case "khq": return "d MMM";
            case "ki": return "MMM d";
            case "kln": return "MMM d";
            case "km": return "d MMM";
            case "kn": return "d MMM";
            case "ko": return "MMM d\uc77c";
            case "ks": return "d-MMM";
            case "ksb": return "MMM d";
            case "ksf": return "d MMM";
            case "lag": return "MMM d";
            case "lg": return "MMM d";
            case "ln": return "d MMM";
            case "lo": return "MMM d";
            case "lt": return "MMM d";
            case "lu": return "d MMM";
            case "luo": return "MMM d";
            case "luy": return "MMM d";
            case "lv": return "d. MMM";
            case "mas": return "MMM d";
            case "mer": return "MMM d";
            case "mfe": return "d MMM";
            case "mg": return "d MMM";
            case "mgh": return "MMM d";
            case "mk": return "MMM d";
            case "ml": return "MMM d";
            case "mn": return "MMM d";
            case "mr": return "d MMM";
            case "ms": return "d MMM";
            case "mua": return "d MMM";
            case "my": return "MMM d";
            case "naq": return "MMM d";
            case "nb": return "d. MMM";
            case "nd": return "MMM d";
            case "nmg": return "d MMM";
            case "nn": return "d. MMM";
            case "nus": return "d MMM";
            case "nyn": return "MMM d";
            case "pl": return "d MMM";
            case "pt": return "d 'de' MMM";
            case "rn": return "d MMM";
            case "ro": return "d MMM";
            case "rof": return "MMM d";
            case "root": return "MMM d";
            case "ru": return "d MMM";
            case "rwk": return "MMM d";
            case "saq": return "MMM d";
            case "sbp": return "MMM d";
            case "seh": return "d MMM";
            case "ses": return "d MMM";
            case "sg": return "d MMM";
            case "shi": return "d MMM";
            case "si": return "MMM d";
            case "sk": return "d. MMM.";
            case "sl": return "d. MMM";
            case "sn": return "MMM d";
            case "so": return "MMM d";
            case "sr": return "d. MMM";
            case "sv": return "d MMM";
            case "sw": return "d MMM";
            case "swc": return "d MMM";
            case "ta": return "d MMM";
            case "te": return "d MMM";
            case "teo": return "MMM d";
            case "th": return "d MMM";
            case "to": return "d MMM";
            // Unlike the other entries, this one uses "MMMM", the full month name.
            case "tr": return "d MMMM";
            case "twq": return "d MMM";
            case "tzm": return "MMM d";
            case "ur": return "d MMM";
            case "vai": return "MMM d";
            case "vi": return "dd MMM";
            case "vun": return "MMM d";
            case "xog": return "MMM d";
            case "yav": return "d MMM";
            case "yo": return "MMM d";
            case "zh": return "M\u6708d\u65e5";
            case "zu": return "MMM d";
            // Null tells format() to try the next, shorter key or the default pattern.
            default: return null;
        }
    }
}
