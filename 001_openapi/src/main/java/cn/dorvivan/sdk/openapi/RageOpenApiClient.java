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

    private String baseUrl;

    private String accessKey;

    private String secretKey;

    public final static String ACCESS_KEY = "AccessKey";

    public static final String SIGNATURE = "Signature";

    private OkHttpClient okHttpClient;

    public String getBaseUrl() {
        return baseUrl;
    }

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

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public RageOpenApiClient(String baseUrl, String accessKey, String secretKey) {
        this.baseUrl = baseUrl;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.okHttpClient = initClient();
    }

    private OkHttpClient initClient() {
        return new OkHttpClient
                .Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 皮肤检测
     *
     * @param is 图片数据
     * @return 结果json字符串
     * @throws IOException 异常信息
     */
    public String faceSkin(InputStream is, String fileUrl) throws IOException {
        Request request = buildApiRequest("/face/skin-pro", is, fileUrl, null);
        Call call = okHttpClient.newCall(request);
        Response response = call.execute();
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
        Request request = buildApiRequest("/face/tcm-analyse", is, fileUrl, optionParams);
        Call call = okHttpClient.newCall(request);
        Response response = call.execute();
        return response.body().string();
    }

    /**
     * 医疗图片分析
     *
     * @param is 图片数据
     * @return 结果json字符串
     * @throws IOException 异常信息
     */
    public String medical(InputStream is, String fileUrl) throws IOException {
        Request request = buildApiRequest("/medical", is, fileUrl, null);
        Call call = okHttpClient.newCall(request);
        Response response = call.execute();
        return response.body().string();
    }

    /**
     * 医疗影像分析
     * params 中的键值对应 apiBox 中《医疗影像分析》参数栏中英文标识符1:1 传参，多个可以用，拼接
     *
     * @param is           图片数据
     * @param optionParams 其他参数
     * @return 结果json字符串
     * @throws IOException 异常信息
     */
    public String medical(InputStream is, String fileUrl, Map<String, String> optionParams) throws IOException {
        Request request = buildApiRequest("/medical", is, fileUrl, optionParams);
        Call call = okHttpClient.newCall(request);
        Response response = call.execute();
        return response.body().string();
    }

    /**
     * 健康指标分析
     *
     * @param videoIs               视频文件，与videoUrl二选一（二选一即可）
     * @param videoUrl              视频文件的URL，与videoIs二选一（二选一即可）
     * @param height                身高
     * @param weight                体重
     * @param age                   年龄
     * @param gender                性别
     * @param redAvgArray           红色通道平均值数组
     * @param greenAvgArray         绿色通道平均值数组
     * @param blueAvgArray          蓝色通道平均值数组
     * @param durationInSeconds     持续秒数
     * @param deviceAbi             设备ABI
     * @param systemInfo            系统信息
     * @param brand                 品牌
     * @param platform              平台
     * @return 结果json字符串
     * @throws IOException 异常信息
     */
    public String healthAnalyse(InputStream videoIs, String videoUrl, Integer height, Integer weight, Integer age, Integer gender, double[] redAvgArray, double[] greenAvgArray, double[] blueAvgArray, Long durationInSeconds, String deviceAbi, String systemInfo, String brand, String platform) throws IOException {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        // 添加视频文件或URL（二选一即可）
        if (videoIs != null) {
            byte[] bytes = IoUtil.readBytes(videoIs);
            builder.addFormDataPart("videoFile", "video.mp4", RequestBody.create(MediaType.parse("multipart/form-data"), bytes));
        } else if (StrUtil.isNotBlank(videoUrl)) {
            builder.addFormDataPart("videoUrl", videoUrl);
        }

        // 添加RGB平均值数组
        if (redAvgArray != null && redAvgArray.length > 0) {
            // 将double数组转换为逗号分隔的字符串
            String redStr = Arrays.stream(redAvgArray)
                    .mapToObj(String::valueOf)
                    .collect(Collectors.joining(","));
            builder.addFormDataPart("redAvgArray", redStr);
        }
        if (greenAvgArray != null && greenAvgArray.length > 0) {
            // 将double数组转换为逗号分隔的字符串
            String greenStr = Arrays.stream(greenAvgArray)
                    .mapToObj(String::valueOf)
                    .collect(Collectors.joining(","));
            builder.addFormDataPart("greenAvgArray", greenStr);
        }
        if (blueAvgArray != null && blueAvgArray.length > 0) {
            // 将double数组转换为逗号分隔的字符串
            String blueStr = Arrays.stream(blueAvgArray)
                    .mapToObj(String::valueOf)
                    .collect(Collectors.joining(","));
            builder.addFormDataPart("blueAvgArray", blueStr);
        }

        // 添加持续时间
        if (durationInSeconds != null) {
            builder.addFormDataPart("durationInSeconds", String.valueOf(durationInSeconds));
        }

        // 添加其他参数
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

        // 添加设备信息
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

        String sign = calcSign();
        Request request = new Request.Builder().url(baseUrl + "/analyse")
                .header(ACCESS_KEY, accessKey)
                .header(SIGNATURE, sign)
                .post(builder.build())
                .build();
        Call call = okHttpClient.newCall(request);
        Response response = call.execute();
        return response.body().string();
    }


    /**
     * 舌诊分析
     * params 中的键值对应 apiBox 中《舌像分析》参数栏中英文标识符
     *
     * @param is 图片数据
     * @return 结果json字符串
     * @throws IOException 异常信息
     */
    public String tongueAnalyse(InputStream is, String fileUrl) throws IOException {
        Request request = buildApiRequest("/face/tongue", is, fileUrl, null);
        Call call = okHttpClient.newCall(request);
        Response response = call.execute();
        return response.body().string();
    }

    /**
     * 舌诊分析
     * params 中的键值对应 apiBox 中《舌像分析》参数栏中英文标识符
     *
     * @param is           图片数据
     * @param optionParams 其他可选参数
     * @return 结果json字符串
     * @throws IOException 异常信息
     */
    public String tongueAnalyse(InputStream is, String fileUrl, Map<String, String> optionParams) throws IOException {
        Request request = buildApiRequest("/face/tongue", is, fileUrl, optionParams);
        Call call = okHttpClient.newCall(request);
        Response response = call.execute();
        return response.body().string();
    }

    /**
     * 综合解读
     *
     * @param faceImageUrl     face相关参数(必填)
     * @param age              年龄
     * @param gender           性别
     * @param tongueImageUrl   tongue相关参数(选填)
     * @param customerIp       ip
     * @param province         用户省份
     * @param city             用户城市
     * @param skinInfo         皮肤信息
     * @param fallbackProvince 保底省份
     * @param fallbackCity     保底城市
     * @param displayRes       显示分辨率
     * @param alphaChannel     是否使用alpha通道
     * @param faceIdDetect     是否启用人脸识别
     * @param userGroup        用户分组
     * @return 结果json字符串
     * @throws IOException 异常信息
     */
    public String comprehensiveInterpretation(String faceImageUrl, String tongueImageUrl, Integer age,
                                              Integer gender, String customerIp, String province, String city,
                                              String skinInfo, String fallbackProvince, String fallbackCity,
                                              Integer displayRes, Integer alphaChannel, Boolean faceIdDetect,
                                              String userGroup) throws IOException {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        if (StrUtil.isBlank(faceImageUrl)) {
            throw new RageSdkException("缺少面部图片数据");
        }

        builder.addFormDataPart("faceImageUrl", faceImageUrl);

        if (StrUtil.isNotBlank(tongueImageUrl)) {
            builder.addFormDataPart("tongueImageUrl", tongueImageUrl);
        }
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
        if (faceIdDetect != null) {
            builder.addFormDataPart("faceIdDetect", String.valueOf(faceIdDetect));
        }
        if (StrUtil.isNotBlank(userGroup)) {
            builder.addFormDataPart("userGroup", userGroup);
        }

        String sign = calcSign();
        Request request = new Request.Builder().url(baseUrl + "/face/comprehensive-interpretation")
                .header(ACCESS_KEY, accessKey)
                .header(SIGNATURE, sign)
                .post(builder.build())
                .build();
        Call call = okHttpClient.newCall(request);
        Response response = call.execute();
        return response.body().string();
    }

    @NotNull
    private Request buildApiRequest(String api, InputStream is, String fileUrl, Map<String, String> optionParams) {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        if (is == null && StrUtil.isBlank(fileUrl)) {
            throw new RageSdkException("缺少图片数据");
        }
        if (is != null) {
            byte[] bytes = IoUtil.readBytes(is);
            builder.addFormDataPart("imageFile", "image.png", RequestBody.create(MediaType.parse("multipart/form-data"), bytes));
        }
        if (StrUtil.isNotBlank(fileUrl)) {
            builder.addFormDataPart("imageUrl", fileUrl);
        }
        if (MapUtil.isNotEmpty(optionParams)) {
            for (Map.Entry<String, String> entry : optionParams.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        final MultipartBody requestBody = builder.build();
        final String sign = calcSign();
        Request request = new Request.Builder().url(baseUrl + api)
                .header(ACCESS_KEY, accessKey)
                .header(SIGNATURE, sign)
                .post(requestBody)
                .build();
        return request;
    }

    public String calcSign() {
        final String content = String.format("%s|%s|%d", accessKey, UUID.fastUUID().toString(), toTimestamp(LocalDateTime.now()));
        final AES aes = AesUtil.generateAesKey(secretKey, accessKey);
        return aes.encryptBase64(content);
    }

    public long toTimestamp(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

}
