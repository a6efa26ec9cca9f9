// Stand-in for the host platform: the error codes that the project's code raises or checks.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode methodInvocation = new ErrorCode("bos.methodInvocation", "%s");
    public static final ErrorCode sql = new ErrorCode("bos.sql", "%s");
    public static final ErrorCode sQLRWTimeOut = new ErrorCode("bos.sQLRWTimeOut", "%s");
    public static final ErrorCode redisCacheOverMaxSize = new ErrorCode("bos.redisCacheOverMaxSize", "%s");

    private BosErrorCode() {
    }
}
