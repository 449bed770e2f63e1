/*
 * Tests installs through EPWDataSource against a loopback HTTP server that is started before each
 * test and stopped after it. Each test registers a handler that serves a fixed body, which may be
 * zipped or gzipped and may carry extra headers. It then installs into a fresh folder and checks
 * file contents, which files exist, and the order of notifications recorded in _heard.
 */
package heed.epw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import heed.epw.EPWDataSource.NoEPWZipEntryException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Installs through EPWDataSource from a loopback HTTP server into a temporary folder.
 */
public final class EPWDataSourceTest {

    /**
     * Every entry holds its own name as UTF-8, so content checks can tell entries apart; for
     * example, zip("x.epw") gives one entry x.epw containing the text x.epw.
     */
    private static byte[] zip(final String... entryNames) throws IOException {

        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        final ZipOutputStream zipOutputStream = new ZipOutputStream(result);
        for (final String entryName : entryNames) {
            zipOutputStream.putNextEntry(new ZipEntry(entryName));
            zipOutputStream.write(entryName.getBytes("UTF-8"));
        }
        zipOutputStream.close();
        return result.toByteArray();
    }

    private static byte[] gzip(final String text) throws IOException {

        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(result);
        gzipOutputStream.write(text.getBytes("UTF-8"));
        gzipOutputStream.close();
        return result.toByteArray();
    }

    /*
     * Serves body at path with the headers given as name, value pairs, and installs from there through an
     * EPWDataSource whose local file is the path.
     */
    private void install(final EPWDataSourceType type, final String path, final byte[] body,
            final String... headers) throws IOException {

        // Each call adds a context at path, and createContext rejects a path that is already
        // registered, so one test must install from distinct paths.
        _server.createContext(path, new HttpHandler() {

            @Override
            public final void handle(final HttpExchange exchange) throws IOException {

                // Headers come in name, value pairs, so the index steps by two and the array needs
                // an even length.
                for (int index = 0; index < headers.length; index += 2) {
                    exchange.getResponseHeaders().add(headers[index], headers[index + 1]);
                }
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        // The port is read from the running server because the server was bound to port 0.
        final URL url = new URL("http", "127.0.0.1", _server.getAddress().getPort(), path);
        new EPWDataSource(url, type, new File(path), _bundle).installWeatherData(null, _directory, _delegate);
    }

    private String content(final String fileName) throws IOException {

        return new String(Files.readAllBytes(new File(_directory, fileName).toPath()), "UTF-8");
    }

    /**
     * Formats a notification as _delegate records it, kind then the file under _directory; for
     * example, heard("epw", "b.epw") gives "epw " followed by _directory/b.epw.
     */
    private String heard(final String kind, final String fileName) {

        return kind + " " + new File(_directory, fileName);
    }

    @Test
    public final void singleEPWFileIsSavedAndReported() throws IOException {

        // With no Content-disposition header, the test expects the file to be named after the last
        // segment of the URL path, b.epw.
        install(EPWDataSourceType.REMOTE_TEXT, "/w/a/b.epw", "weather".getBytes("UTF-8"));
        assertEquals("weather", content("b.epw"));
        assertEquals(Arrays.asList(heard("epw", "b.epw")), _heard);
    }

    @Test
    public final void archiveEPWAndTextEntriesAreWrittenAndReportedOthersNot() throws IOException {

        install(EPWDataSourceType.REMOTE_ZIP, "/w/a/all", zip("x.epw", "x.stat", "x.txt"));
        assertEquals("x.epw", content("x.epw"));
        assertEquals("x.txt", content("x.txt"));
        // The .stat entry is neither EPW nor text, so the test expects it to be neither written
        // nor reported, and the notifications to follow entry order.
        assertFalse(new File(_directory, "x.stat").exists());
        assertEquals(Arrays.asList(heard("epw", "x.epw"), heard("txt", "x.txt")), _heard);
    }

    @Test
    public final void archiveWithoutEPWThrowsTheBundlesMessage() throws IOException {

        try {
            install(EPWDataSourceType.REMOTE_ZIP, "/w/a/all", zip("x.txt"));
            fail();
        } catch (final NoEPWZipEntryException ex) {
            final String pattern = _bundle.getString("WeatherDataInstaller.noEPWEntriesMessageFormatText");
            // The message's argument is a temporary zip path, so it is checked against a regex
            // built from the bundle's pattern rather than compared exactly.
            assertTrue(ex.getMessage(), ex.getMessage().matches(MessageFormat.format(pattern, ".*TEMP_.*\\.zip")));
        }
    }

    @Test
    public final void contentDispositionNamesTheFileAndGzipIsUnwrapped() throws IOException {

        // The body is gzip bytes, and the test expects them unwrapped because of Content-Encoding,
        // with the file named by the Content-disposition filename rather than the URL path.
        install(EPWDataSourceType.REMOTE_TEXT, "/w/a/b.epw", gzip("weather"), "Content-Encoding", "gzip",
                "Content-disposition", "attachment;filename=named.epw");
        assertEquals("weather", content("named.epw"));
        assertEquals(Arrays.asList(heard("epw", "named.epw")), _heard);
    }

    @Test
    public final void unsafeOrNonEPWNamesWriteNothing() throws IOException {

        // Three installs, one per case: a zip entry climbing out with "..", a header filename
        // climbing out, and a .txt path for a text source; only ok.epw may appear.
        install(EPWDataSourceType.REMOTE_ZIP, "/w/a/all", zip("../up.epw", "ok.epw"));
        install(EPWDataSourceType.REMOTE_TEXT, "/w/a/b.epw", "weather".getBytes("UTF-8"), "Content-disposition",
                "attachment;filename=../up.epw");
        install(EPWDataSourceType.REMOTE_TEXT, "/w/a/b.txt", "weather".getBytes("UTF-8"));
        // If ".." were followed, up.epw would land in the temporary root, one level above
        // _directory.
        assertFalse(new File(_folder.getRoot(), "up.epw").exists());
        assertEquals(Arrays.asList("ok.epw"), Arrays.asList(_directory.list()));
        assertEquals(Arrays.asList(heard("epw", "ok.epw")), _heard);
    }

    @Before
    public final void startServer() throws IOException {

        // Port 0 lets the system choose a free port, backlog 0 takes the default, and the loopback
        // address keeps the server local.
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.start();
        _directory = _folder.newFolder("weather");
    }

    @After
    public final void stopServer() {

        _server.stop(0);
    }

    @Rule
    public final TemporaryFolder _folder = new TemporaryFolder();

    private final ResourceBundle _bundle = ResourceBundle.getBundle("heed.epw.Resources");

    private final List<String> _heard = new ArrayList<String>();

    private final FileInstalledNotificationDelegate _delegate = new FileInstalledNotificationDelegate() {

        @Override
        public final void weatherDataFileInstalled(final File file) {

            _heard.add("epw " + file);
        }

        @Override
        public final void textFileInstalled(final File file) {

            _heard.add("txt " + file);
        }
    };

    private HttpServer _server;

    private File _directory;
}
