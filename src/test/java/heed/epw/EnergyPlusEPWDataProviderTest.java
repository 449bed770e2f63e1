/*
 * Checks that the EnergyPlus provider maps its two download URL forms to sources and rejects
 * others. An .epw URL gives a text source with local file a/b/c.epw, and a URL ending in /all
 * gives a zip source with local file a/b/c.
 */
package heed.epw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import org.junit.Test;

public final class EnergyPlusEPWDataProviderTest {

    @Test
    public final void downloadURLsGiveSourcesAndOtherURLsNone() throws MalformedURLException {

        final ResourceBundle bundle = ResourceBundle.getBundle("heed.epw.Resources");
        final EnergyPlusEPWDataProvider provider = new EnergyPlusEPWDataProvider(bundle);
        final URL textURL = new URL("https://energyplus.net/weather-download/a/b/c.epw");
        final URL zipURL = new URL("https://energyplus.net/weather-download/a/b/c/all");
        assertEquals(new EPWDataSource(textURL, EPWDataSourceType.REMOTE_TEXT, new File("a/b/c.epw"), bundle),
                provider.epwDataSource(textURL));
        assertEquals(new EPWDataSource(zipURL, EPWDataSourceType.REMOTE_ZIP, new File("a/b/c"), bundle),
                provider.epwDataSource(zipURL));
        assertNull(provider.epwDataSource(new URL("https://example.org/weather-download/a/b/c.epw")));
        // The path with a space still makes a valid URL, but the test expects no source, since the
        // whole external form must match a pattern.
        assertNull(provider.epwDataSource(new URL("https://energyplus.net/weather-download/a b/c.epw")));
        assertEquals("https://energyplus.net/weather", provider.siteURL().toExternalForm());
    }
}
