/*
 * Stand-in for the maker's core library (belvira), which cannot be had here: only the members
 * that belvira.controls calls, written from those callers.
 */
package belvira;

public class RasterException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final RasterExceptionCode code;

	public RasterException(RasterExceptionCode code) {
		super(code.name());
		this.code = code;
	}

	private RasterException(Throwable cause) {
		super(cause.getMessage(), cause);
		this.code = null;
	}

	/** The code the exception was made from; null for a wrapped throwable. */
	public RasterExceptionCode getCode() {
		return code;
	}

	/** A RasterException is returned as it is; anything else is wrapped. */
	public static RasterException fromThrowable(Throwable throwable) {
		return throwable instanceof RasterException ? (RasterException) throwable : new RasterException(throwable);
	}
}
