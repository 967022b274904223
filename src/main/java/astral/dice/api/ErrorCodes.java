/*
 * Integer status codes that handlers return and HttpHandler writes as the code field of each JSON
 * reply; zero means success.
 */
package astral.dice.api;

public class ErrorCodes {
    public static final int HANDLE_OK = 0;
    public static final int HANDLE_NOT_IMPLEMENTED = 114513;
    public static final int HANDLE_INTERNAL_ERROR = 114514;
    public static final int HANDLE_DICE_NOT_INITIALIZED = 114515;
    public static final int HANDLE_LEAK_PARAM = 114516;
}
