/*
 * Stand-in for the ID-photo service that the app's WXAIPhotoAPI calls (no cut-out of the person is rebuilt): the
 * picture is fitted into the pixel size that the size id names, laid on the chosen background colour, and served as
 * a PNG under /idphoto/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class IdPhoto {

    /** Size id → {width, height} in pixels (300 dpi): 1 一寸, 2 二寸, 3 小一寸, 4 小二寸, 5 大一寸. */
    public static final Map<String, int[]> sizes = new ConcurrentHashMap<>();
    /** Background colour → {top, bottom} RGB; the *_gradual ones fade to white at the bottom. */
    static final Map<String, int[]> colors = new ConcurrentHashMap<>();
    static final Map<String, byte[]> photos = new ConcurrentHashMap<>();

    static {
        sizes.put("1", new int[]{295, 413});
        sizes.put("2", new int[]{413, 579});
        sizes.put("3", new int[]{260, 378});
        sizes.put("4", new int[]{413, 531});
        sizes.put("5", new int[]{390, 567});
        colors.put("blue", new int[]{0x438EDB, 0x438EDB});
        colors.put("red", new int[]{0xFF0000, 0xFF0000});
        colors.put("white", new int[]{0xFFFFFF, 0xFFFFFF});
        colors.put("blue_gradual", new int[]{0x438EDB, 0xFFFFFF});
        colors.put("red_gradual", new int[]{0xFF0000, 0xFFFFFF});
        colors.put("gray_gradual", new int[]{0x808080, 0xFFFFFF});
    }

    static void register(HttpServer server) {
        Backend.register("idPhotoMake", IdPhoto::make);
        server.createContext("/idphoto/", IdPhoto::photo);
    }

    static JSONObject make(Backend.Call call) throws Exception {
        int[] size = sizes.get(call.get("specId"));
        int[] color = colors.get(call.get("bgColor"));
        if (size == null || color == null) {
            return Backend.fail(400, size == null ? "不支持的尺寸" : "不支持的背景色");
        }
        BufferedImage source;
        try {
            source = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(call.get("image"))));
        } catch (IllegalArgumentException e) {
            source = null;
        }
        if (source == null) {
            return Backend.fail(400, "无法读取照片");
        }
        BufferedImage photo = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = photo.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(color[0]), 0, size[1], new Color(color[1])));
        g.fillRect(0, 0, size[0], size[1]);
        double scale = Math.min((double) size[0] / source.getWidth(), (double) size[1] / source.getHeight());
        int w = (int) Math.round(source.getWidth() * scale);
        int h = (int) Math.round(source.getHeight() * scale);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, (size[0] - w) / 2, (size[1] - h) / 2, w, h, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(photo, "png", png);
        String name = UUID.randomUUID() + ".png";
        photos.put(name, png.toByteArray());
        return Backend.ok(new JSONObject().put("url", Backend.url() + "idphoto/" + name));
    }

    static void photo(HttpExchange exchange) throws IOException {
        byte[] png = photos.get(exchange.getRequestURI().getPath().substring("/idphoto/".length()));
        if (png == null) {
            Backend.send(exchange, 404, "text/plain", "not found".getBytes());
        } else {
            Backend.send(exchange, 200, "image/png", png);
        }
    }
}
