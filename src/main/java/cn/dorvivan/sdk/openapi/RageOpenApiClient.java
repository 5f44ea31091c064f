/*
 * Wraps a remote analysis HTTP API: each public method sends a multipart POST with an image, a
 * video or a URL plus optional form fields, and returns the response body as a string. Face,
 * tongue and medical calls share the buildApiRequest overloads. healthAnalyse and
 * comprehensiveInterpretation build their forms inline. Every request gets a fresh value from
 * calcSign, which encrypts accessKey, a random UUID and the current epoch milliseconds with an AES
 * key derived from secretKey, sent next to the AccessKey header. One OkHttpClient built in the
 * constructor is shared by all calls, while baseUrl and the keys are read again on each request.
 */
package cn.dorvivan.sdk.openapi;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.symmetric.AES;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class RageOpenApiClient {
    /**
     * Joined to each endpoint path by plain string concatenation, so a base ending in "/" yields a
     * double slash such as "//face/detect".
     */
    private String baseUrl;
    private String accessKey;
    /**
     * Never sent over the wire; it is only used in calcSign to derive the AES key.
     */
    private String secretKey;

    /**
     * Header names: the client sends accessKey in plain text under AccessKey and the output of
     * calcSign under Signature.
     */
    public static final String ACCESS_KEY = "AccessKey";
    public static final String SIGNATURE = "Signature";

    /**
     * Created once by the constructor and reused by every call; the setters below do not rebuild
     * it.
     */
    private OkHttpClient okHttpClient;

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Takes effect on the next request, because each request builder reads baseUrl when it runs.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * Changing the secret changes the AES key derived in the next calcSign call; requests already
     * built keep their old signature.
     */
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public RageOpenApiClient(String baseUrl, String accessKey, String secretKey) {
        this.baseUrl = baseUrl;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        // Must run after the fields are set only for clarity; initClient reads none of them, so
        // construction order does not affect the client.
        this.okHttpClient = this.initClient();
    }

    /**
     * Connect and read timeouts are 20 seconds each; the write timeout is left at OkHttp's
     * default.
     */
    private OkHttpClient initClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }


    /**
     * 面部肤色结果
     * @param is    文件流
     * @param fileUrl    文件路径
     * @return      接口返回结果
     */
    public String faceSkin(InputStream is, String fileUrl) throws IOException {

        // If both the stream and the URL are given, both parts are sent; if neither is given,
        // buildApiRequest throws before any network call.
        Request request = buildApiRequest("/face/skin-pro", is, fileUrl);
        Call call = okHttpClient.newCall(request);
        // execute is synchronous and blocks the calling thread; it throws IOException on network
        // failure or timeout, but an HTTP error status does not throw and its body is returned
        // like any other.
        Response response = call.execute();

        // string() reads the whole body into memory and closes it, so the body cannot be read a
        // second time.
        return response.body().string();
    }

    /**
     * 皮肤检测
     * params 中的键值对应 apiBox 中《面相皮肤检测》参数栏中英文标识符1:1 传参，多个可以用，拼接
     *
     * @param is           图片数据
     * @param optionParams 其他参数
     * @return 结果json字符串
     * @throws IOException 异常信息
     */
    public String faceSkin(InputStream is, String fileUrl, Map<String, String> optionParams) throws IOException {
        // optionParams entries are sent as extra plain text form fields after the image parts, one
        // field per map entry.
        Request request = buildApiRequest("/face/skin-pro", is, fileUrl, optionParams);
        Call call = okHttpClient.newCall(request);
        Response response = call.execute();
        return response.body().string();
    }

    /**
     * 面相中医体质检测
     * params 中的键值对应 apiBox 中《面相体质检测》参数栏中英文标识符1:1 传参，多个可以用，拼接
     *
     * @param is           图片数据
     * @param optionParams 其他参数
     * @return 结果json字符串
     * @throws IOException 异常信息
     */
    public String faceTcmAnalyse(InputStream is, String fileUrl, Map<String, String> optionParams) throws IOException {
        // Same request shape as faceSkin with options, only the endpoint path differs.
        Request request = buildApiRequest("/face/tcm-analyse", is, fileUrl, optionParams);
        Call call = okHttpClient.newCall(request);
        Response response = call.execute();
        return response.body().string();
    }

    /**
     * 面部识别
     * @param is    文件流
     * @param fileUrl    文件路径
     * @return      接口返回结果
     */
    public String faceDetect(InputStream is, String fileUrl) throws IOException {
        Request request = buildApiRequest("/face/detect", is, fileUrl);
        Call call = okHttpClient.newCall(request);
        Response response = call.execute();

        return response.body().string();
    }


    /**
     * 面部关键点提取
     * 
     * @param is 文件流
     * @param fileUrl 文件路径
     * @param algo 算法类型
     * @return 接口返回结果
     */
    public String faceLandmarks(InputStream is, String fileUrl, String algo) throws IOException {
        // Uses the overload that always appends an algo field after the image parts.
        Request request = buildApiRequest("/face/landmarks", is, fileUrl, algo);
        return okHttpClient.newCall(request).execute().body().string();
    }

    /**
     * 面部属性提取
     * 
     * @param is 文件流
     * @param fileUrl 文件路径
     * @return 接口返回结果
     */
    public String faceAttrs(InputStream is, String fileUrl) throws IOException {
        // Sends only the image parts, with no extra fields.
        Request request = buildApiRequest("/face/attrs", is, fileUrl);
        return okHttpClient.newCall(request).execute().body().string();
    }

    /**
     * 面部五官结果
     * @param is    文件流
     * @param fileUrl    文件路径
     * @return      接口返回结果
     */
    public String medical(InputStream is, String fileUrl) throws IOException {
        // Reuses the three-argument builder, so the missing-image check applies here too.
        Request request = buildApiRequest("/medical", is, fileUrl);
        Call call = okHttpClient.newCall(request);
        Response response = call.execute();

        return response.body().string();
    }

    /**
     * 面部五官结果
     * @param is    文件流
     * @param fileUrl    文件路径
     * @param optionParams  可选参数，作为表单字段附加到请求中
     * @return      接口返回结果
     */
    public String medical(InputStream is, String fileUrl, Map<String, String> optionParams) throws IOException {
        // Options go through the map overload, so a null or empty map sends the same form as the
        // two-argument medical.
        Request request = buildApiRequest("/medical", is, fileUrl, optionParams);
        Call call = okHttpClient.newCall(request);
        Response response = call.execute();

        return response.body().string();
    }

    /**
     * 体检分析
     * @param videoIs 视频文件流（使用 videoUrl 时可为 null）
     * @param videoUrl 视频 URL（传入视频文件流时忽略）
     * @param height 身高
     * @param weight 体重
     * @param age 年龄
     * @param gender 性别
     * @param redAvgArray 红色通道平均值数组
     * @param greenAvgArray 绿色通道平均值数组
     * @param blueAvgArray 蓝色通道平均值数组
     * @param durationInSeconds 视频时长（秒）
     * @param deviceAbi 设备 ABI
     * @param systemInfo 系统信息
     * @param brand 设备品牌
     * @param platform 平台信息
     * @return 接口返回结果
     * @throws IOException IO 异常
     */
    public String healthAnalyse(InputStream videoIs, String videoUrl,
                               Integer height, Integer weight, Integer age, Integer gender,
                               double[] redAvgArray, double[] greenAvgArray, double[] blueAvgArray,
                               Long durationInSeconds, String deviceAbi, String systemInfo,
                               String brand, String platform) throws IOException {


        // Unlike buildApiRequest, no source check is made here: if videoIs is null and videoUrl is
        // blank, the request is still sent without any video part.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        // 添加视频文件或 URL（二选一）
        if (videoIs != null) {
            // Reads the whole stream into memory before the request is built, so large videos are
            // held fully in the heap.
            byte[] bytes = IoUtil.readBytes(videoIs);
            // The file name is always "video.mp4" whatever the stream holds, and the part is
            // labelled with the media type "multipart/form-data".
            builder.addFormDataPart("videoFile", "video.mp4",
                    RequestBody.create(MediaType.parse("multipart/form-data"), bytes));
        } else if (StrUtil.isNotBlank(videoUrl)) {
            builder.addFormDataPart("videoUrl", videoUrl);
        }

        // 添加数组参数
        if (redAvgArray != null && redAvgArray.length > 0) {
            // Values are joined with commas using Double.toString, so {0.5, 0.0001} becomes
            // "0.5,1.0E-4"; a null or empty array adds no field at all.
            builder.addFormDataPart("redAvgArray",
                    Arrays.stream(redAvgArray).mapToObj(String::valueOf).collect(Collectors.joining(",")));
        }
        if (greenAvgArray != null && greenAvgArray.length > 0) {
            builder.addFormDataPart("greenAvgArray",
                    Arrays.stream(greenAvgArray).mapToObj(String::valueOf).collect(Collectors.joining(",")));
        }
        if (blueAvgArray != null && blueAvgArray.length > 0) {
            builder.addFormDataPart("blueAvgArray",
                    Arrays.stream(blueAvgArray).mapToObj(String::valueOf).collect(Collectors.joining(",")));
        }

        // 添加其他参数
        if (durationInSeconds != null) {
            // Each boxed value is sent only when non-null, as its decimal string, e.g. 30L becomes
            // "30".
            builder.addFormDataPart("durationInSeconds", String.valueOf(durationInSeconds));
        }
        if (height != null) {
            builder.addFormDataPart("height", String.valueOf(height));
        }
        if (weight != null) {
            builder.addFormDataPart("weight", String.valueOf(weight));
        }
        if (age != null) {
            builder.addFormDataPart("age", String.valueOf(age));
        }
        if (gender != null) {
            builder.addFormDataPart("gender", String.valueOf(gender));
        }
        // A blank string (empty or whitespace) is treated like null and the field is omitted.
        if (StrUtil.isNotBlank(deviceAbi)) {
            builder.addFormDataPart("deviceAbi", deviceAbi);
        }
        if (StrUtil.isNotBlank(systemInfo)) {
            builder.addFormDataPart("systemInfo", systemInfo);
        }
        if (StrUtil.isNotBlank(brand)) {
            builder.addFormDataPart("brand", brand);
        }
        if (StrUtil.isNotBlank(platform)) {
            builder.addFormDataPart("platform", platform);
        }

        // The signature is computed per request from current time and a new UUID, so two calls
        // never reuse a value.
        String sign = calcSign();
        // Headers and URL are built here directly, with the same format as in buildApiRequest;
        // this endpoint sits outside the "/face" prefix.
        Request request = new Request.Builder()
                .url(baseUrl + "/analyse")
                .header(ACCESS_KEY, accessKey)
                .header(SIGNATURE, sign)
                .post(builder.build())
                .build();

        Call call = okHttpClient.newCall(request);
        Response response = call.execute();

        return response.body().string();
    }

    /**
     * 舌头分析接口
     * @param is 文件流
     * @param fileUrl 文件路径
     * @return 接口返回结果
     */
    public String tongueAnalyse(InputStream is, String fileUrl) throws IOException {
        Request request = buildApiRequest("/face/tongue", is, fileUrl);
        Call call = okHttpClient.newCall(request);
        Response response = call.execute();

        return response.body().string();
    }

    /**
     * 舌头分析接口
     * @param is 文件流
     * @param fileUrl 文件路径
     * @param optionParams 可选参数，作为表单字段附加到请求中
     * @return 接口返回结果
     */
    public String tongueAnalyse(InputStream is, String fileUrl, Map<String, String> optionParams) throws IOException {
        Request request = buildApiRequest("/face/tongue", is, fileUrl, optionParams);
        Call call = okHttpClient.newCall(request);
        Response response = call.execute();

        return response.body().string();
    }

    /**
     * 综合分析接口
     * @param faceImageUrl 面部图片URL
     * @param tongueImageUrl 舌头图片URL
     * @param age 年龄
     * @param gender 性别
     * @param customerIp 客户IP地址
     * @param province 省份
     * @param city 市级
     * @param skinInfo 皮肤信息
     * @param fallbackProvince 备用省份
     * @param fallbackCity 备用城市
     * @param displayRes 展示结果选项
     * @param alphaChannel 透明通道选项
     * @param faceIdDetect 是否进行面部检测
     * @param userGroup 用户组
     * @return 接口返回结果
     */
    public String comprehensiveInterpretation(String faceImageUrl, String tongueImageUrl, 
                                              Integer age, Integer gender, String customerIp,
                                              String province, String city, String skinInfo,
                                              String fallbackProvince, String fallbackCity,
                                              Integer displayRes, Integer alphaChannel,
                                              Boolean faceIdDetect, String userGroup) throws IOException {
        // Only URLs are accepted here; there is no stream parameter.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        
        // 添加面部图片URL（必需参数）
        if (StrUtil.isBlank(faceImageUrl)) {
            throw new RageSdkException("缺少面部图片数据");
        } else {
            builder.addFormDataPart("faceImageUrl", faceImageUrl);
        }
        
        // 添加舌头图片URL（可选）
        if (StrUtil.isNotBlank(tongueImageUrl)) {
            builder.addFormDataPart("tongueImageUrl", tongueImageUrl);
        }
        
        // 添加其他参数
        if (age != null) {
            builder.addFormDataPart("age", String.valueOf(age));
        }
        if (gender != null) {
            builder.addFormDataPart("gender", String.valueOf(gender));
        }
        if (StrUtil.isNotBlank(customerIp)) {
            builder.addFormDataPart("customerIp", customerIp);
        }
        if (StrUtil.isNotBlank(province)) {
            builder.addFormDataPart("province", province);
        }
        if (StrUtil.isNotBlank(city)) {
            builder.addFormDataPart("city", city);
        }
        if (StrUtil.isNotBlank(skinInfo)) {
            builder.addFormDataPart("skinInfo", skinInfo);
        }
        if (StrUtil.isNotBlank(fallbackProvince)) {
            builder.addFormDataPart("fallbackProvince", fallbackProvince);
        }
        if (StrUtil.isNotBlank(fallbackCity)) {
            builder.addFormDataPart("fallbackCity", fallbackCity);
        }
        if (displayRes != null) {
            builder.addFormDataPart("displayRes", String.valueOf(displayRes));
        }
        if (alphaChannel != null) {
            builder.addFormDataPart("alphaChannel", String.valueOf(alphaChannel));
        }
        // Boolean.toString gives the literal strings "true" or "false".
        if (faceIdDetect != null) {
            builder.addFormDataPart("faceIdDetect", String.valueOf(faceIdDetect));
        }
        if (StrUtil.isNotBlank(userGroup)) {
            builder.addFormDataPart("userGroup", userGroup);
        }
        
        // Signed after the form is assembled, but the signature itself does not depend on the form
        // contents.
        String sign = calcSign();
        Request request = new Request.Builder()
                .url(baseUrl + "/face/comprehensive-interpretation")
                .header(ACCESS_KEY, accessKey)
                .header(SIGNATURE, sign)
                .post(builder.build())
                .build();

        Call call = okHttpClient.newCall(request);
        Response response = call.execute();

        return response.body().string();
    }


    /**
     * Sends the image from the stream and/or the URL, then a final "algo" field.
     */
    @NotNull
    private Request buildApiRequest(String api, InputStream is, String fileUrl, String algo) {

        // As in the other overloads, at least one image source is required and only the given
        // sources are sent. The algo part is always added.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        // Checked before any stream is read, so a failed check leaves the stream untouched.
        if (is == null && StrUtil.isBlank(fileUrl)) {
            throw new RageSdkException("缺少图片数据");
        }
        if (is != null) {
            byte[] bytes = IoUtil.readBytes(is);
            // The file name is always "image.png" whatever the real image format is.
            builder.addFormDataPart("imageFile", "image.png", RequestBody.create(MediaType.parse("multipart/form-data"), bytes));
        }
        if (StrUtil.isNotBlank(fileUrl)) {
            builder.addFormDataPart("imageUrl", fileUrl);
        }
        RequestBody requestBody = builder
                .addFormDataPart("algo", algo)
                .build();

        // calcSign takes no request data, so the signature format is the same for every endpoint
        // and body.
        String sign = calcSign();

        Request request = new Request.Builder()
                .url(this.baseUrl + api)
                .header(ACCESS_KEY, this.accessKey)
                .header(SIGNATURE, sign)
                .post(requestBody)
                .build();
        return request;
    }

    @NotNull
    private Request buildApiRequest(String api, InputStream is, String fileUrl, Map<String, String> optionParams) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        if (is==null && StrUtil.isBlank(fileUrl)){
            throw new RageSdkException("缺少图片数据");
        }else {
            if (is!=null){
                byte[] bytes = IoUtil.readBytes(is);
                builder.addFormDataPart("imageFile", "image.png",
                        RequestBody.create(MediaType.parse("multipart/form-data"), bytes));
            }
            if (StrUtil.isNotBlank(fileUrl)){
                builder.addFormDataPart("imageUrl",fileUrl);
            }
        }

        // A null or empty map adds nothing; otherwise fields are added in the map's iteration
        // order, so a LinkedHashMap keeps the caller's order.
        if (MapUtil.isNotEmpty(optionParams)){
            for (Map.Entry<String, String> entry : optionParams.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }

        }

        MultipartBody requestBody = builder.build();

        String sign = calcSign();

        Request request = new Request.Builder()
                .url(this.baseUrl + api)
                .header(ACCESS_KEY, this.accessKey)
                .header(SIGNATURE, sign)
                .post(requestBody)
                .build();
        return request;
    }

    @NotNull
    private Request buildApiRequest(String api, InputStream is, String fileUrl) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Blank means null, empty or whitespace only, so fileUrl "  " with a null stream is
        // rejected.
        if (is==null && StrUtil.isBlank(fileUrl)){
            throw new RageSdkException("缺少图片数据");
        }else {
            if (is!=null) {
                byte[] bytes = IoUtil.readBytes(is);
                builder.addFormDataPart("imageFile", "image.png",
                        RequestBody.create(MediaType.parse("multipart/form-data"), bytes));
            }
            if (StrUtil.isNotBlank(fileUrl)){
                builder.addFormDataPart("imageUrl",fileUrl);
            }
        }

        MultipartBody requestBody = builder.build();

        String sign = calcSign();

        Request request = new Request.Builder()
                .url(this.baseUrl + api)
                .header(ACCESS_KEY, this.accessKey)
                .header(SIGNATURE, sign)
                .post(requestBody)
                .build();
        return request;
    }


    /**
     * 自动生成签名信息
     * @return 以 secretKey 加密的 Base64 签名
     */
    public String calcSign(){
        // Builds "accessKey|uuid|millis", for example "ak|<random UUID>|<epoch milliseconds>"; %d
        // takes the long returned by toTimestamp, and String.formatted needs Java 15 or later.
        String content = "%s|%s|%d".formatted(this.accessKey, UUID.fastUUID().toString(), toTimestamp(LocalDateTime.now()));

        // The key is derived again on every call from secretKey and accessKey, so changes made
        // through the setters apply right away.
        AES aes = AesUtil.generateAesKey(this.secretKey, this.accessKey);
        // Returns the AES ciphertext of the content encoded as a Base64 string, which becomes the
        // Signature header value.
        return aes.encryptBase64(content);
    }

    /**
     * Interprets the time in the JVM's default zone; since LocalDateTime.now() also uses that
     * zone, the result is the current epoch milliseconds.
     */
    public long toTimestamp(LocalDateTime time){
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

}
