/**
 * Поток обновления индикатора проигрывания файла
 */
final class ProgressUpdater implements Runnable {

	/**
	 * Действие на запуске потока обновления
	 */
	public final void run() {
		// Устанавливаем максимум
		FileBrowser.getProgressGauge().setMaxValue((int) (FileBrowser.getPlayer().getDuration() / 1000000));
		// Цикл обновления индикатора
		while (FileBrowser.getPlayer() != null && FileBrowser.getPlayer().getState() != javax.microedition.media.Player.CLOSED) {
			// Player times are in microseconds, so dividing by 1000000 gives whole seconds, the
			// same unit as the maximum set above.
			FileBrowser.getProgressGauge().setValue((int) (FileBrowser.getPlayer().getMediaTime() / 1000000));
			FileBrowser.getProgressGauge().setLabel(FileBrowser.formatDuration(FileBrowser.getPlayer().getDuration()));
			try {
				// Polls once a second; the loop ends when the player is null or CLOSED.
				Thread.sleep(1000);
			} catch (Throwable e) {
			}
		}
		// Очищаем метку, счётчик и максимум
		FileBrowser.getProgressGauge().setLabel("");
		FileBrowser.getProgressGauge().setValue(0);
		// A maximum of 1 keeps the range positive for the next playback.
		FileBrowser.getProgressGauge().setMaxValue(1);
	}
}
