// Stand-in for the admin server of a web server: an HTTP server on loopback that takes the POST of a
// file to /wasadmin with the request headers SAILCmd "WriteFile" and sailArgs naming the file, checks
// the Basic credentials, writes the body to the named file under its root folder (the web server's
// installation), and answers with a SAIL_Error element whose ID is "AC_OK" or names the failure.
package com.ibm.ws.runtime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebServerAdminServer {

    private final File root;
    private final String credentials;
    private final HttpServer server;

    /** Binds 127.0.0.1:port (0 takes a free port); requests must carry userid:password. */
    public WebServerAdminServer(File root, int port, String userid, String password) throws IOException {
        this.root = root.getAbsoluteFile();
        this.credentials = "Basic " + Base64.getEncoder().encodeToString((userid + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/wasadmin", this::handle);
    }

    public WebServerAdminServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The file a request naming path is written to: path taken relative to the root folder. */
    private File file(String path) {
        return new File(root, path.replaceFirst("^([A-Za-z]:)?[/\\\\]+", ""));
    }

    private void handle(HttpExchange x) throws IOException {
        try (InputStream in = x.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (!credentials.equals(x.getRequestHeaders().getFirst("Authorization"))) {
                x.sendResponseHeaders(401, -1);
                return;
            }
            String cmd = x.getRequestHeaders().getFirst("SAILCmd");
            String path = x.getRequestHeaders().getFirst("sailArgs");
            String id = "AC_OK", msg = "";
            if (!"POST".equals(x.getRequestMethod()) || !"WriteFile".equals(cmd) || path == null) {
                id = "AC_BAD_REQUEST";
                msg = "expecting a POST of SAILCmd WriteFile with sailArgs naming the file";
            } else {
                File f = file(path);
                try {
                    f.getParentFile().mkdirs();
                    Files.write(f.toPath(), body);
                } catch (IOException e) {
                    id = "AC_WRITE_FAILED";
                    msg = "cannot write " + path + ": " + e.getMessage();
                }
            }
            byte[] answer = ("<?xml version=\"1.0\"?><SAIL><SAIL_Error ID=\"" + id + "\" Msg=\"" + msg.replace("\"", "'")
                    + "\"/></SAIL>").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/xml");
            x.sendResponseHeaders(200, answer.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(answer);
            }
        } finally {
            x.close();
        }
    }

    /** Runs the admin server until the JVM is stopped: port userid password [root folder, default "."]. */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: WebServerAdminServer <port> <userid> <password> [<root folder>]");
            System.exit(2);
        }
        File root = new File(args.length > 3 ? args[3] : ".");
        WebServerAdminServer s = new WebServerAdminServer(root, Integer.parseInt(args[0]), args[1], args[2]).start();
        System.out.println("web server admin server on 127.0.0.1:" + s.getPort() + " writing under " + root.getAbsolutePath());
        Thread.currentThread().join();
    }
}
