/*
 * Stand-in for the app's unreachable servers (app API, remote config, music pack, interstitial ad server):
 * one small local HTTP server on 127.0.0.1 only, answers computed from requests and files in dataDir.
 */
package server;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class LocalServer {
    private LocalServer() {
    }

    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ad", new AdHandler(dataDir));
        server.createContext("/api", new ApiHandler(dataDir));
        server.createContext("/music", new MusicHandler(dataDir));
        server.createContext("/remote_config", new ApiHandler(dataDir));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : ".");
        HttpServer server = start(port, dataDir);
        System.out.println("LocalServer on http://127.0.0.1:" + server.getAddress().getPort() + "/");
        Thread.currentThread().join();
    }
}
