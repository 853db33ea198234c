package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the server behind Session.rooturl, which can't be had here. On 127.0.0.1 it takes
 * the multipart POST to any path ending in /xcx/login/uploadCardImg.do, stores the "files" part in
 * a folder and answers JSON whose url serves that file by GET; it serves every file of the folder
 * by GET at /files/NAME.
 * Start: java stubs/uploadserver/UploadServer.java PORT FOLDER
 */
public class UploadServer {

    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                File stored = new File(folder, new File(path).getName());
                if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/xcx/login/uploadCardImg.do")) {
                    upload(exchange, folder, server.getAddress().getPort());
                } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/files/") && stored.isFile()) {
                    answer(exchange, 200, Files.readAllBytes(stored.toPath()));
                } else {
                    answer(exchange, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void upload(HttpExchange exchange, File folder, int port) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 keeps every byte as one char, so the file's bytes come back unchanged
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"files\"")) {
                continue;
            }
            String header = part.substring(0, headerEnd);
            int start = header.indexOf("filename=\"") + "filename=\"".length();
            String fileName = start < "filename=\"".length() ? "" : header.substring(start, header.indexOf('"', start));
            String name = System.nanoTime() + "-" + new File(fileName).getName();
            Files.write(new File(folder, name).toPath(),
                    part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            String url = "http://127.0.0.1:" + port + "/files/" + name;
            answer(exchange, 200, ("{\"url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        answer(exchange, 400, "{\"error\":\"no files part\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("upload stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
