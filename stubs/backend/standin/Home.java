/*
 * Stand-in for the app's backend: the home carousel (api/getBannerList) and the pictures and pages it points at
 * (GET /banner/<id>.png, a plain colour each; GET /banner/<id>.html). Each banner's goType says what a click does:
 * 1 web page in the app, 2 the browser, 3 the app market (goContent = package), 6 the link parsing screen.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class Home {

    public static class Banner {
        final String id;
        final String remarks;
        final int goType;
        final String goContent;
        final int rgb;

        public Banner(String id, String remarks, int goType, String goContent, int rgb) {
            this.id = id;
            this.remarks = remarks;
            this.goType = goType;
            this.goContent = goContent;
            this.rgb = rgb;
        }
    }

    /** goContent "page" stands for this server's /banner/<id>.html */
    public static final List<Banner> banners = new CopyOnWriteArrayList<>(new Banner[]{
            new Banner("1", "视频去水印", 6, "", 0x2F7CF6),
            new Banner("2", "使用教程", 1, "page", 0xFF6A3D),
            new Banner("3", "官方网站", 2, "page", 0x3DBB6A),
            new Banner("4", "文案提取", 3, "com.leshi.wenantiqu", 0x9B59B6),
    });

    static void register(HttpServer server) {
        Backend.register("getBannerList", call -> {
            JSONArray data = new JSONArray();
            for (Banner b : banners) {
                data.put(new JSONObject().put("id", b.id).put("imgUrl", Backend.url() + "banner/" + b.id + ".png")
                        .put("remarks", b.remarks).put("goType", String.valueOf(b.goType))
                        .put("goContent", "page".equals(b.goContent) ? Backend.url() + "banner/" + b.id + ".html" : b.goContent));
            }
            return Backend.ok(data);
        });
        server.createContext("/banner/", Home::serve);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/banner/".length());
        for (Banner b : banners) {
            if (name.equals(b.id + ".png")) {
                BufferedImage image = new BufferedImage(500, 200, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 200; y++) {
                    for (int x = 0; x < 500; x++) image.setRGB(x, y, b.rgb);
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                Backend.send(exchange, 200, "image/png", png.toByteArray());
                return;
            }
            if (name.equals(b.id + ".html")) {
                Backend.send(exchange, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>" + b.remarks
                        + "</title></head><body><h3>" + b.remarks + "</h3></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        Backend.send(exchange, 404, "text/plain", new byte[0]);
    }
}
