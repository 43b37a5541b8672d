/**
 * Unchecked error of the splash screen loader, raised when it is set up without a MIDlet.
 */
final class LoaderException extends RuntimeException {

	LoaderException(String msg) {
		super(msg);
	}
}
