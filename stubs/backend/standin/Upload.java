/*
 * Stand-in for the app's file server (ReviseInfoActivity uploads the avatar to serverUrl + "file/uploadFile"): takes a
 * multipart/form-data POST, keeps its part named "file" in a temporary folder, answers {data:[{fileUrl}]} with the
 * address it serves that file at (GET /file/<name>).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Upload {

    public static final File dir = new File(System.getProperty("java.io.tmpdir"), "standin-uploads");

    static void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/file/".length());
        if (!"uploadFile".equals(name)) {
            File file = new File(dir, new File(name).getName());
            if (file.isFile()) {
                Backend.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                Backend.send(exchange, 404, "text/plain", new byte[0]);
            }
            return;
        }
        String answer;
        try {
            byte[] body = Backend.readAll(exchange.getRequestBody());
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            byte[] content = boundary.find() ? filePart(body, boundary.group(1)) : null;
            if (content == null) {
                answer = Backend.fail(400, "没有上传文件").toString();
            } else {
                dir.mkdirs();
                String stored = UUID.randomUUID() + ".img";
                Files.write(new File(dir, stored).toPath(), content);
                answer = Backend.ok(Backend.array(new org.json.JSONObject().put("fileUrl", Backend.url() + "file/" + stored))).toString();
            }
        } catch (Exception e) {
            answer = "{\"code\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        Backend.log("uploadFile -> " + answer);
        Backend.send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** The content of the part named "file", or null. */
    private static byte[] filePart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (headEnd < 0 || next < 0) {
                return null;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            if (head.contains("name=\"file\"")) {
                return Arrays.copyOfRange(body, headEnd + 4, next - 2);
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
