/*
 * Stand-in for the short-video link parsing service (api/parseVideoUrl, form "url" = the share text the user pasted),
 * which is not reachable here. It finds the first http(s) link in the text, fetches that page (following redirects,
 * as a short link does) and answers the addresses the page holds, made absolute:
 *   pictures: every <img src>; videos: every <video src> / <source src>.
 * A page with no pictures is a video: data.videoUrl (its first video), data.cover (that video's poster).
 * A page with pictures is a picture set: data.images; its videos are the pictures' live clips, data.lives
 * [{imageUrl, liveUrl}] paired in order. data.title is the page's <title>.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Parse {

    private static final Pattern LINK = Pattern.compile("https?://[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+");
    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    private static final Pattern IMG = Pattern.compile("(?is)<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']");
    private static final Pattern VIDEO = Pattern.compile("(?is)<(?:video|source)\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']");
    private static final Pattern POSTER = Pattern.compile("(?is)<video\\b[^>]*?\\bposter\\s*=\\s*[\"']([^\"']+)[\"']");

    static void register() {
        Backend.register("parseVideoUrl", Parse::parse);
    }

    static JSONObject parse(Backend.Call call) throws Exception {
        Matcher link = LINK.matcher(call.get("url"));
        if (!link.find()) {
            return Backend.fail(400, "没有找到链接，请粘贴完整的分享内容");
        }
        URL page = new URL(link.group());
        String html;
        try {
            html = fetch(page);
        } catch (IOException e) {
            return Backend.fail(500, "链接无法打开: " + e.getMessage());
        }
        List<String> images = all(IMG, html, page);
        List<String> videos = all(VIDEO, html, page);
        if (images.isEmpty() && videos.isEmpty()) {
            return Backend.fail(404, "该链接中没有视频或图片");
        }
        Matcher title = TITLE.matcher(html);
        JSONObject data = new JSONObject().put("title", title.find() ? unescape(title.group(1).trim()) : "");
        if (images.isEmpty()) {
            List<String> posters = all(POSTER, html, page);
            data.put("videoUrl", videos.get(0)).put("cover", posters.isEmpty() ? "" : posters.get(0));
        } else {
            JSONArray lives = new JSONArray();
            for (int i = 0; i < videos.size(); i++) {
                lives.put(new JSONObject().put("imageUrl", i < images.size() ? images.get(i) : "").put("liveUrl", videos.get(i)));
            }
            data.put("images", new JSONArray(images)).put("lives", lives);
        }
        return Backend.ok(data);
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) Mobile");
        try (InputStream in = conn.getInputStream()) {
            return new String(Backend.readAll(in), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    private static List<String> all(Pattern pattern, String html, URL page) throws IOException {
        Set<String> found = new LinkedHashSet<>();
        Matcher m = pattern.matcher(html);
        while (m.find()) {
            found.add(new URL(page, unescape(m.group(1).trim())).toString());
        }
        return new ArrayList<>(found);
    }

    private static String unescape(String text) {
        return text.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
