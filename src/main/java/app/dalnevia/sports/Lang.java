/*
 * Maps free-text channel or category labels and event texts to short language codes. of() checks
 * its memo, then keywords, then a bare two-letter label, then a trailing country code through
 * BY_COUNTRY, then the CHANNELS regex rows. It falls back to script() and finally to "en", caching
 * the result in KNOWN. guess() tries each text for a native language name, then a labelled name or
 * code, then script(), turning matches into codes through code() and NAMES. KNOWN and UNSAID are
 * shared concurrent maps, each cleared completely once it reaches its size limit.
 */
package app.dalnevia.sports;

import java.util.regex.Pattern;

public abstract class Lang {
    /**
     * Rows are {language code, regex} and are tried in order against the already lowercased label,
     * with the first match winning. None of the patterns sets a case flag, so they only work on
     * lowercase input. Some rows also accept a trailing " nl", " de", " cz" or " sk" at the end of
     * the label.
     */
    public static final String[][] CHANNELS = {
        { "pl", "\\b(poland|polsat|tvp sport|canal\\+ sport pl|eleven sports pl|eurosport (\\d )?poland)\\b" },
        { "nl", "(\\bnetherlands|\\bholland|\\bziggo|\\bespn nl|\\bveronica|\\snl$)" },
        { "de", "(\\bgermany|\\bdeutschland|\\baustria|\\bsky sport (\\d+ )?de\\b|\\bsky de\\b|\\bdazn de\\b|\\bsport ?1 de\\b|\\bmagenta ?sport|\\bservustv|\\bsportdigital|\\bswitzerland|\\bswiss|\\bblue sport|\\borf\\b|\\bsrf\\b|\\sde$)" },
        { "hr", "\\b(croatia|hrvatska|arena (?:sport|tennis|adrenalin|fight|premium|esport|\\d)|sport klub|sportklub|hrt)\\b" },
        { "sr", "\\b(serbia|srbija|sk srb|bosnia|montenegro)\\b" },
        { "pt", "\\b(portugal|sport tv|benfica tv|brazil|brasil|premiere|sportv|band ?sports|espn brasil|tnt sports br|dazn pt|eleven sports pt|porto canal)\\b" },
        { "fr", "\\b(france|bein sports france|bein sports fr|rmc sport|eurosport fr|l'?equipe|rds(?:2|info)?|tva sports)\\b|\\bcanal\\+(?! sport pl)" },
        { "it", "\\b(italy|italia|sky sport (\\d+ )?it|sky sport uno|sky sport calcio|dazn it|rai sport|sportitalia|eurosport it)\\b" },
        { "es", "\\b(spain|espana|espa\u00f1a|movistar|teledeporte|laliga tv|dazn es|gol ?tv|tyc|tudn|univision|unimas|telemundo|universo|deportes|azteca|caliente|claro sports|win sports|espn (argentina|mexico|m\u00e9xico|chile|colombia|mx)|fox sports (argentina|mexico|mx)|tnt sports (argentina|chile)|directv sports|dsports|argentina|peru|per\u00fa|colombia|chile|(?<!new )m[e\u00e9]xico|uruguay|venezuela|ecuador|bolivia|paraguay|costa rica|futv|liga 1 max)\\b|\\bwin\\+" },
        { "ar", "\\b(arabic|arab|mena|ssc|alkass|al kass|ad sports|abu dhabi|dubai sports|on time sports|bein sports (\\d+ )?(ar|arabic|max|mena)|bein sports (\\d+ )?hd|kuwait|jordan|iraq|iraqiya|morocco|saudi|qatar|egypt|oman|bahrain|uae|algeria|tunisia|art sport|arryadia|ktv sport)\\b" },
        { "tr", "\\b(turkey|t\u00fcrkiye|turkiye|s sport|tivibu|trt|exxen|bein sports tr)\\b" },
        { "el", "\\b(greece|cyprus|nova sports|cosmote|ert sports|cytavision|cablenet|skai)\\b" },
        { "ru", "\\b(russia|belarus|kazakhstan|azerbaijan|match tv|okko|khl)\\b|\\bmatch!" },
        { "uk", "\\b(ukraine|upl\\.tv)\\b|^2\\+2\\b" },
        { "sl", "\\bslovenia\\b" }, { "lv", "\\b(latvia|lithuania|estonia)\\b" }, { "id", "\\b(indonesia|indosiar)\\b" },
        { "gd", "\\bbbc alba\\b" }, { "hu", "\\b(hungary|m4 sport|arena4)\\b" },
        { "cs", "(\\bczech|\\bo2 tv sport|\\bnova sport cz|\\bslovakia|\\scz$|\\ssk$)" }, { "ro", "\\b(romania|digi sport|prima sport|orange sport)\\b" },
        { "bg", "\\b(bulgaria|diema|max sport)\\b" },
        { "sv", "\\b(sweden|denmark|norway|finland|nordic|viaplay|viasat|tv4|hacken ?tv|v sport|c more|tv2 sport|tv 2 sport|eurosport norge)\\b" },
        { "he", "\\b(israel|sport 5|sport5|one israel)\\b" }
    };

    /**
     * Captures a trailing token of 2 or 3 letters that follows whitespace, skipping any quality
     * suffixes after it. For example, "espn mx hd" captures "mx" and "tnt sports arg fhd" captures
     * "arg".
     */
    public static final Pattern COUNTRY = Pattern.compile("\\s([a-z]{2,3})(?:\\s+(?:hd|fhd|uhd|4k|sd|hq|hevc))*$");
    /**
     * Filled only by the static block below; a country code without an entry yields null, which
     * sends of() on to the channel patterns.
     */
    public static final java.util.HashMap<String, String> BY_COUNTRY = new java.util.HashMap<String, String>();

    static {
        for (String[] r : new String[][] {
            { "br", "pt" }, { "pt", "pt" }, { "arg", "es" }, { "mx", "es" }, { "cl", "es" }, { "pe", "es" },
            { "uy", "es" }, { "ve", "es" }, { "es", "es" }, { "fr", "fr" }, { "it", "it" }, { "at", "de" },
            { "pl", "pl" }, { "tr", "tr" }, { "krd", "ku" }, { "gr", "el" }, { "ro", "ro" }, { "bg", "bg" },
            { "rs", "sr" }, { "hr", "hr" }, { "hu", "hu" }, { "se", "sv" }, { "dk", "da" }, { "no", "no" },
            { "fi", "fi" }, { "il", "he" }, { "ru", "ru" }, { "ua", "uk" } }) BY_COUNTRY.put(r[0], r[1]);
    }

    /**
     * Index-aligned with CHANNELS and compiled once at class load, so of() never recompiles the
     * regexes.
     */
    public static final Pattern[] CHANNEL_PATTERNS = new Pattern[CHANNELS.length];
    static {
        for (int i = 0; i < CHANNELS.length; i++) {
            CHANNEL_PATTERNS[i] = Pattern.compile(CHANNELS[i][1]);
        }
    }

    /**
     * A null category returns "en" without being cached. The cache key is the raw, untrimmed
     * category, so "ESPN MX" and " espn mx" get separate entries, but both resolve to the same
     * code.
     */
    public static String of(String category) {
        if (category == null) return "en";
        java.util.concurrent.ConcurrentHashMap<String, String> memo = KNOWN;
        String cached = memo.get(category);
        if (cached != null) return cached;
        // The keyword branches below are tried in order and use substring tests, so the first hit
        // wins. For example, "english / spanish" gives "en", and "germany" matches "german" to
        // give "de".
        String s = category.toLowerCase(java.util.Locale.US).trim();
        String code = null;
        if (!s.isEmpty()) {
            if (s.equals("en") || s.contains("english") || s.contains("[en]")) code = "en";
            else if (s.equals("es") || s.contains("spanish") || s.contains("espa") || s.contains("[es]")
                || s.contains("universo") || s.contains("deportes") || s.contains("tudn")
                || s.contains("univision") || s.contains("telemundo") || s.contains("unimas")) code = "es";
            else if (s.equals("fr") || s.contains("french") || s.contains("[fr]")) code = "fr";
            else if (s.equals("pt") || s.contains("portug") || s.contains("[pt]")) code = "pt";
            else if (s.equals("de") || s.contains("german") || s.contains("[de]")) code = "de";
            else if (s.equals("it") || s.contains("italian") || s.contains("[it]")) code = "it";
            else if (s.equals("ar") || s.contains("arab")) code = "ar";
            // A bare two-letter label other than "fx" and "cw" is taken as the
            // language code itself; anything else is matched by a trailing
            // country code, then by channel name.
            else {
                // A two-letter label is returned as is even if it is not a known language, so "ru"
                // gives "ru" and "zz" gives "zz". The labels "fx" and "cw" fall through to the
                // country and channel checks.
                if (s.length() == 2 && !s.equals("fx") && !s.equals("cw")) {
                    code = s;
                } else {
                    java.util.regex.Matcher m = COUNTRY.matcher(s);
                    // For example, "sky sport 1 it hd" captures "it" and maps to "it". A code
                    // missing from BY_COUNTRY, such as "us", leaves code null.
                    if (m.find()) code = BY_COUNTRY.get(m.group(1));
                    if (code == null) {
                        for (int i = 0; i < CHANNELS.length; i++) {
                            if (CHANNEL_PATTERNS[i].matcher(s).find()) { code = CHANNELS[i][0]; break; }
                        }
                    }
                }
            }
        }
        // Nothing matched: fall back to the script of the raw label, then English.
        String code2 = code != null ? code : script(category);
        // Reached for an empty or whitespace-only label too, since those skip every match and
        // script() finds no mapped character.
        if (code2 == null) code2 = "en";
        // The whole memo is dropped at 20000 entries instead of evicting single entries, so the
        // next lookups recompute their codes.
        if (memo.size() >= 20000) memo.clear();
        memo.put(category, code2);
        return code2;
    }

    /**
     * Shared across threads as the memo for of(), mapping each raw label to its final code.
     */
    public static final java.util.concurrent.ConcurrentHashMap<String, String> KNOWN =
        new java.util.concurrent.ConcurrentHashMap<String, String>();

    // Language names written in the language itself.
    public static final Pattern OWN_NAME = Pattern.compile(
        "(?iu)\\b(espa[n\u00f1]ol|castellano|fran[c\u00e7]ais|portugu[e\u00ea]s|deutsch|italiano|t[u\u00fc]rk[c\u00e7]e|polski|nederlands)\\b");
    // An English language name standing alone at the start, after a bracket,
    // bar or dash, or at the end; a language name followed by a broadcast word;
    // or a bracketed two-letter code.
    public static final Pattern LABELLED = Pattern.compile(
        "(?i)(?:^|[\\[(|]\\s*|\\s[-\u2013]\\s*)"
        + "(english|spanish|french|portuguese|brazilian|german|italian|arabic|turkish|"
        + "russian|polish|dutch|greek|hebrew|hindi|japanese|chinese|korean|thai)"
        + "\\s*(?:[\\])|]|$)|"
        + "\\b(english|spanish|french|portuguese|brazilian|german|italian|arabic|turkish|"
        + "russian|polish|dutch|greek|hebrew|hindi|japanese|chinese|korean|thai)"
        + "\\s+(?:commentary|audio|feed|stream|broadcast|version|language|dub|narration)\\b|"
        + "[\\[(]\\s*(en|es|fr|pt|de|it|ar|tr|ru|pl|nl|el|he)\\s*[\\])]");
    /**
     * Lowercase names, including spellings without accents, each paired with its code; code()
     * matches a name exactly against this table.
     */
    public static final String[][] NAMES = {
        { "english", "en" }, { "spanish", "es" }, { "espanol", "es" }, { "espa\u00f1ol", "es" },
        { "castellano", "es" }, { "french", "fr" }, { "francais", "fr" }, { "fran\u00e7ais", "fr" },
        { "portuguese", "pt" }, { "brazilian", "pt" }, { "portugues", "pt" }, { "portugu\u00eas", "pt" },
        { "german", "de" }, { "deutsch", "de" }, { "italian", "it" }, { "italiano", "it" },
        { "arabic", "ar" }, { "turkish", "tr" }, { "turkce", "tr" }, { "t\u00fcrk\u00e7e", "tr" },
        { "t\u00fcrkce", "tr" }, { "turk\u00e7e", "tr" }, { "russian", "ru" }, { "polish", "pl" },
        { "polski", "pl" }, { "dutch", "nl" }, { "nederlands", "nl" }, { "greek", "el" },
        { "hebrew", "he" }, { "hindi", "hi" }, { "japanese", "ja" }, { "chinese", "zh" },
        { "korean", "ko" }, { "thai", "th" } };

    /**
     * Case-insensitive exact lookup. An unlisted two-letter input is returned lowercased, so "EN"
     * gives "en" and a bracketed "tr" from LABELLED gives "tr". Anything else gives "und".
     */
    public static String code(String spoken) {
        String s = spoken.toLowerCase(java.util.Locale.ROOT);
        for (String[] name : NAMES) if (name[0].equals(s)) return name[1];
        return s.length() == 2 ? s : "und";
    }

    // The language implied by the first character in a mapped non-Latin
    // Unicode block; text without one gives null.
    public static String script(String s) {
        // Characters below 0x0370 are skipped, as are characters outside the listed ranges. For
        // example, "Матч ТВ" returns "ru" from its first letter, while "beIN 1" returns null.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x0370) continue;
            if (c >= 0x0600 && c <= 0x06FF) return "ar";
            if (c >= 0x0400 && c <= 0x04FF) return "ru";
            if (c >= 0x0370 && c <= 0x03FF) return "el";
            if (c >= 0x0590 && c <= 0x05FF) return "he";
            if (c >= 0x0E00 && c <= 0x0E7F) return "th";
            if (c >= 0x3040 && c <= 0x30FF) return "ja";
            if (c >= 0xAC00 && c <= 0xD7AF) return "ko";
            if (c >= 0x4E00 && c <= 0x9FFF) return "zh";
        }
        return null;
    }

    /**
     * Holds the event ids that guess() could not resolve; an id is removed once a later guess for
     * it succeeds.
     */
    public static final java.util.concurrent.ConcurrentHashMap<String, Boolean> UNSAID =
        new java.util.concurrent.ConcurrentHashMap<String, Boolean>();

    // Guesses a language from the given texts in order, taking the first that
    // gives one. When none does, the key is remembered in UNSAID and English
    // is assumed.
    public static String guess(String eventId, String... texts) {
        // Texts are tried in order, and each text runs the native-name, labelled and script checks
        // before the next text is looked at. For example, ("Partido en vivo", "Spanish feed")
        // finds nothing in the first text and gives "es" from the second.
        String code = null;
        for (String text : texts) {
            if (text == null || text.isEmpty()) continue;
            // The language's own name first, then a labelled language.
            java.util.regex.Matcher m = OWN_NAME.matcher(text);
            // Native names are checked before labels, so "Español [EN]" gives "es".
            if (m.find()) { code = code(m.group(1)); break; }
            m = LABELLED.matcher(text);
            if (m.find()) {
                // Only one group of the alternation is set, holding either a name or a bracketed
                // code. code() never returns null, so the loop always sets code once a group is
                // found.
                for (int g = 1; g <= m.groupCount(); g++) {
                    if (m.group(g) != null) { code = code(m.group(g)); break; }
                }
                if (code != null) break;
            }
            // Otherwise fall back to the script of the text.
            code = script(text);
            if (code != null) break;
        }
        if (code != null) {
            UNSAID.remove(eventId);
            return code;
        }
        // Bounded like KNOWN.
        if (UNSAID.size() >= 5000) UNSAID.clear();
        UNSAID.put(eventId, Boolean.TRUE);
        return "en";
    }
}
