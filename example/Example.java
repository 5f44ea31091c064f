/*
 * 示例：用 RageOpenApiClient 调用面相皮肤检测并打印返回结果。
 * Arguments: baseUrl accessKey secretKey imagePath
 */

import cn.dorvivan.sdk.openapi.RageOpenApiClient;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes four positional arguments; fewer than four throw ArrayIndexOutOfBoundsException before any
 * request is made.
 */
public class Example {

    public static void main(String[] args) throws IOException {
        RageOpenApiClient client = new RageOpenApiClient(args[0], args[1], args[2]);
        try (InputStream is = new FileInputStream(args[3])) {
            // A null fileUrl sends only the image part. The reply body is printed whatever the
            // HTTP status.
            System.out.println(client.faceSkin(is, null));
        }
    }
}
