/*
 * Checked exception thrown by the paperless signing code; each constructor hands its message, its
 * cause or both straight to Exception.
 */
package cfca.sadk.paperless;

/**
 * 此类是无纸化签名对应的异常处理类
 * 
 */
public class PaperlessException extends Exception {
    private static final long serialVersionUID = -2756334697286717355L;

    public PaperlessException() {
    }

    public PaperlessException(String message) {
        super(message);
    }

    public PaperlessException(Throwable cause) {
        super(cause);
    }

    public PaperlessException(String message, Throwable cause) {
        super(message, cause);
    }

}
