/**
 * Runs AboutForm.checkVersion() on its own thread, started by "Update", so the blocking HTTP read
 * stays off the event thread.
 */
final class VersionChecker implements Runnable {

	VersionChecker(final AboutForm parent) {
	}

	public final void run() {
		AboutForm.checkVersion();
	}
}
