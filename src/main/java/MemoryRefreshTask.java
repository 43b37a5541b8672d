import javax.microedition.lcdui.StringItem;

/**
 * Refreshes the Java memory figures (free, used, total) of the "Memory" form about once a second
 * while the form is shown, then drops its items.
 */
final class MemoryRefreshTask implements Runnable {

	MemoryRefreshTask(final FileBrowser browser) {
	}

	public final void run() {
		final Runtime r = Runtime.getRuntime();
		while (FileBrowser.isMemoryFormShown()) {
			final StringItem[] items = FileBrowser.getMemoryItems();
			if (items != null) {
				final long free = r.freeMemory(), total = r.totalMemory();
				items[0].setText(FileBrowser.formatSize(free, true));
				items[1].setText(FileBrowser.formatSize(total - free, true));
				items[2].setText(FileBrowser.formatSize(total, true));
			}
			try {
				Thread.sleep(1000);
			} catch (final Throwable t) {
			}
		}
		FileBrowser.clearMemoryItems(FileBrowser.getMemoryItems());
	}
}
