/*
 * Builds a theme package on its own thread. It walks every section's form fields and writes color
 * and duration values straight into the descriptor as attributes. Every other field is a file
 * path, which becomes a short entry name mapped to its source path, and set custom menu icons add
 * menu_item tags. With the first setting flag on, backgrounds whose size differs from the
 * full-screen canvas are rescaled into temporary files that replace their mapped sources. Finally
 * the descriptor, a bundled transparent image and every mapped file are written to the archive,
 * the temporaries are deleted, and the log receives each file's size, the total size and the exit
 * and back commands.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Builds the theme descriptor from the forms and icon paths and can rescale backgrounds.
 * Everything is packed into themesPath + themeName + ".nth" as a deflated zip. Progress shows on
 * two gauges; the result or error goes to the log form.
 */
final class ThemeWriterTask implements Runnable {
    private final String themeName;
    private final Gauge overallProgress;
    private final Gauge itemProgress;
    private final Form logForm;

    ThemeWriterTask(NokiaThemeBuilder midlet, String themeName, Gauge overallProgress, Gauge itemProgress, Form logForm) {
        this.themeName = themeName;
        this.overallProgress = overallProgress;
        this.itemProgress = itemProgress;
        this.logForm = logForm;
    }

    public final void run() {
        FileConnection file = null;
        OutputStream out = null;
        try {
            Hashtable items = new Hashtable();
            XmlDocument descriptor;
            (descriptor = new XmlDocument())
                    .addDeclaration("<!DOCTYPE theme PUBLIC \"-//NOKIA//DTD THEME 2.0//EN\" \"theme.dtd\">");
            XmlTag parent = descriptor.createTag("theme");
            parent.setAttribute("name", themeName);
            parent.setAttribute("version", "2.0");
            // The overall gauge counts sections and the item gauge counts fields in the current
            // section, and later phases reuse both with new labels.
            overallProgress.setMaxValue(NokiaThemeBuilder.getSectionKeys().length);
            for (int cnt = 0; cnt < NokiaThemeBuilder.getSectionKeys().length; cnt++) {
                itemProgress.setMaxValue(NokiaThemeBuilder.getFieldKeys()[cnt].length);
                XmlTag tag = descriptor.createTag(NokiaThemeBuilder.getSectionKeys()[cnt]);
                for (int i = 0; i < NokiaThemeBuilder.getFieldKeys()[cnt].length; i++) {
                    String str;
                    // Every field in the "colors" section and any field named "duration" holds a
                    // literal value, and all other fields hold paths, and empty fields are skipped
                    // in both cases.
                    if (NokiaThemeBuilder.getSectionKeys()[cnt].equals("colors") || NokiaThemeBuilder.getFieldKeys()[cnt][i]
                            .equals("duration")) {
                        if (!(str = ((TextField) NokiaThemeBuilder.getPropertyForms()[cnt].get(i)).getString()).equals("")) {
                            tag.setAttribute(NokiaThemeBuilder.getFieldKeys()[cnt][i], str);
                        }
                    } else if (!(str = ((TextField) NokiaThemeBuilder.getPropertyForms()[cnt].get(i)).getString()).equals("")) {
                        // The text after the last slash becomes the entry name, so "E:/img/bg.png"
                        // gives "bg.png".
                        String filename = str.substring(str.lastIndexOf('/') + 1, str.length());
                        // When an entry with that name already exists, the later field gets no
                        // attribute at all, even if it points to a different path.
                        if (!items.containsKey(filename)) {
                            items.put(filename, str);
                            tag.setAttribute(NokiaThemeBuilder.getFieldKeys()[cnt][i], filename);
                        }
                    }
                    itemProgress.setValue(i + 1);
                }
                // A section with no non-empty field is left out of the descriptor.
                if (tag.hasAttributes()) {
                    parent.appendChild(tag);
                }
                overallProgress.setValue(cnt + 1);
            }
            int iconCount = NokiaThemeBuilder.getCustomIconPaths().length;
            // Null slots are icons that are not set, and index i pairs each path with the menu key
            // at the same index. Unlike form fields, put here overwrites an existing entry of the
            // same name, so the later path wins.
            for (int i = 0; i < iconCount; i++) {
                if (NokiaThemeBuilder.getCustomIconPaths()[i] != null) {
                    XmlTag tag = descriptor.createTag("menu_item");
                    String filename = NokiaThemeBuilder.getCustomIconPaths()[i].substring(
                            NokiaThemeBuilder.getCustomIconPaths()[i].lastIndexOf('/') + 1,
                            NokiaThemeBuilder.getCustomIconPaths()[i].length());
                    items.put(filename, NokiaThemeBuilder.getCustomIconPaths()[i]);
                    tag.setAttribute("item_id", NokiaThemeBuilder.getMenuIconKeys()[i]);
                    tag.setAttribute("grid_view_icon", filename);
                    parent.appendChild(tag);
                }
            }
            XmlTag tag;
            // display="main" is added only when a colors tag was actually appended.
            if ((tag = parent.findChild("colors")) != null) {
                tag.setAttribute("display", "main");
            }
            // Temporary files holding scaled backgrounds, removed once the theme is written
            Stack files = new Stack();
            // Without a background section an empty one is created, so the transparent-area
            // attributes below always have a tag, and scaling runs only when the section exists
            // and flag 0 is set.
            if ((tag = parent.findChild("background")) == null) {
                tag = descriptor.createTag("background");
                parent.appendChild(tag);
            } else if (NokiaThemeBuilder.getSettingFlags()[0]) {
                Image background;
                // Full-screen mode is set before the size is read, so the target size is the whole
                // screen, for example 240x320.
                ScreenProbeCanvas probeCanvas = new ScreenProbeCanvas(this);
                probeCanvas.setFullScreenMode(true);
                int scaledHeight = probeCanvas.getHeight(), scaledWidth = probeCanvas.getWidth();
                String backgrounds[] = {"main_default_bg", "second_default_bg", "grid_menu_bg"};
                overallProgress.setLabel("Масштабирование");
                overallProgress.setMaxValue(backgrounds.length);
                for (int cnt = 0; cnt < backgrounds.length; cnt++) {
                    String bgPath;
                    // The attribute holds the entry name, and items maps it back to the source
                    // path to open.
                    if ((bgPath = tag.getAttribute(backgrounds[cnt])) != null) {
                        FileConnection bgFile = (FileConnection) Connector.open(
                                "file:///" + items.get(bgPath), Connector.READ);
                        InputStream bgStream = bgFile.openInputStream();
                        background = Image.createImage(bgStream);
                        bgStream.close();
                        itemProgress.setLabel(bgPath);
                        itemProgress.setMaxValue(1);
                        itemProgress.setValue(0);
                        // An image that is already screen-sized keeps its original file as the
                        // entry.
                        if (background.getWidth() != scaledWidth || background.getHeight() != scaledHeight) {
                            // A name not ending in ".png" is renamed by replacing everything after
                            // its last dot, so "bg.jpg" becomes "bg.png", and a name without a dot
                            // becomes just "png".
                            if (!bgPath.endsWith(".png")) {
                                items.remove(bgPath);
                                bgPath = bgPath.substring(0, bgPath.lastIndexOf('.') + 1) + "png";
                                tag.setAttribute(backgrounds[cnt], bgPath);
                            }
                            Image scaled = NokiaThemeBuilder.scaleImage(background, scaledWidth, scaledHeight);
                            String tempPath = bgFile.getPath();
                            // The temp file sits in the source's directory, with the leading slash
                            // dropped and the current milliseconds added, giving a path like
                            // "E:/img/<millis>.tmp".
                            tempPath = tempPath.substring(1) + System.currentTimeMillis() + ".tmp";
                            items.remove(bgPath);
                            // The entry (renamed to .png above when it was not one) now comes from
                            // the scaled temp file.
                            items.put(bgPath, tempPath);
                            // The path is recorded so the cleanup loop can delete the file after
                            // it has been zipped.
                            files.push(tempPath);
                            FileConnection f = (FileConnection) Connector.open("file:///" + tempPath, Connector.READ_WRITE);
                            // A leftover file with the same name is deleted first, because create
                            // fails on an existing file.
                            if (f.exists()) {
                                f.delete();
                            }
                            f.create();
                            OutputStream os = f.openOutputStream();
                            os.write(ImageEncoder.encode(scaled, itemProgress));
                            os.close();
                            f.close();
                        }
                        bgFile.close();
                    }
                    overallProgress.setValue(cnt + 1);
                }
            }
            // Both idle areas always point at the bundled transparent image, which is written as
            // its own entry below.
            tag.setAttribute("idle_status_area_bg", "transparent.png");
            tag.setAttribute("idle_softkey_area_bg", "transparent.png");
            overallProgress.setLabel("Добавление файлов");
            overallProgress.setValue(0);
            // The maximum stays at least 1 even when no files were collected.
            overallProgress.setMaxValue(items.isEmpty() ? 1 : items.size());
            int i = 0;
            // The two enumerations are advanced together below, pairing each name with the path at
            // the same position.
            Enumeration keys = items.keys();
            Enumeration elements = items.elements();
            // An existing theme with the same name is replaced.
            if ((file = (FileConnection) Connector.open(FileBrowser.themesPath + themeName + ".nth", Connector.READ_WRITE)).exists())
                file.delete();
            file.create();
            out = file.openOutputStream();
            final ZipWriter zout = new ZipWriter(out);
            // Level 9 is the strongest compression.
            zout.setMethod(ZipWriter.DEFLATED);
            zout.setLevel(9);
            zout.setComment("Theme created by NokiaThemeBuilder, v2.0\n(c) Acme Studio, 2012\nhttp://acme.example");
            ZipEntry entry;
            (entry = new ZipEntry("theme_descriptor.xml")).setMethod(ZipWriter.DEFLATED);
            zout.putEntry(entry);
            byte[] bytes = descriptor.toXmlString().getBytes("UTF-8");
            zout.write(bytes, 0, bytes.length);
            zout.closeEntry();
            entry = new ZipEntry("transparent.png");
            entry.setMethod(ZipWriter.DEFLATED);
            zout.putEntry(entry);
            InputStream is = getClass().getResourceAsStream("/images/transparent.png");
            // The bundled image is read in a single call, into a buffer sized by available().
            bytes = new byte[is.available()];
            is.read(bytes);
            is.close();
            zout.write(bytes, 0, bytes.length);
            zout.closeEntry();
            final Runtime r = Runtime.getRuntime();
            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                String path = (String) elements.nextElement();
                itemProgress.setLabel("Файл: " + name);
                itemProgress.setValue(0);
                itemProgress.setMaxValue(1);
                FileConnection fconn = (FileConnection) Connector.open("file:///" + path, Connector.READ);
                zout.putEntry(new ZipEntry(name));
                // A file that fits in free heap is read whole, and anything larger is copied in
                // chunks.
                final long length = fconn.fileSize();
                long memory = r.freeMemory();
                int count = 0;
                is = fconn.openInputStream();
                if (memory < length) {
                    // File does not fit into the heap: copy it in chunks sized to the free memory
                    itemProgress.setLabel("0% (" + name + ")");
                    itemProgress.setMaxValue(100);
                    while (is.available() > 0) {
                        // The loop waits in 500 ms steps until more than 10240 bytes are free, and
                        // each chunk takes all free memory beyond that margin, so 60000 free bytes
                        // give a 49760-byte buffer.
                        while ((memory = r.freeMemory()) - 10240L <= 0L) {
                            try {
                                Thread.sleep(500L);
                            } catch (Throwable t) {
                            }
                        }
                        byte[] chunk = new byte[(int) (memory - 10240L)];
                        WeakReference buffer = new WeakReference(chunk);
                        byte[] data = (byte[]) buffer.get();
                        int j = is.read(data);
                        zout.write(data, 0, j);
                        buffer.clear();
                        // The percentage is bytes copied so far over the file size, so 3000 of
                        // 12000 gives 25.
                        int percent = (int) ((float) (count += j) / length * 100f);
                        itemProgress.setLabel(percent + "% (" + name + ")");
                        itemProgress.setValue(percent);
                    }
                    itemProgress.setLabel("Добавление: 100%");
                } else {
                    bytes = new byte[(int) length];
                    is.read(bytes);
                    zout.write(bytes, 0, bytes.length);
                    itemProgress.setValue(1);
                }
                // The line is logged only after the entry's content has been written.
                logForm.append(name + " (" + FileBrowser.formatSize(length, false) + "): OK\n");
                is.close();
                fconn.close();
                zout.closeEntry();
                overallProgress.setValue(++i);
                try {
                    // Each file is followed by a one-second pause.
                    Thread.sleep(1000L);
                } catch (Throwable t) {
                }
            }
            if (!files.empty()) {
                overallProgress.setLabel("Удаление временных файлов");
                overallProgress.setValue(0);
                overallProgress.setMaxValue(files.size());
                // Temp files are deleted only after every entry is written, since the loop above
                // reads from them.
                for (i = 0; i < files.size(); i++) {
                    FileConnection tmpFile = (FileConnection) Connector.open("file:///" +
                            files.elementAt(i), Connector.READ_WRITE);
                    if (tmpFile.exists())
                        tmpFile.delete();
                    tmpFile.close();
                    overallProgress.setValue(i + 1);
                }
            }
            // finish completes the archive before close, and the total size is read afterwards so
            // the log shows the final size.
            zout.finish();
            zout.close();
            overallProgress.setValue(1);
            overallProgress.setMaxValue(1);
            overallProgress.setLabel("Готово");
            itemProgress.setValue(1);
            itemProgress.setMaxValue(1);
            itemProgress.setLabel("");
            logForm.append("Тема: " + themeName + ".nth (" +
                    FileBrowser.formatSize(file.fileSize(), false) +
                           ")");
            logForm.addCommand(NokiaThemeBuilder.getExitAltCommand());
            logForm.addCommand(NokiaThemeBuilder.getBackCommand());
        } catch (Throwable t) {
            logForm.append("\nОшибка:\n" + t.toString());
            logForm.addCommand(NokiaThemeBuilder.getExitAltCommand());
            logForm.addCommand(NokiaThemeBuilder.getBackCommand());
        } finally {
            // The theme file's stream and connection are released on success and on error alike.
            try {
                if (out != null) out.close();
                if (file != null) file.close();
            } catch (Throwable t) {
            }
        }
    }
}
