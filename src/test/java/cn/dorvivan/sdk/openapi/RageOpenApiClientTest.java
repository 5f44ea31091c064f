/*
 * Runs the client against a local MockWebServer and checks, for each endpoint, the request path,
 * the AccessKey header, the decrypted signature text and the exact set of form parts sent. The
 * send helper queues one reply, makes one call, takes the recorded request and parses its
 * multipart body into a name-to-value map, so each test compares whole maps. Every test gets a
 * fresh server and client from start and stop. The missing-image cases assert that no request
 * reaches the server at all.
 */
package cn.dorvivan.sdk.openapi;

import cn.hutool.crypto.symmetric.AES;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RageOpenApiClientTest {

    /**
     * The same key pair is used by the client to sign and by send and the signature test to
     * decrypt, so a mismatch shows up as a failed decryption or an unexpected text.
     */
    private static final String ACCESS_KEY = "ak-0123456789abc";
    private static final String SECRET_KEY = "0123456789abcdef0123456789abcdef";
    /**
     * The \b keeps this from matching the name= inside filename=, because the e before it is a
     * word character.
     */
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    /**
     * Plain text fields have no filename, so find fails and send reads their value instead.
     */
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private MockWebServer server;
    private RageOpenApiClient client;

    /**
     * Needed because the client methods throw IOException, which a Supplier lambda cannot throw.
     */
    interface ApiCall {
        String call() throws IOException;
    }

    @BeforeEach
    void start() throws IOException {
        server = new MockWebServer();
        server.start();
        // server.url("") ends with a slash; it is stripped because the client appends paths that
        // start with "/", and a double slash would fail the path assertions.
        client = new RageOpenApiClient(server.url("").toString().replaceAll("/$", ""), ACCESS_KEY, SECRET_KEY);
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    /**
     * A new stream is made for each call because sending consumes it. Three bytes give the
     * expected "image.png:3".
     */
    private static InputStream image() {
        return new ByteArrayInputStream(new byte[]{1, 2, 3});
    }

    /** Sends one call and returns its form parts, a file part as "filename:byteCount", after checking path and signature. */
    private Map<String, String> send(String path, ApiCall call) throws Exception {
        // A 500 status with a body checks that the client still returns the body text for an error
        // reply.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"reply\":1}"));
        assertEquals("{\"reply\":1}", call.call());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals(path, request.getPath());
        assertEquals(ACCESS_KEY, request.getHeader("AccessKey"));
        // Decrypts with the same key the client uses, so the assertion below sees the plain signed
        // text.
        String content = AesUtil.generateAesKey(SECRET_KEY, ACCESS_KEY).decryptStr(request.getHeader("Signature"));
        // Expects the access key, a 36-character hex-and-dash UUID and a 13-digit epoch-millis
        // value, joined by pipes.
        assertTrue(content.matches(Pattern.quote(ACCESS_KEY) + "\\|[0-9a-f-]{36}\\|\\d{13}"), content);

        // A repeated part name would keep only its last value. Map equality ignores order, so
        // insertion order here is only for readable failure messages.
        Map<String, String> parts = new LinkedHashMap<>();
        // The Content-Type carries the boundary that MultipartReader needs to split the parts.
        MediaType type = MediaType.parse(request.getHeader("Content-Type"));
        try (MultipartReader reader = new MultipartReader(ResponseBody.create(type, request.getBody().readByteArray()))) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                Matcher name = NAME.matcher(disposition);
                Matcher filename = FILENAME.matcher(disposition);
                assertTrue(name.find());
                // File parts become "filename:byteCount", e.g. "image.png:3". Plain fields become
                // their UTF-8 text.
                parts.put(name.group(1), filename.find()
                        ? filename.group(1) + ":" + part.body().readByteArray().length
                        : part.body().readUtf8());
            }
        }
        return parts;
    }

    @Test
    void imageCallsPostImageAndOptionsToTheirPaths() throws Exception {
        Map<String, String> options = Map.of("mode", "full");
        Map<String, String> file = Map.of("imageFile", "image.png:3");
        Map<String, String> url = Map.of("imageUrl", "http://img/a.png");
        // Shows that when both a stream and a URL are given, both image parts are sent, followed
        // by the options.
        Map<String, String> fileUrlOptions = Map.of("imageFile", "image.png:3", "imageUrl", "u", "mode", "full");

        assertEquals(file, send("/face/skin-pro", () -> client.faceSkin(image(), null)));
        // A null stream with a URL sends only imageUrl plus the option fields.
        assertEquals(Map.of("imageUrl", "u", "mode", "full"), send("/face/skin-pro", () -> client.faceSkin(null, "u", options)));
        assertEquals(url, send("/face/detect", () -> client.faceDetect(null, "http://img/a.png")));
        // A URL of " " is blank and left out, so only the file part is sent.
        assertEquals(file, send("/face/attrs", () -> client.faceAttrs(image(), " ")));
        assertEquals(fileUrlOptions, send("/face/tcm-analyse", () -> client.faceTcmAnalyse(image(), "u", options)));
        assertEquals(url, send("/medical", () -> client.medical(null, "http://img/a.png")));
        assertEquals(Map.of("imageFile", "image.png:3", "mode", "full"), send("/medical", () -> client.medical(image(), null, options)));
        assertEquals(file, send("/face/tongue", () -> client.tongueAnalyse(image(), "")));
        // A null options map adds no fields.
        assertEquals(file, send("/face/tongue", () -> client.tongueAnalyse(image(), null, null)));
    }

    @Test
    void faceLandmarksSendsAlgo() throws Exception {
        // The algo part is sent with every combination of image sources.
        assertEquals(Map.of("imageFile", "image.png:3", "imageUrl", "u", "algo", "dense"),
                send("/face/landmarks", () -> client.faceLandmarks(image(), "u", "dense")));
        assertEquals(Map.of("imageUrl", "u", "algo", "dense"),
                send("/face/landmarks", () -> client.faceLandmarks(null, "u", "dense")));
        assertEquals(Map.of("imageFile", "image.png:3", "algo", "dense"),
                send("/face/landmarks", () -> client.faceLandmarks(image(), null, "dense")));
    }

    @Test
    void healthAnalyseSendsVideoArraysAndLeavesOutNullAndBlank() throws Exception {
        // 0.0001 is written as "1.0E-4" through Double.toString. The "ignored" URL is not sent
        // because the stream takes precedence.
        assertEquals(Map.ofEntries(Map.entry("videoFile", "video.mp4:3"), Map.entry("redAvgArray", "0.5,1.0"),
                Map.entry("greenAvgArray", "2.0"), Map.entry("blueAvgArray", "1.0E-4"), Map.entry("durationInSeconds", "15"),
                Map.entry("height", "170"), Map.entry("weight", "60"), Map.entry("age", "30"), Map.entry("gender", "1"),
                Map.entry("deviceAbi", "arm64"), Map.entry("systemInfo", "android 14"), Map.entry("brand", "acme"),
                Map.entry("platform", "app")),
                send("/analyse", () -> client.healthAnalyse(image(), "ignored", 170, 60, 30, 1, new double[]{0.5, 1.0},
                        new double[]{2.0}, new double[]{0.0001}, 15L, "arm64", "android 14", "acme", "app")));
        // The empty array, " ", "" and every null are all left out, leaving only videoUrl and age.
        assertEquals(Map.of("videoUrl", "http://v/1.mp4", "age", "30"), send("/analyse", () -> client.healthAnalyse(null, "http://v/1.mp4",
                null, null, 30, null, null, new double[0], null, null, " ", "", null, null)));
    }

    @Test
    void comprehensiveInterpretationSendsItsFields() throws Exception {
        assertEquals(Map.ofEntries(Map.entry("faceImageUrl", "http://img/face.png"),
                Map.entry("tongueImageUrl", "http://img/tongue.png"), Map.entry("age", "30"), Map.entry("gender", "0"),
                Map.entry("customerIp", "1.2.3.4"), Map.entry("province", "浙江"), Map.entry("city", "杭州"),
                Map.entry("skinInfo", "oily"), Map.entry("fallbackProvince", "江苏"), Map.entry("fallbackCity", "南京"),
                Map.entry("displayRes", "1"), Map.entry("alphaChannel", "0"), Map.entry("faceIdDetect", "true"),
                Map.entry("userGroup", "vip")),
                send("/face/comprehensive-interpretation", () -> client.comprehensiveInterpretation("http://img/face.png",
                        "http://img/tongue.png", 30, 0, "1.2.3.4", "浙江", "杭州", "oily", "江苏", "南京", 1, 0, true, "vip")));
        // A blank tongue URL and all-null options leave only faceImageUrl.
        assertEquals(Map.of("faceImageUrl", "f"), send("/face/comprehensive-interpretation", () -> client.comprehensiveInterpretation(
                "f", " ", null, null, null, null, null, null, null, null, null, null, null, null)));
    }

    @Test
    void missingImageThrowsWithoutRequest() {
        // A null stream with a blank URL counts as no image.
        assertThrows(RageSdkException.class, () -> client.faceSkin(null, " "));
        assertThrows(RageSdkException.class, () -> client.medical(null, null, Map.of("mode", "full")));
        assertThrows(RageSdkException.class, () -> client.faceLandmarks(null, "", "dense"));
        assertThrows(RageSdkException.class, () -> client.comprehensiveInterpretation(
                "", "t", null, null, null, null, null, null, null, null, null, null, null, null));
        // Zero requests proves that every check throws before signing or sending.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    void calcSignDecryptsToAccessKeyUuidAndTime() {
        // The decrypted millis must fall between this value and the time after signing.
        long before = System.currentTimeMillis();
        String first = client.calcSign();
        String[] fields = AesUtil.generateAesKey(SECRET_KEY, ACCESS_KEY).decryptStr(first).split("\\|");
        assertEquals(ACCESS_KEY, fields[0]);
        // 36 is the length of a UUID string with dashes.
        assertEquals(36, fields[1].length());
        long millis = Long.parseLong(fields[2]);
        assertTrue(millis >= before && millis <= System.currentTimeMillis());
        // A second signature differs because of its random UUID, even within the same millisecond.
        assertNotEquals(first, client.calcSign());
    }

    @Test
    void exportedRandomAesKeyLoadsAgain() {
        // Exports a random key with aesKey, rebuilds an AES from it, and checks that the rebuilt
        // key decrypts what the original encrypted.
        AES aes = AesUtil.generateAesKey();
        String cipherText = aes.encryptBase64("体检数据");
        assertEquals("体检数据", AesUtil.generateAesKey(AesUtil.aesKey(aes)).decryptStr(cipherText));
    }
}
