import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m2g.SVGImage;
import javax.microedition.m2g.ScalableGraphics;

/**
 * Экспортер SVG-файла в PNG-файл
 */
final class SvgExporter implements Runnable {

	/**
	 * Индикатор прогресса работы
	 */
	private final Gauge progressGauge;

	/**
	 * Ссылка на форму журнала действий
	 */
	private final Form logForm;

	/**
	 * Ссылка на главную форму файлового менеджера
	 */
	private final FileBrowser mainForm;

	/**
	 * Конструктор экспортера
	 * 
	 * @param mainForm
	 *            ссылка на главную форму файлового менеджера
	 * @param progressGauge
	 *            индикатор прогресса работы
	 * @param logForm
	 *            ссылка на форму журнала действий
	 */
	SvgExporter(FileBrowser mainForm, Gauge progressGauge, Form logForm) {
		this.mainForm = mainForm;
		this.progressGauge = progressGauge;
		this.logForm = logForm;
	}

	/**
	 * Действие на запуске потока конвертирования из SVG в PNG
	 */
	public final void run() {
		FileConnection file = null;
		InputStream ins = null;
		OutputStream outs = null;
		try {
			// Откраваем файл
			// The source is the selected list entry inside the current directory, opened
			// read-only.
			file = (FileConnection) Connector.open(FileBrowser.getCurrentPath()
					.toString() + mainForm.getString(mainForm.getSelectedIndex()), Connector.READ);
			if (!file.exists()) throw new Exception("Файл не найден!");

			// Загружаем SVG-изображение
			SVGImage image = (SVGImage) SVGImage.createImage(ins = file.openInputStream(), null);

			// Отрисовываем его и кодируем в PNG
			Image img = Image.createImage(image.getViewportWidth(), image.getViewportHeight());
			// The target image has the SVG viewport's size, so rendering at 0,0 fills it exactly.
			Graphics g = img.getGraphics();
			ScalableGraphics sg = ScalableGraphics.createInstance();
			sg.bindTarget(g);
			progressGauge.setLabel("Рендеринг");
			sg.setRenderingQuality(ScalableGraphics.RENDERING_QUALITY_HIGH);
			sg.render(0, 0, image);
			// The image may only be encoded after the target is released.
			sg.releaseTarget();
			progressGauge.setLabel("Конвертирование");
			byte[] data = ImageEncoder.encode(img, progressGauge);
			progressGauge.setLabel("Сохранение");

			// Создаём новый файл png
			String fileName = FileBrowser.getCurrentPath().toString() + mainForm.getString(mainForm.getSelectedIndex());
			logForm.append(fileName + "\n" + FileBrowser.getCurrentPath().toString() + "\n");
			// Keeps everything up to and including the last dot, so "pic.svg" becomes "pic.png".
			fileName = new StringBuffer(fileName.substring(0, fileName.lastIndexOf('.') + 1)).append("png").toString();
			logForm.append(fileName + "\n");
			// The source's connection is closed before the variable takes the PNG's.
			file.close();
			file = (FileConnection) Connector.open(fileName, Connector.READ_WRITE);
			// FileConnection.create fails on an existing file, so an old PNG is deleted first.
			if (file.exists()) {
				logForm.append("перезапись файла " + file.getName());
				file.delete();
			}
			file.create();

			// Сохраняем в него изображение
			outs = file.openOutputStream();
			outs.write(data, 0, data.length);

			// Обновляем список файлов
			mainForm.commandAction(FileBrowser.getRefreshCommand(), FileBrowser.getInstance());
			// The refresh command above rereads the directory so the new PNG shows up before the
			// list is shown again.
			FileBrowser.getDisplay().setCurrent(FileBrowser.getInstance());
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError must be caught ahead of Throwable to get its own message.
			logForm.deleteAll();
			logForm.append("Нехватает памяти");
			// Gives the user a way out of the log form after a failure.
			logForm.addCommand(FileBrowser.getBackCommand());
		} catch (Throwable e) {
			logForm.deleteAll();
			logForm.append("Ошибка:\n" + e.getMessage());
			logForm.addCommand(FileBrowser.getBackCommand());
		} finally {
			// The streams and the open connection are released on success and on failure.
			try {
				if (ins != null) ins.close();
				if (outs != null) outs.close();
				if (file != null) file.close();
			} catch (IOException e) {
			}
		}
	}
}
