/*
 * An unchecked exception that carries only a message string.
 */
package cn.dorvivan.sdk.openapi;

public class RageSdkException extends RuntimeException {

    public RageSdkException(String message) {
        super(message);
    }

}
