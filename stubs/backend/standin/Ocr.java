/*
 * Stand-in for the backend's picture-to-text call (the app's 图片多语识字): the app posts the picture (Base64) and the
 * language; the work is handed to Debian's tesseract (language data chi_sim, eng).
 */
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

public class Ocr {

    static void register() {
        Backend.register("imageOcr", Ocr::imageOcr);
    }

    static org.json.JSONObject imageOcr(Backend.Call call) throws Exception {
        String language = call.get("language");
        if (!language.matches("(chi_sim|eng)(\\+(chi_sim|eng))?")) {
            return Backend.fail(400, "不支持的语言");
        }
        byte[] image;
        try {
            image = Base64.getDecoder().decode(call.get("image"));
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        if (image.length == 0) {
            return Backend.fail(400, "没有收到图片");
        }
        File file = File.createTempFile("ocr", ".img");
        try {
            Files.write(file.toPath(), image);
            Process process = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", language)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(Backend.readAll(process.getInputStream()), StandardCharsets.UTF_8);
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroy();
                return Backend.fail(500, "图片识别失败");
            }
            return Backend.ok(text);
        } finally {
            file.delete();
        }
    }
}
