/*
 * Stand-in for the game's score server at scores.example; it is not that server. It answers the
 * three requests the app makes: the root with 200, result.php?level&sub_level&best=yes with the
 * best known steps, and result.php?level&sub_level&steps&sign with a signed yes for a new best.
 * The app reaches it as an HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * Run: java stubs/scores/ScoreServer.java PORT
 */
package scores;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class ScoreServer {
    private final ServerSocket socket;
    // best steps by "level.sub_level", learnt from the results sent while the server runs
    private final Map<String, Integer> best = new HashMap<String, Integer>();

    public ScoreServer(int port) throws IOException {
        socket = new ServerSocket(port);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (!socket.isClosed()) {
                    try (Socket client = socket.accept()) {
                        answer(client);
                    } catch (IOException e) {
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() throws IOException {
        socket.close();
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String request = in.readLine();
        for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
        }
        if (request == null) return;
        // "GET http://scores.example/result.php?level=1&sub_level=1&best=yes HTTP/1.1"
        String target = request.split(" ")[1].replaceFirst("^https?://[^/]*", "");
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> params = new HashMap<String, String>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        String body;
        int status = 200;
        if (path.isEmpty() || path.equals("/")) {
            body = "OK";
        } else if (path.equals("/result.php") && params.containsKey("level") && params.containsKey("sub_level")) {
            body = result(params.get("level") + "." + params.get("sub_level"), params);
        } else {
            status = 404;
            body = "not found";
        }
        System.out.println(request + " -> " + status + " " + body);
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: text/plain\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private synchronized String result(String board, Map<String, String> params) {
        Integer known = best.get(board);
        if ("yes".equals(params.get("best"))) {
            return known == null ? "0" : md5("SALT_PLACEHOLDER|" + known) + ":" + known;
        }
        String steps = params.get("steps");
        if (steps != null && md5("SIGN_SALT_PLACEHOLDER|" + board.replace('.', '|') + "|" + steps).equals(params.get("sign"))) {
            int n = Integer.parseInt(steps);
            if (known == null || n < known) {
                best.put(board, n);
                return md5("SIGN_SALT_PLACEHOLDER|yes");
            }
        }
        return "no";
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        ScoreServer server = new ScoreServer(Integer.parseInt(args[0]));
        System.out.println("score server stand-in on port " + server.getPort());
        Thread.currentThread().join();
    }
}
