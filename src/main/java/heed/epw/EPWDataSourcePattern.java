package heed.epw;

import java.net.URL;
import java.util.regex.Pattern;

/**
 * A URL whose external form is read as a regular expression, and the type of the sources whose URLs it matches.
 */
final class EPWDataSourcePattern {

    final Pattern pattern() { return _pattern; }

    final EPWDataSourceType epwDataSourceType() { return _epwDataSourceType; }

    EPWDataSourcePattern(final URL url, final EPWDataSourceType epwDataSourceType) {

        _pattern = Pattern.compile(url.toExternalForm());
        _epwDataSourceType = epwDataSourceType;
    }

    private final Pattern _pattern;

    private final EPWDataSourceType _epwDataSourceType;
}
