/*
 * 远程开放接口服务的替身（stand-in），仅用于本地试用 SDK。
 * It analyses nothing: it checks the AccessKey and Signature headers, then answers each request
 * with what it received, the path and the form parts in order. Listens on 127.0.0.1 until stopped.
 */

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.ResponseBody;

/**
 * Accepts a request only after decrypting its Signature header with AES/CBC, using the secret key
 * as the key and the access key as the IV, and finding the access key plus a vertical bar at the
 * start of the plain text; other methods get 405 and failed checks get 401. Accepted multipart
 * bodies are echoed as JSON, with file parts reduced to filename and byte count and other parts to
 * their UTF-8 text.
 */
public class OpenApiStandIn {

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /**
     * 启动替身服务
     * @param args 端口、accessKey、secretKey
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String accessKey = args[1];
        String secretKey = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    reply(exchange, 405, JSONUtil.createObj().set("error", "POST only"));
                } else if (!signed(exchange, accessKey, secretKey)) {
                    reply(exchange, 401, JSONUtil.createObj().set("error", "invalid AccessKey or Signature"));
                } else {
                    reply(exchange, 200, received(exchange));
                }
            }
        });
        server.start();
        System.out.println("OpenApiStandIn listening on http://127.0.0.1:" + port);
    }

    private static boolean signed(HttpExchange exchange, String accessKey, String secretKey) {
        String key = exchange.getRequestHeaders().getFirst("AccessKey");
        String signature = exchange.getRequestHeaders().getFirst("Signature");
        if (!accessKey.equals(key) || signature == null) {
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(accessKey.getBytes(StandardCharsets.UTF_8)));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(signature));
            return new String(plain, StandardCharsets.UTF_8).startsWith(accessKey + "|");
        } catch (Exception e) {
            // A signature that is not Base64, or made with other keys, is refused the same way.
            return false;
        }
    }

    private static JSONObject received(HttpExchange exchange) throws IOException {
        JSONArray parts = new JSONArray();
        MediaType type = MediaType.parse(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        try (MultipartReader reader = new MultipartReader(ResponseBody.create(type, body))) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                JSONObject item = JSONUtil.createObj().set("name", group(NAME, disposition));
                String filename = group(FILENAME, disposition);
                if (filename != null) {
                    item.set("filename", filename).set("bytes", part.body().readByteArray().length);
                } else {
                    item.set("value", part.body().readUtf8());
                }
                parts.add(item);
            }
        }
        return JSONUtil.createObj().set("path", exchange.getRequestURI().getPath()).set("parts", parts);
    }

    private static String group(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
