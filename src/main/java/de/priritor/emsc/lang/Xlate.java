/*
 * Translates message keys into text for a chosen language, keeping one cached Xlate per language
 * string and a shared current instance that the static get methods read. A lookup reads the key
 * from the Strings resource bundle, which is loaded with the stored Android context. It then
 * resolves platform conditionals such as {Android|tap|click}, fills MessageFormat arguments when
 * any are passed, and expands [key] or [key|arg|...] references by looking those keys up in turn.
 * setContext should run before the first lookup, because each instance loads its bundle once, when
 * it is built. languages lists the Strings_*.properties assets as sorted "code:name" entries.
 */
package de.priritor.emsc.lang;

import android.content.Context;

import de.priritor.Misc;
import de.priritor.emsc.EMS;
import de.priritor.utils.OsArchHelper;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class handles translations according to the chosen language.
 */
public class Xlate {

    /**
     * Group 2 must start with a non-digit, so MessageFormat placeholders such as {0} or {1,number}
     * are skipped. The lazy prefix finds the first remaining brace, and its body ends at the first
     * '}'. p_cond_2 splits a text at its first '|'.
     */
    private static final Pattern p_cond_1 = Pattern.compile("(.*?)\\{(\\D[^\\}]*?)\\}(.*)", Pattern.DOTALL);
    private static final Pattern p_cond_2 = Pattern.compile("(.*?)\\|(.*)", Pattern.DOTALL);

    /**
     * The greedy prefix makes the last bracketed run the match, so "See [a] and [b]" expands "b"
     * first and "a" on the next pass.
     */
    private static final Pattern p_recur_1 = Pattern.compile("(.*)\\[(\\S+)\\](.*)", Pattern.DOTALL);

    /**
     * current is what the static get methods use. context is set once by setContext and passed to
     * EncodingControl whenever a bundle is loaded.
     */
    private static volatile Xlate current = null;
    private static volatile Context context = null;

    /**
     * Interface fields are implicitly static and final, so this map is created once. It is only
     * touched inside the synchronized getInstance.
     */
    private interface XlatorsHolder {
        Map<String, Xlate> xlators = new HashMap<>();
    }


    volatile Locale locale=null;
    /**
     * The raw string that was requested; updateLanguage compares against it to skip reloading.
     * locale may differ from it when the bundle declares its own "locale" key.
     */
    String language;
    ResourceBundle RB_strings;
    /**
     * MessageFormat keeps the applied pattern as state, so the per-instance object is used only
     * inside the synchronized getValue(String, Object...).
     */
    final MessageFormat mf = new MessageFormat("");
    String font = null;

    private Xlate() {
    }

    /**
     * The cache key is the exact string, so "en" and "en_US" become two instances, each loading
     * its own bundle.
     */
    public static synchronized Xlate getInstance(String language) {
        Map<String, Xlate> xlators = XlatorsHolder.xlators;

        // The HashMap is not synchronized itself; this method is, so only one instance is built
        // per language.
        Xlate x = xlators.get(language);
        if (x == null)   {
            x = new Xlate();
            x.init(language);
            xlators.put(language, x);
        }

        return x;
    }

    /**
     * Only the first call while context is null takes effect. An en_US instance cached before this
     * call keeps the context it was built with, so lookups should wait until this has run.
     */
    public static void setContext(Context ctx) {
        if (context == null) {
            context  = ctx;
            Xlate.setCurrent( Xlate.getInstance("en_US"));
        }
    }


    public static void setCurrent(Xlate x) {
        current = x;
    }

    /**
     * The en_US fallback is returned but not stored in current.
     */
    public static Xlate getCurrent() {
        Xlate ret = current;
        if (ret == null) ret = getInstance("en_US");

        return ret;
    }

    public static String get(String key) {
        Xlate x = getCurrent();
        String ret = x.getValue(key);
        return ret;
    }

    public static String get(String key, Object ... args) {
        Xlate x = getCurrent();
        String ret = x.getValue(key, args);
        return ret;
    }

    private static final String RN_STRINGS = "de.priritor.emsc.lang.Strings";

    private void init(String language) {
        updateLanguage(language);
        // remember the most recently initialised instance
        last = this;
    }

    /**
     * Returns the current locale
     */
    public Locale getLocale() {
        return this.locale;
    }

    public ResourceBundle getResourceBundle() {
        return this.RB_strings;
    }

    public MessageFormat getMessageFormat() {
        return this.mf;
    }

    /**
     * Gives the locale's language code, e.g. "pt" for pt_BR, or the raw requested string when no
     * locale was built.
     */
    public String getLanguage() {
        String ret;
        if (locale != null)
            ret = locale.getLanguage();
        else {
            ret = language;
        }
        return ret;
    }

    /**
     * The name comes from the JVM default locale; getFontName uses it as the fallback label.
     */
    public String getLanguageName() {
        return locale.getDisplayLanguage();
    }

    private void updateLanguage(String language) {
        if (language == null) {
            return;
        }

        // Repeating the same string does nothing. This is also why getValue's fallback to "en"
        // cannot reload a bundle that already failed under "en".
        if (this.language == null || !language.equals(this.language)) {
            this.language = language;
            // "pt_BR" becomes Locale("pt","BR",""); missing parts are filled with "".
            String[] parts = Misc.StringSplit(language, '_');
            String[] fields = {"", "", ""};
            for (int i = 0; i < 3; i++) {
                if ((parts == null) || (i >= parts.length)) {
                    fields[i] = "";
                } else {
                    fields[i] = parts[i];
                }
            }
            this.locale = new Locale(fields[0], fields[1], fields[2]);

            RB_strings = null;

            try {
                // On MissingResourceException the new locale stays set but RB_strings stays null,
                // so later lookups take their "en" fallback.
                RB_strings = ResourceBundle.getBundle(RN_STRINGS, this.locale, new EncodingControl(context, "ISO-8859-1"));
            } catch (MissingResourceException e) {
                e.printStackTrace ();
                note("missing resource", "Strings");
                return;
            }

            // A bundle may name the locale it really is, and that name replaces the one parsed
            // from the request. getValue is safe to call here because RB_strings is already set.
            String localeStr = getValue("locale");
            if (localeStr != null) {
                parts = Misc.StringSplit(localeStr,'_');
                fields = new String[]{"", "", ""};
                for (int i = 0; i < 3; i++) {
                    if ((parts == null) || (i >= parts.length)) {
                        fields[i] = "";
                    } else {
                        fields[i] = parts[i];
                    }
                }
                Locale proposed_locale = new Locale(fields[0], fields[1], fields[2]);
                if (! proposed_locale.equals(this.locale)) {
                    this.locale = proposed_locale;
                }
            }

            // The locale decides how numbers and dates in arguments are formatted.
            if (mf != null) {
                mf.setLocale(this.locale);
            }
        }
    }


    /*
      Returns 1 if the named platform condition holds, 0 if it does not,
      and -1 for an unknown condition.
     */
    int conditionIsTrue(String cond) {
        if ("Desktop".equalsIgnoreCase(cond)) {
            if (OsArchHelper.windows || OsArchHelper.linux || OsArchHelper.macosx) {
                return 1;
            } else {
                return 0;
            }
        }
        if ("Android".equalsIgnoreCase(cond)) {
            if (OsArchHelper.android) {
                return 1;
            } else {
                return 0;
            }
        }
        return -1;
    }


    /**
     * Returns null for a null key, a bundle that cannot be loaded, or a missing key, whereas the
     * varargs overload returns the key itself.
     */
    public String getValue(String key) {
        String ret = null;
        if (key == null) return ret;

        // A failed bundle switches this instance to "en"; if that also fails, the lookup returns
        // null.
        if (RB_strings == null) {
            updateLanguage("en");
            if (RB_strings == null) {
                return ret;
            }
        }

        try {
            ret = RB_strings.getString(key);
        } catch (java.util.MissingResourceException e) {
        }

        if (null == ret) {
            return ret;
        }

        // Conditions run first, so a branch that holds a [key] reference is only expanded if it is
        // the branch chosen.
        ret = applyConditions(ret);
        ret = applyRecursion(ret);   //TODO this should be limited in some way

        return ret;
    }

    /**
     * Example: "Press {Android|tap|click} now" gives "Press tap now" on Android and "Press click
     * now" elsewhere. The whole string is rescanned after each replacement.
     */
    String applyConditions(String ret) {
        Matcher ma = p_cond_1.matcher(ret);
        // An unknown condition (-1), or braces holding no '|', would match again unchanged, so
        // processing stops there and the rest of the text is left as it is.
        while (ma.matches()) {
            String pre = ma.group(1);
            String cond = ma.group(2);
            String post = ma.group(3);

            ma = p_cond_2.matcher(cond);
            if (ma.matches()) {
                String expr = ma.group(1);
                String val = ma.group(2);
                ma = p_cond_2.matcher(val);
                String alt = "";
                if (ma.matches()) {
                    val = ma.group(1);
                    alt = ma.group(2);
                }

                // With no third part, alt stays "", so a false condition removes the whole brace,
                // e.g. "{Desktop|menu}" on Android.
                int cond_true = conditionIsTrue(expr);
                if (cond_true > 0) {
                    ret = pre + val + post;
                } else if (cond_true == 0) {
                    ret = pre + alt + post;
                } else break;
            } else break;

            ma = p_cond_1.matcher(ret);
        }

        return ret;
    }

    /**
     * A bracket holding only a key becomes that key's text. A bracket such as [k|5|x] looks up k
     * with the caller's params followed by the inline values.
     */
    String applyRecursion(String ret, Object ... params) {
        Matcher ma;
        ma = p_recur_1.matcher(ret);
        while (ma.matches()) {
            String pre = ma.group(1);
            String key2 = ma.group(2);
            String post = ma.group(3);
            // Group 2 is "\S+", so it is never empty. That means this branch is always taken and
            // the matcher is always rebuilt. A key starting with '[' or ']' would match again
            // unchanged, so processing stops there.
            if (key2.length() > 0) {
                char c = key2.charAt(0);
                //TODO fix this to allow the plain use of multiple key[br][br] etc in a single line
                if ((c == '[') || (c == ']')) {
                    //TODO log this problem
                    break;
                } else {

                    String[] q = Misc.StringSplit(key2,'|');
                    // The plain lookup is used only when there is no '|' and no caller argument.
                    // Once params are given, even a bare [br] is formatted with them.
                    if (q.length == 1 && params.length == 0) {
                        key2 = getValue(key2);
                    } else {
                        String subkey = q[0];

                        // Caller arguments come first, so with two params, [k|5] builds {p0, p1,
                        // 5} and 5 becomes {2} in k's pattern.
                        Object[] s = new Object[q.length+params.length-1];
                        int i = 0;

                        for (Object o : params) {
                            s[i++] = o;
                        }

                        for (int x = 1; x < q.length; x++)   {
                            String z = q[x];

                            // Integers are tried before doubles, so "5" becomes an Integer rather
                            // than 5.0.
                            if (isParseableAsAnInt(z)) {
                                s[i++] = Integer.parseInt(z);
                            } else if (isParseableAsADouble(z)) {
                                s[i++] = Double.parseDouble(z);
                            } else {
                                s[i++] = z;
                            }
                        }

                        key2 = getValue(subkey, s);
                    }
                }
                // The result is scanned again from the start, so references inside expanded text
                // are expanded too.
                key2 = pre + key2 + post;
                ma = p_recur_1.matcher(key2);
                ret = key2;
            }
        }

        return ret;
    }

    /**
     * The round-trip test keeps "007" or "+5" as strings, because 7 and 5 print differently from
     * the input.
     */
    boolean isParseableAsAnInt( String s ) {
        try {
            int   i = Integer.parseInt( s );
            if ( s.equals( "" + i ) ) return true;
        } catch( NumberFormatException e ) {}
        return false;
    }

    /**
     * Only the canonical form passes: "1.5" becomes a Double, while "1.50" or "1e3" stay strings
     * because they print as "1.5" and "1000.0".
     */
    boolean isParseableAsADouble( String s ) {
        try {
            double i = Double.parseDouble( s );

            if ( s.equals( "" + i ) ) return true;
        } catch( NumberFormatException e ) {}
        return false;
    }


    /**
     * Synchronized because formatWithArguments shares mf; nested calls from applyRecursion
     * re-enter the same lock. A missing key or bundle returns the key itself.
     */
    public synchronized String getValue(String key, Object ... p) {
        String ret;

        if (RB_strings == null) {
            updateLanguage("en");
            if (RB_strings == null) {
                return key;
            }
        }

        ret = null;
        try {
            ret = RB_strings.getString(key);
        } catch (MissingResourceException e) {  }

        if (ret == null) {
            return  key ;
        }

        // Conditions must go before formatting, since MessageFormat rejects a non-numeric argument
        // such as {Android|a|b}. Formatting runs before expansion, and nested keys receive the
        // same arguments.
        ret = applyConditions(ret);
        ret = formatWithArguments(key, ret, p);
        ret = applyRecursion(ret, p);

        return ret;
    }

    /**
     * MessageFormat treats an apostrophe as a quote, so "don't {0}" would print {0} literally.
     * Each apostrophe is swapped for \01 while the pattern is applied and formatted, then
     * restored, which keeps it as plain text.
     */
    String formatWithArguments(String key, String ret, Object[] p) {
        boolean quoting = false;
        if (ret.indexOf ('\'') >= 0)
        {
            quoting = true;
            ret = ret.replace ('\'', '\01');
        }

        try {
            mf.applyPattern(ret);
        } catch (IllegalArgumentException e)  {
            // A malformed pattern yields a readable message naming the key instead of an
            // exception.
            return "Bad message pattern in translation, please report: " + key + " " + e.getMessage();
        }

        ret = mf.format(p);

        if (quoting)
        {
            ret = ret.replace ('\01', '\'');
        }

        return ret;
    }

    static Set<String> seen_notes = null;
    /**
     * Prints each "kind:locale:name" text, e.g. "missing resource:de_DE:Strings", only the first
     * time, using the static seen_notes set.
     */
    private void note(String k, String s) {
        StringBuilder buf = new StringBuilder();
        buf.append(k);

        if (locale != null) {
            buf.append(':').append(this.locale.toString());
        }

        buf.append(':').append(s);   // entity_name

        if (seen_notes == null) {
            seen_notes = new HashSet<String>();
        }
        String combined = buf.toString();
        if (! seen_notes.contains(combined)) {
            seen_notes.add(combined);
            System.out.println(combined);
        }
    }

    /**
     * This method return all available languages of the assets directory (Android)
     *
     * @param context from the caller
     * @return the available languages
     */
    static String[] available_languages = null;
    public static volatile Xlate last;
    /**
     * Builds the list once and caches it in available_languages. If listing the assets throws
     * IOException, the empty list that results is cached as well.
     */
    public static String[] languages(Context context) {
        if (available_languages == null) {
            ArrayList<Locale> locales = new ArrayList<Locale>();

            String[] files;

            try {
                files = EMS.getInstance().getAssetList(Xlate.class, "");
                // "Strings_pt_BR.properties" yields "pt_BR"; the base "Strings.properties" yields
                // "" and is skipped.
                Pattern pattern = Pattern.compile("Strings_?([^\\.]*)\\.properties");

                for(String s: files) {
                    Matcher ma = pattern.matcher(s);
                    if (ma.matches()) {
                        String group = ma.group(1);
                        if (!"".equals(group)) {
                            String[] parts = Misc.StringSplit(group, '_');
                            String[] fields = {"", "", ""};
                            for (int i = 0; i < 3; i++) {
                                if ((parts == null) || (i >= parts.length)) {
                                    fields[i] = "";
                                } else {
                                    fields[i] = parts[i];
                                }
                            }
                            locales.add(new Locale(fields[0], fields[1], fields[2]));
                        }
                    }
                }
            } catch (IOException e) {}

            int n = locales.size();
            String[] labels = new String[n];
            String[] codes =  new String[locales.size()];

            for (int i=0; i<n; i++) {
                Locale loc =  locales.get(i);
                // Each label is in its own language, e.g. German shows as "Deutsch".
                labels[i] = loc.getDisplayName(loc);
                codes[i] =  loc.toString();
            }

            // Exchange sort: after pass i, position i holds the smallest remaining label, and
            // codes are swapped in step with labels.
            for (int i=0; i<n-1; i++) {
                for (int j=i; j<n; j++) {
                    if (labels[i].compareToIgnoreCase (labels[j]) > 0) {
                        String t=labels[i]; labels[i] = labels[j]; labels[j] = t;
                        String u=codes[i]; codes[i] = codes[j]; codes[j] = u;
                    }
                }
            }

            // ok, now our result.


            String[] result = new String[n];
            for (int i=0; i<n; i++) {
                // Entries look like "de:Deutsch".
                result[i] = codes[i] + ":" + labels[i];
            }
            available_languages = result;
        }

        return available_languages;
    }

    /**
     * Checks every JVM locale and keeps those whose bundle matches exactly, then returns sorted
     * "code:Name:" entries. It reads the available_languages cache but does not fill it.
     */
    public String[] languages_OLD() {
        if (available_languages != null) {
            return available_languages;
        }

        Set<Locale> langset = new HashSet<Locale>();
        Locale[] loclist = Locale.getAvailableLocales();

        System.out.println ("number of available locales: " +loclist.length);
        for (Locale loc : loclist) {

            System.out.println ("looking at "+loc.toString ());

            ResourceBundle rb =  null;
            try {
                rb = ResourceBundle.getBundle(RN_STRINGS, loc, new EncodingControl(context, "ISO-8859-1"));
            } catch (Exception e) {
                // rb not found
                continue;
            }

            if (rb == null) {
                continue;
            }

            Locale rb_loc = rb.getLocale();
            System.out.println ( "  language " + rb.getString ("language"));

            if (rb_loc == null) {
                System.out.println ( "  no locale?!");
            }
            // A bundle whose locale differs from the request came from fallback and is not
            // counted.
            if (rb_loc != null && rb_loc.equals(loc)) {
                System.out.println ("   it is specific");
                // this means, that the resource matched the locale (if not, there was some fall back)
                langset.add(loc);
            }
        }


        // FIXME: ensure that all locales with Strings.properties have been tested

        langset.add(new Locale("my"));
        // "my" and "ru" are always added whatever the scan found; being a set, duplicates
        // collapse.
        langset.add(new Locale("ru"));

        int n = langset.size();
        Iterator<Locale> iterator = langset.iterator();
        Locale[] locales = new Locale[n];
        String[] labels = new String[n];
        int i = 0;
        while(iterator.hasNext()) {
            Locale loc =  iterator.next();
            locales[i] = loc;
            labels[i] = loc.getDisplayName(loc);
            i++;
        }

        for (i=0; i<n-1; i++) {
            for (int j=i; j<n; j++) {
                if (labels[i].compareToIgnoreCase (labels[j]) > 0) {
                    String t=labels[i]; labels[i] = labels[j]; labels[j] = t;
                    Locale u=locales[i]; locales[i] = locales[j]; locales[j] = u;
                }
            }
        }

        // ok, now our result.

        String[] result = new String[n];
        int m = 0;
        for (i=0; i<n; i++) {
            ResourceBundle rb =  null;
            try {
                // This second load uses the default bundle control, not EncodingControl.
                rb = ResourceBundle.getBundle(RN_STRINGS, locales[i]);
            } catch (Exception e) {
                // rb not found
            }
            if (rb != null) {
                String nf = getNameAndFont(rb, labels[i], true);
                if (nf != null) {
                    result[m] = locales[i].toString() + ":" + nf;
                    m++;
                }
            }
        }


        // fix up size
        if (m != n) {
            // Shrinks the array when some bundles could not be loaded, so it holds only the m
            // filled entries.
            String[] t = new String[m];
            System.arraycopy(result, 0, t, 0, m);
            result = t;
        }

        return result;
    }

    /**
     * Returns the language name for a given resource bundle, followed by a ':'
     * separator for the (empty) font name
     *
     * @param rb resource bundle, e.g. Strings_en.properties
     * @param label name of the language if not in rb
     * @param pretty unused
     * @return the capitalized language name followed by ':'
     */
    String getNameAndFont(ResourceBundle rb, String label, boolean pretty) {
        // The bundle's "language" value wins over label, and its first letter is capitalized:
        // "deutsch" gives "Deutsch:". Nothing is ever placed after the ':'.
        String lab = null;
        String name;

        try {
            lab = rb.getString("language");
        } catch( MissingResourceException e) { /* ignore */ }

        if (lab != null) {
            label = lab;
        }

        char c = label.charAt(0);
        if (Character.isLowerCase(c)) {
            label = Character.toUpperCase(c) + label.substring(1);
        }

        name = label + ":";

        return name;
    }


    /**
     * Returns the text after the ':' only when it is non-empty, otherwise null.
     */
    public String getFontName()     {
        String nf = getNameAndFont(RB_strings, getLanguageName(), false);

        if (nf != null) {
            String[] s = Misc.StringSplit(nf,':');
            if (s[1].length() > 0) {
                return s[1];
            }
        }
        return null;
    }

}
