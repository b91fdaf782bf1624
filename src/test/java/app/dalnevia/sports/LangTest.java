package app.dalnevia.sports;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The language a listing's label gives its candidate, as the source parsers call Lang.of.
public class LangTest {
    @Test
    public void listingLabelsGiveTheirLanguage() {
        assertEquals("es", Lang.of("ESPN Deportes HD"));
        assertEquals("en", Lang.of("English / Spanish"));
        assertEquals("ar", Lang.of("beIN Sports عربي"));
        assertEquals("en", Lang.of(null));
        assertEquals("es", Lang.guess("nba:1", "Final - Spanish"));
    }
}
