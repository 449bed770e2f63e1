/*
 * Stands in for the EnergyPlus weather site, which these machines cannot reach: an HTTPS server on 127.0.0.1
 * port 443 serving the folder named on its command line (default: the sample tree beside this file, read from the
 * repository's root). GET /weather-download/<path>.epw returns that file; GET /weather-download/<folder>/all returns
 * a zip, made on request, of the folder's regular files; anything else is 404. Its key pair is the one that
 * javax.net.ssl.keyStore names, made by keytool in run.sh. Run: java stubs/energyplus/EnergyPlusSite.java [folder]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

final class EnergyPlusSite {

    public static final void main(final String[] arguments) throws Exception {

        final File root = new File(arguments.length > 0 ? arguments[0] : "stubs/energyplus/sample");
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext(DOWNLOAD_PATH, new HttpHandler() {

            @Override
            public final void handle(final HttpExchange exchange) throws IOException {

                final String path = exchange.getRequestURI().getPath().substring(DOWNLOAD_PATH.length());
                final File file = new File(root, path);
                final File folder = file.getParentFile();
                final boolean get = "GET".equals(exchange.getRequestMethod());
                if (get && path.endsWith(".epw") && file.isFile()) {
                    exchange.sendResponseHeaders(200, file.length());
                    Files.copy(file.toPath(), exchange.getResponseBody());
                } else if (get && "all".equals(file.getName()) && folder.isDirectory()) {
                    exchange.getResponseHeaders().add("Content-disposition",
                            "attachment;filename=" + folder.getName() + ".zip");
                    // Chunked, as the zip's length is known only once it is written.
                    exchange.sendResponseHeaders(200, 0);
                    final ZipOutputStream zipOutputStream = new ZipOutputStream(exchange.getResponseBody());
                    for (final File entry : folder.listFiles()) {
                        if (entry.isFile()) {
                            zipOutputStream.putNextEntry(new ZipEntry(entry.getName()));
                            Files.copy(entry.toPath(), zipOutputStream);
                        }
                    }
                    zipOutputStream.finish();
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        server.start();
        System.out.println("EnergyPlus weather site stand-in serving " + root + " on https://127.0.0.1:443");
    }

    private static final String DOWNLOAD_PATH = "/weather-download/";
}
