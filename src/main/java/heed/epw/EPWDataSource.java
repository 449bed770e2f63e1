/*
 * Downloads EnergyPlus weather data from a URL into a directory and reports each installed file to
 * a FileInstalledNotificationDelegate. On Java 7, installWeatherData opens a connection, picks the
 * local name, and wraps the possibly gzip-decoded stream in a Swing progress monitor. It then
 * either saves a single .epw file, or spools a zip to a temporary file and extracts its .epw and
 * .txt entries. Without Java 7 it runs curl, on Mac OS X only. Every copy in one download shares a
 * byte array and a ByteBuffer wrapping it. Equality and hashing use the URL, source type and local
 * file.
 */
package heed.epw;

import static heed.epw.OSConstants.HAVE_JAVA_7;
import static heed.epw.OSConstants.HAVE_MAC_OS_X;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import heed.logging.Logger;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;

/**
 * Represents a data source for EPW (EnergyPlus weather data) file(s).
 *
 */
final class EPWDataSource {

    /**
     * Case-insensitive suffix test, so "Station.EPW" counts as an EPW name; the same check decides
     * which zip entries and remote names get saved.
     */
    static final boolean isEPWFileName(final String fileName) {

        return fileName.toLowerCase().endsWith(EPW_EXTENSION);
    }

    static final boolean isTextFileName(final String fileName) {

        return fileName.toLowerCase().endsWith(TEXT_EXTENSION);
    }

    /*
     * Rejects names that would climb out of the target directory.
     */
    private static boolean isSafeFileName(final String fileName) {

        // Walks the name and each parent segment; "data/../x.epw" yields the parts "x.epw", "..",
        // "data" and is rejected at the second one, while a name with no ".." segment passes.
        for (File part = new File(fileName); nonNull(part); part = part.getParentFile()) {
            if ("..".equals(part.getName())) {
                return false;
            }
        }
        return true;
    }

    private static URLConnection openURLConnection(final URL url) throws IOException {

        final URLConnection result = url.openConnection();
        // The header must be added before connect(), after which request properties can no longer
        // be changed.
        result.addRequestProperty(USER_AGENT_PROPERTY_KEY, USER_AGENT_PROPERTY_VALUE);
        result.connect();
        return result;
    }

    private static String localFileName(final URLConnection urlConnection, final File outputFile) {

        String result;

        final String contentDispositionHeader = urlConnection.getHeaderField("Content-disposition");
        Logger.finer("contentDispositionHeader: <{0}>", contentDispositionHeader);
        if (nonNull(contentDispositionHeader)) {

            final Pattern contentDispositionHeaderPattern = Pattern.compile(CONTENT_DISPOSITION_HEADER_PATTERN_TEXT);
            final Matcher matcher = contentDispositionHeaderPattern.matcher(contentDispositionHeader);
            // Matches only the exact form "attachment;filename=NAME", taking everything after the
            // equals sign, so "attachment;filename=site.zip" yields "site.zip"; a space after the
            // semicolon, or a missing header, falls back to the local file's name.
            if (matcher.matches()) {
                result= matcher.group(1);
            } else {
                result = outputFile.getName();
            }
        } else {
            result = outputFile.getName();
        }
        return result;
    }

    private static InputStream openInputStream(final URLConnection urlConnection) throws IOException {

        final String contentEncoding = urlConnection.getContentEncoding();
        // Only a Content-Encoding of exactly "gzip" is decoded here; any other encoding is passed
        // through as raw bytes.
        final boolean gzip = CONTENT_ENCODING_GZIP.equals(contentEncoding);
        final InputStream inputStream = urlConnection.getInputStream();
        if (gzip) {
            return new GZIPInputStream(inputStream);
        } else {
            return inputStream;
        }
    }

    /**
     * The delegate is told only after the copy completes; an exception during the copy skips the
     * notification.
     */
    private static void saveEPWFile(final File epwFile, final InputStream inputStream, final byte[] buffer,
            final ByteBuffer byteBuffer, final FileInstalledNotificationDelegate delegate) throws FileNotFoundException,
            IOException {

        copyInputStreamToFile(inputStream, epwFile, buffer, byteBuffer);
        delegate.weatherDataFileInstalled(epwFile);
    }

    private static void saveTextFile(final File textFile, final InputStream inputStream, final byte[] buffer,
            final ByteBuffer byteBuffer, final FileInstalledNotificationDelegate delegate) throws FileNotFoundException,
            IOException {

        copyInputStreamToFile(inputStream, textFile, buffer, byteBuffer);
        delegate.textFileInstalled(textFile);
    }

    private static void copyInputStreamToFile(final InputStream source, final File target, final byte[] buffer,
            final ByteBuffer byteBuffer) throws FileNotFoundException, IOException {

        // Creates or truncates the target before any data is read.
        final FileOutputStream fileOutputStream = new FileOutputStream(target);
        try {
            final FileChannel targetChannel = fileOutputStream.getChannel();
            // Reads land in buffer, which byteBuffer wraps, so limiting to count exposes exactly
            // the bytes just read and clear() resets position and limit for the next pass; reads
            // of 8192 then 300 bytes give two writes of those sizes. The loop ends when read
            // returns -1 at end of stream.
            for (int count = source.read(buffer); count > 0; count = source.read(buffer)) {
                byteBuffer.limit(count);
                targetChannel.write(byteBuffer);
                byteBuffer.clear();
            }
        } finally {
            // Closing the stream also closes its channel, and runs even if a read or write threw.
            fileOutputStream.close();
        }
    }

    private static void unzip(final File localZipFile, final byte[] buffer, final ByteBuffer byteBuffer,
            final File targetDirectory, final String noEPWEntriesMessageFormatText,
            final FileInstalledNotificationDelegate delegate) throws NoEPWZipEntryException, ZipException,
            FileNotFoundException, IOException {

        final ZipFile zipFile = new ZipFile(localZipFile);
        try {
            boolean haveEPWFile = false;
            // Every entry is visited: .epw entries are saved and announced as weather data, .txt
            // entries as text files, and anything else, including names with a ".." segment, is
            // skipped. Entries are written under targetDirectory by their full entry name.
            for (final Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {

                final ZipEntry entry = entries.nextElement();
                final String entryName = entry.getName();
                if (isEPWFileName(entryName) && isSafeFileName(entryName)) {

                    final InputStream inputStream = zipFile.getInputStream(entry);
                    final File epwFile = new File(targetDirectory, entryName);
                    saveEPWFile(epwFile, inputStream, buffer, byteBuffer, delegate);
                    haveEPWFile = true;
                } else if (isTextFileName(entryName) && isSafeFileName(entryName)) {

                    final InputStream inputStream = zipFile.getInputStream(entry);
                    final File textFile = new File(targetDirectory, entryName);
                    saveTextFile(textFile, inputStream, buffer, byteBuffer, delegate);
                }
            }
            // A zip with only text or other entries has already installed its text files when this
            // exception reports the zip path as argument {0}.
            if (!haveEPWFile) {
                throw new NoEPWZipEntryException(MessageFormat.format(noEPWEntriesMessageFormatText, localZipFile));
            }
        } finally {
            zipFile.close();
        }
    }

    private static boolean execCurl(final URL url, final File directory) throws IOException {

        Logger.entering("url: {0}, directory: {1}", url, directory);
        Logger.finer("external form: {0}", url.toExternalForm());
        boolean result;
        // curl -O names the output after the URL's last path segment and writes it into the
        // working directory set below; -v adds diagnostics on stderr.
        final ProcessBuilder processBuilder = new ProcessBuilder("curl", "-vO", url.toExternalForm());
        processBuilder.directory(directory);
        final Process process = processBuilder.start();
        // Both output streams are drained on their own threads, so curl cannot stall on a full
        // pipe while this thread waits for it.
        new Thread(new Runnable() {

            @Override
            public final void run() {

                try {
                    final BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));
                    for (String line = reader.readLine(); nonNull(line); line = reader.readLine()) {
                        Logger.finer("stdIn: {0}", line);
                    }
                } catch (IOException ex) {
                    Logger.throwing(ex);
                }
            }
        }, "Input-Reader").start();
        new Thread(new Runnable() {

            @Override
            public final void run() {

                try {
                    final BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getErrorStream()));
                    for (String line = reader.readLine(); nonNull(line); line = reader.readLine()) {
                        Logger.finer("stdErr: {0}", line);
                    }
                } catch (IOException ex) {
                    Logger.throwing(ex);
                }
            }
        }, "Error-Reader").start();
        try {
            process.waitFor();
        } catch (InterruptedException ex) {
            Logger.throwing(ex);
            process.destroy();
            // Restores the interrupt flag that waitFor cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            // curl may not have exited yet, so it has no exit value: the download counts as failed.
            return false;
        }
        final int exitValue = process.exitValue();
        Logger.finer("exitValue: {0}", exitValue);
        Logger.exiting(Objects.equals(0, exitValue));
        // Only exit status 0 counts as a successful download.
        result = (exitValue == 0);
        Logger.exiting(result);
        return result;
    }

    private void readRemoteZipStream(final File directory, final FileInstalledNotificationDelegate delegate,
            final URLConnection urlConnection, final String remoteFileName, final InputStream inputStream,
            final ProgressMonitor progressMonitor, final byte[] buffer, final ByteBuffer byteBuffer)
            throws ZipException, FileNotFoundException, IOException {

        // The zip is spooled to a temporary TEMP_*.zip file because ZipFile reads from a file, not
        // from a stream.
        final File localZipFile = File.createTempFile(TEMP_FILE_PREFIX, ZIP_EXTENSION);
        try {

            copyInputStreamToFile(inputStream, localZipFile, buffer, byteBuffer);
            // A cancel in the progress dialog normally surfaces as an InterruptedIOException from
            // a read; this check also skips unzipping if the cancel flag is set once the copy has
            // finished.
            if (progressMonitor.isCanceled()) {
                Logger.exiting("User canceled download");
                return;
            }
            final String noEPWEntriesMessageFormatText = _resourceBundle
                    .getString("WeatherDataInstaller.noEPWEntriesMessageFormatText");
            unzip(localZipFile, buffer, byteBuffer, directory, noEPWEntriesMessageFormatText, delegate);
        } catch (final InterruptedIOException ex) {

            // A canceled download ends quietly here; other I/O errors, including
            // NoEPWZipEntryException, still reach the caller.
            Logger.throwing(ex);
        } finally {
            // Runs on every path, so the temporary zip is removed after success, cancel or
            // failure.
            localZipFile.delete();
        }
    }

    private void readRemoteTextStream(final File directory, final FileInstalledNotificationDelegate delegate,
            final URLConnection urlConnection, final String remoteFileName, final InputStream inputStream,
            final ProgressMonitor progressMonitor, final byte[] buffer, final ByteBuffer byteBuffer) throws IOException {

        // A remote name that does not end in .epw, or that contains a ".." segment, is ignored and
        // nothing is written.
        if (isEPWFileName(remoteFileName) && isSafeFileName(remoteFileName)) {

            final File localEPWFile = new File(directory, remoteFileName);
            saveEPWFile(localEPWFile, inputStream, buffer, byteBuffer, delegate);
        }
    }

    /*
     * Equality for URL, EPWDataSourceType, File
     */
    private boolean fieldsEqual(final EPWDataSource otherEPWDataSource) {

        // Compares URL, then type, then local file, with null equal only to null; a mismatch at
        // any step short-circuits to false.
        return (isNull(_url)
                ? isNull(otherEPWDataSource._url)
                : (_url.equals(otherEPWDataSource._url)
                        && (isNull(_epwDataSourceType)
                                ? isNull(otherEPWDataSource._epwDataSourceType)
                                : (_epwDataSourceType.equals(otherEPWDataSource._epwDataSourceType)
                                        && (isNull(_localFile)
                                                ? isNull(otherEPWDataSource._localFile)
                                                : _localFile.equals(otherEPWDataSource._localFile))))));
    }

    /*
     * Equality for URL, EPWDataSourceType, File
     */
    @Override
    public final boolean equals(final Object other) {

        // Because the class is final, instanceof admits only EPWDataSource itself.
        return ((this == other) || ((other instanceof EPWDataSource) && ((EPWDataSource) other).fieldsEqual(this)));
    }

    /*
     * Hash code based on URL, EPWDataSourceType, File
     */
    @Override
    public final int hashCode() {

        final int prime = 31;
        // Combines the three fields as ((url*31)+type)*31+file; with hashes 1, 2 and 3 this gives
        // (1*31+2)*31+3 = 1026.
        int result = _url.hashCode();
        result = (result * prime) + _epwDataSourceType.hashCode();
        result = (result * prime) + _localFile.hashCode();
        return result;
    }

    @Override
    public final String toString() {

        final StringBuilder result = new StringBuilder(super.toString()).append("[").append("url=").append(_url)
                .append(",").append("epwDataSourceType=").append(_epwDataSourceType).append(",").append("localFile=")
                .append(_localFile).append("]");
        return result.toString();
    }

    final String urlAsString() { return _url.toExternalForm(); }

    public final void installWeatherData(final Frame frame, final File directory,
            final FileInstalledNotificationDelegate delegate) throws IOException {

        // With Java 7 the download is streamed in-process; otherwise it is handed to curl.
        if (HAVE_JAVA_7) {

            final URLConnection urlConnection = openURLConnection(_url);
            final String localFileName = localFileName(urlConnection, _localFile);
            final InputStream inputStream = openInputStream(urlConnection);
            // One 8192-byte array and the ByteBuffer wrapping it serve every copy in this
            // download, including each zip entry.
            final byte[] buffer = new byte[BUFFER_SIZE];
            final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
            final String progressMonitorMessageText = _resourceBundle
                    .getString("WeatherDataInstaller.progressMonitorMessageText");
            // Layers, from inside out: the raw or gzip-decoded connection stream, then the
            // progress monitor that shows a dialog over frame and can cancel reads, then buffering
            // for the copy loop.
            final ProgressMonitorInputStream progressMonitorInputStream = new ProgressMonitorInputStream(frame,
                    progressMonitorMessageText, inputStream);
            final ProgressMonitor progressMonitor = progressMonitorInputStream.getProgressMonitor();
            final BufferedInputStream bufferedInputStream = new BufferedInputStream(progressMonitorInputStream);
            try {
                // REMOTE_TEXT saves one .epw file, REMOTE_ZIP extracts .epw and .txt entries, and
                // any other type is logged with nothing downloaded.
                switch (_epwDataSourceType) {
                case REMOTE_TEXT:
                    readRemoteTextStream(directory, delegate, urlConnection, localFileName, bufferedInputStream,
                            progressMonitor, buffer, byteBuffer);
                    break;
                case REMOTE_ZIP:
                    readRemoteZipStream(directory, delegate, urlConnection, localFileName, bufferedInputStream,
                            progressMonitor, buffer, byteBuffer);
                    break;
                default:
                    Logger.severe(new StringBuilder("Unsupported data type: ").append(_epwDataSourceType.name())
                            .toString());
                    break;
                }
            } finally {
                // Closes the download and its connection, read through or not.
                bufferedInputStream.close();
            }
        } else {

            // Without Java 7, fall back to curl on Mac OS X only

            if (HAVE_MAC_OS_X) {

                if (execCurl(_url, directory)) {
                    // Notifies with _localFile, since curl's own output name is not read back
                    // here.
                    delegate.weatherDataFileInstalled(_localFile);
                }
            }
        }
        Logger.exiting();
    }

    /**
     * Stores the arguments as given, without checks.
     */
    EPWDataSource(final URL url, final EPWDataSourceType epwDataSourceType, final File localFile,
            final ResourceBundle resourceBundle) {

        _url = url;
        _epwDataSourceType = epwDataSourceType;
        _localFile = localFile;
        _resourceBundle = resourceBundle;
    }

    private static final String EPW_EXTENSION = ".epw";
    private static final String TEXT_EXTENSION = ".txt";
    private static final String ZIP_EXTENSION = ".zip";

    private static final String USER_AGENT_PROPERTY_KEY = "User-Agent";

    /*
     * Reports only the Java version.
     */
    private static final String USER_AGENT_PROPERTY_VALUE = new StringBuilder("java/")
            .append(System.getProperty("java.version")).toString();

    private static final String TEMP_FILE_PREFIX = "TEMP_";

    private static final String CONTENT_ENCODING_GZIP = "gzip";

    private static final String CONTENT_DISPOSITION_HEADER_PATTERN_TEXT = "attachment;filename=(.*)";

    /**
     * Size of the shared copy buffer; each read and channel write moves at most this many bytes.
     */
    private static final int BUFFER_SIZE = 8192;

    private final URL _url;

    private final EPWDataSourceType _epwDataSourceType;

    /**
     * Fallback name when no matching Content-disposition header arrives, and the file reported
     * after a curl download.
     */
    private final File _localFile;

    /**
     * Supplies the progress message and the no-EPW-entries message format under their
     * WeatherDataInstaller keys.
     */
    private final ResourceBundle _resourceBundle;

    /**
     * Thrown when a downloaded zip holds no .epw entry; as an IOException it fits
     * installWeatherData's throws clause.
     */
    @SuppressWarnings("serial")
    static class NoEPWZipEntryException extends IOException {

        NoEPWZipEntryException(final String message) {

            super(message);
        }
    }
}
