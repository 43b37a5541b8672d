/*
 * Browses device folders for image, audio or theme files in one list screen and passes the chosen
 * file's full URL to NokiaThemeBuilder.setSelectedPath. listFolder shows either the roots list
 * (memory card and the fileconn.dir system folders) or one folder, which it reads through
 * FileConnection or rebuilds from entryCache, and then resets the commands for that level.
 * commandAction moves currentPath, rootPrefix and the inRootLevel/atTopLevel pair and lists again.
 * It also drives the rename, delete, new-folder, memory, properties, image and audio screens. All
 * state is static and reached through instance, so the constructor must run first; it loads
 * entryCache from a RecordStore, and saveCache writes it back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * One object serves as the list screen and as the listener for its own commands, the buttons on
 * the image and audio forms, the volume gauge, file system root changes and player events.
 */
public final class FileBrowser extends List
implements
    FileSystemListener,
    CommandListener,
    ItemCommandListener,
    ItemStateListener,
    PlayerListener
{
    //системные каталоги из свойств fileconn.dir.*
    private static String[] rootPaths =
    {
        System.getProperty("fileconn.dir.photos"),
        System.getProperty("fileconn.dir.videos"),
        System.getProperty("fileconn.dir.music"),
        System.getProperty("fileconn.dir.themes"),
        System.getProperty("fileconn.dir.graphics"),
        System.getProperty("fileconn.dir.tones"),
        System.getProperty("fileconn.dir.recordings"),
    };

    //последние использованные эти каталоги
    static String themesPath, photosPath, musicPath;

    /**
     * The icon target size is the display's preferred list-element image size. These two fields
     * must stay declared above icons, memoryCardIcon and predefinedIcons, because static fields
     * are set in textual order and loadIcon reads them; read any earlier, they would still be 0.
     */
    private static final int thumbWidth = NokiaThemeBuilder.display.getBestImageWidth(Display.LIST_ELEMENT);
    private static final int thumbHeight = NokiaThemeBuilder.display.getBestImageHeight(Display.LIST_ELEMENT);

    //поддержка форматов для разных типов файлов
    private static final String[][] fileExtensions =
    {
        //изображения
        new String[] { ".png", ".jpg", ".jpeg", ".gif", ".swf", ".svg", ".svgz", ".nfl" },

        //аудио
        new String[] { ".mp3", ".aac", ".wma", ".wav", ".mp4", ".mid", ".midi", ".amr", ".awb", ".mxmf" },

        //темы
        new String[] { ".nth" },
    };

    /**
     * The position of each icon is part of the saved cache format: saveCache stores an index into
     * this array and buildUi maps it back, so reordering or inserting entries changes what saved
     * entries show. Other methods here also use fixed indexes, 0 for folders, 6 while an image
     * loads and 7 after a failure.
     */
    private static final Image[] icons =
    {
        loadIcon("folders/folder"),
        loadIcon("files/icon_theme"),
        loadIcon("files/icon_image"),
        loadIcon("files/icon_record"),
        loadIcon("files/icon_audio"),
        loadIcon("files/icon_flash"),

        loadIcon("image_wait"),
        loadIcon("interrupted"),
    };

    /**Путь к карте памяти.*/
    private static final String memoryCardPath = System.getProperty("fileconn.dir.memorycard");

    /**Имя карты памяти.*/
    private static final String memoryCardName = parentFolderName("fileconn.dir.memorycard");

    /**Иконка карты памяти.*/
    private static final Image memoryCardIcon = loadIcon("folders/memory_card");

    /**Имена каталогов.*/
    private static final String[] predefinedNames =
    {
        parentFolderName("fileconn.dir.photos"),
        parentFolderName("fileconn.dir.videos"),
        parentFolderName("fileconn.dir.music"),
        parentFolderName("fileconn.dir.themes"),
        parentFolderName("fileconn.dir.graphics"),
        parentFolderName("fileconn.dir.tones"),
        parentFolderName("fileconn.dir.recordings"),
    };

    /**Иконки системных каталогов.*/
    private static final Image[] predefinedIcons =
    {
        loadIcon("folders/predefphotos"),
        loadIcon("folders/predefvideos"),
        loadIcon("folders/predefmusic"),
        loadIcon("folders/predefthemes"),
        loadIcon("folders/predefgraphics"),
        loadIcon("folders/predeftones"),
        loadIcon("folders/predefrecordings"),
    };

    //выбрасывается, если каталог не существует
    private static final Exception pathNotFound = new Exception("Path not found");

    //================================== ПЕРЕМЕННЫЕ/ОБЪЕКТЫ ==================================
    /**Тип файлов, показываемых менеджером: 0 - изображения, 1 - аудио, 2 - темы.*/
    private static byte fileType = 2;

    /**Тип, передаваемый при выборе папки в режиме выбора.*/
    private static byte pickerType;

    /**Наличие карты памяти среди корней файловой системы.
     * Допустимые состояния:
     * <ul>
     * <li/>-1 (ещё не проверялось);
     * <li/> 0 (карты памяти нет);
     * <li/> 1 (карта памяти есть).
     * </ul>
     *
     * @see #refreshRoots()
     */
    private static byte rootsState = -1;

    /**Вместе с {@link #atTopLevel} задаёт уровень: оба {@code true} - список корневых каталогов.
     *
     * @see #atTopLevel
     */
    private static boolean inRootLevel = true;

    /**Менеджер находится в начале открытого раздела (карты памяти или системного каталога).
     *
     * @see #inRootLevel
     */
    private static boolean atTopLevel = true;

    /**Режим выбора папки.*/
    private static boolean pickerMode;

    /**Информация о памяти открыта, если {@code true}.*/
    private static boolean memoryFormShown;

    /**Режим переименования, если {@code true}.*/
    private static boolean renaming;

    /**Предупреждение уже было показано, если {@code true}.*/
    private static boolean warnedLarge;

    /**Показывать предупреждения о больших файлах и флеш-файлах, если {@code true}.
     *
     * @see #setWarningsEnabled(boolean)
     */
    private static boolean warningsEnabled = true;

    /**
     * Screen restored when the browser is left through Back on the roots list, through Cancel on
     * the list, or when a file is chosen.
     */
    private static Displayable previousScreen;

    /**Единственный экземпляр файлового менеджера.*/
    private static FileBrowser instance = null;

    /**
     * The same Display that the icon sizes were taken from.
     */
    private static final Display display = NokiaThemeBuilder.display;

    /**Текущий открытый каталог.*/
    private static StringBuffer currentPath = new StringBuffer();

    /**Путь к началу открытого раздела (карты памяти или системного каталога).*/
    private static StringBuffer rootPrefix = new StringBuffer();

    //======================================== КОМАНДЫ ========================================

    private static final Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * Also used as the list's select command and as the Continue choice on the large-file and
     * flash warnings. commandAction lets it pass the Alert branch, so the open branch runs again
     * for the same selected row.
     */
    private static final Command openCommand = new Command("Open", Command.OK, 1);
    private static final Command refreshCommand = new Command("Refresh", Command.SCREEN, 1);
    private static final Command mainMenuCommand = new Command("Main Menu", Command.SCREEN, 1);
    /**
     * In picker mode these two send a folder path, either the selected row or the current folder,
     * to NokiaThemeBuilder.setPathField together with pickerType.
     */
    private static final Command selectFolderCommand = new Command("The specified folder", Command.SCREEN, 1);
    private static final Command selectCurrentCommand = new Command("Current. folder", Command.SCREEN, 1);
    private static final Command cancelCommand = new Command("Cancel", Command.SCREEN, 1);
    private static final Command memoryCommand = new Command("Memory", Command.SCREEN, 1);
    private static final Command fileCommand = new Command("File", Command.SCREEN, 1);
    /**
     * Confirms the text boxes and the remove alert. playerUpdate also passes it when it moves to
     * the next track, though the item handler ignores which command arrived.
     */
    private static final Command yesCommand = new Command("Yes", Command.OK, 1);
    private static final Command reviewCommand = new Command("Review", Command.SCREEN, 1);
    private static final Command listenCommand = new Command("Listen", Command.SCREEN, 1);
    private static final Command propertiesCommand = new Command("Properties", Command.SCREEN, 1);

    //=================================== ПРОЧИЕ ТЕХ. ДАННЫЕ ===================================
    /**Кэш списков каталогов: ключ - путь ({@code String}), значение - {@code Vector} из {@code FileEntry}.*/
    private static Hashtable entryCache = new Hashtable();

    /**
     * Built fresh each time the memory screen opens and holds only the three Java memory rows;
     * getMemoryItems exposes them and clearMemoryItems drops them.
     */
    private static StringItem[] memoryItems;

    /**
     * Each form has its own button items because an LCDUI Item can belong to only one Form at a
     * time.
     */
    private static final StringItem imageNextItem = new StringItem("", ">>", StringItem.BUTTON);
    private static final StringItem imagePrevItem = new StringItem("", "<<", StringItem.BUTTON);

    private static final StringItem audioNextItem = new StringItem("", ">>", StringItem.BUTTON);
    private static final StringItem audioPrevItem = new StringItem("", "<<", StringItem.BUTTON);

    /**
     * The rows are Rename, Remove and New Folder, plus a Convert row at index 3 that is added only
     * for SVG files; the switch in commandAction depends on this order.
     */
    private static final List fileActionList = new List("File", List.IMPLICIT);

    private static final Form imageForm = new Form("View images");
    private static final Form audioForm = new Form("Audio Player");

    /**
     * Starts with the failure icon until showImage sets the waiting icon.
     */
    private static final ImageItem imageItem = new ImageItem("", icons[7], ImageItem.LAYOUT_CENTER, "");

    private static final StringItem imageStatusItem = new StringItem("", "");
    private static final StringItem audioStatusItem = new StringItem("", "");

    private static final StringItem artistItem = new StringItem("Artist:", "");
    private static final StringItem titleItem = new StringItem("Title:", "");
    private static final StringItem albumItem = new StringItem("Album:", "");
    private static final StringItem fileNameItem = new StringItem("File:", "");
    /**
     * Interactive, with a range of 0 to 100 starting at 80. The value is passed unchanged to
     * VolumeControl.setLevel, which uses the same 0 to 100 scale.
     */
    private static final Gauge volumeGauge = new Gauge("Volume:", true, 100, 80);
    /**
     * Maximum 1 as built; exposed through getProgressGauge.
     */
    private static final Gauge progressGauge = new Gauge("", true, 1, 0);

    private static VolumeControl volumeControl;
    /**
     * At most one player exists: playAudio closes the previous one before it creates the next, and
     * Back from the audio form closes it and clears the field.
     */
    private static Player player;

    private static final StringItem stopItem = new StringItem("", "stop", StringItem.BUTTON);
    private static final StringItem playItem = new StringItem("", "Play.", StringItem.BUTTON);

    //==========================================================================================

    public FileBrowser()
    {
        // IMPLICIT list with an empty title; buildUi then wires up all shared screens.
        super("", List.IMPLICIT);
        buildUi();
    }

    private void buildUi()
    {
        Command command;

        // Set first, because every static helper, such as listFolder and showImage, works through
        // instance.
        instance = this;

        // The remembered folders start at the system photo, music and theme folders. They are
        // replaced whenever a file is chosen while the browser is in that mode.
        photosPath = rootPaths[0];
        musicPath = rootPaths[2];
        themesPath = rootPaths[3];

        fileActionList.append("Rename", null);
        fileActionList.append("Remove", null);
        fileActionList.append("New Folder", null);
        fileActionList.addCommand(backCommand);
        fileActionList.setCommandListener(this);

        volumeGauge.setItemCommandListener(this);
        volumeGauge.setLayout(Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_AFTER);

        // The same two Command objects serve the previous and next buttons of both forms;
        // commandAction(Command, Item) tells them apart by the item, not by the command.
        command = new Command("Previous results.", Command.OK, 1);
        Command nextCommand = new Command("Further", Command.OK, 1);

        imagePrevItem.setLayout(Item.LAYOUT_CENTER);
        imagePrevItem.addCommand(command);
        imagePrevItem.setItemCommandListener(this);

        imageNextItem.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_AFTER);
        imageNextItem.addCommand(nextCommand);
        imageNextItem.setItemCommandListener(this);

        audioPrevItem.setLayout(Item.LAYOUT_CENTER);
        audioPrevItem.addCommand(command);
        audioPrevItem.setItemCommandListener(this);

        audioNextItem.setLayout(Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_AFTER);
        audioNextItem.addCommand(nextCommand);
        audioNextItem.setItemCommandListener(this);

        imageForm.append(imagePrevItem);
        imageForm.append(imageNextItem);
        imageForm.append(imageItem);
        imageForm.append(imageStatusItem);
        imageForm.addCommand(backCommand);
        imageForm.setCommandListener(this);

        artistItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        artistItem.setFont(Font.getFont(Font.getDefaultFont().getFace(), Font.getDefaultFont().getStyle(), Font.SIZE_LARGE));

        albumItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        albumItem.setFont(Font.getFont(Font.getDefaultFont().getFace(), Font.getDefaultFont().getStyle(), Font.SIZE_LARGE));

        titleItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        titleItem.setFont(Font.getFont(Font.getDefaultFont().getFace(), Font.getDefaultFont().getStyle(), Font.SIZE_LARGE));

        fileNameItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        fileNameItem.setFont(Font.getFont(Font.getDefaultFont().getFace(), Font.getDefaultFont().getStyle(), Font.SIZE_MEDIUM));
        // One default command makes selecting either the stop or the play button deliver an item
        // command.
        command = new Command("Press", Command.OK, 1);

        stopItem.setDefaultCommand(command);
        stopItem.setItemCommandListener(this);
        playItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        playItem.setDefaultCommand(command);
        playItem.setItemCommandListener(this);

        audioForm.append(audioPrevItem);
        audioForm.append(audioNextItem);
        audioForm.append(stopItem);
        audioForm.append(playItem);
        audioForm.append(progressGauge);
        audioForm.append(volumeGauge);
        audioForm.append(audioStatusItem);
        audioForm.append(fileNameItem);
        // The spacer, one default-font line high, separates the file name from the metadata rows.
        audioForm.append(new Spacer(audioForm.getWidth(), Font.getDefaultFont().getHeight()));
        audioForm.append(artistItem);
        audioForm.append(albumItem);
        audioForm.append(titleItem);
        audioForm.addCommand(backCommand);
        audioForm.setCommandListener(this);
        // Lets volume gauge changes reach itemStateChanged.
        audioForm.setItemStateListener(this);

        setCommandListener(this);
        // Card insertions and removals arrive in rootChanged.
        FileSystemRegistry.addFileSystemListener(this);

        //загрузка кэша списков из RecordStore
        try
        {
            // Opening without create makes a missing store throw; the catch below ignores it and
            // the cache stays empty. Record 1 holds the whole cache written by saveCache. It is a
            // series of groups, each a UTF folder URL and an int entry count, then for every entry
            // a UTF name, an int index into icons and a type byte, read until the stream is
            // exhausted.
            RecordStore rs = RecordStore.openRecordStore("NTB_FilSystem_Cache_v2.0", false);
            byte[] data = rs.getRecord(1);

            if(data != null)
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // Replaced before reading, so a failure partway keeps every folder whose entries
                // were read in full. A saved icon index of -1 makes the array lookup throw and
                // ends the load there.
                entryCache = new Hashtable();

                while(dis.available() > 0)
                {
                    String key = dis.readUTF();
                    Vector vc = new Vector();

                    for(int index = 0, len = dis.readInt(); index < len; index++)
                    {
                        vc.addElement(
                            new FileEntry(dis.readUTF(), icons[dis.readInt()], dis.readByte())
                            );
                    }

                    entryCache.put(key, vc);
                }
            }

            rs.closeRecordStore();
        }
        catch (Throwable e) {/*ignore loading fails*/}
    }

    /**@return индекс для иконки в {@code icons}, или {@code -1}, если элемент не найден.*/
    private static int indexOfIcon(Image icon)
    {
        // Compares by reference, which works because every FileEntry icon is taken from this
        // array; an image not in the array yields -1.
        for(int a=0; a < icons.length; a++)
        {
            if(icons[a] == icon)
            {
                return a;
            }
        }

        return -1; //не найден
    }

    static void saveCache()
    {
        try
        {
            // Keys and values are walked side by side, which relies on the table's two
            // enumerations visiting entries in the same order; the loop ends when either one runs
            // out.
            Enumeration keys = entryCache.keys(), values = entryCache.elements();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            RecordStore rs;

            while(keys.hasMoreElements() && values.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                Vector vc = (Vector) values.nextElement();

                dos.writeUTF(key);
                dos.writeInt(vc.size());

                for(int a=0, size = vc.size(); a < size; a++)
                {
                    FileEntry fe = (FileEntry) vc.elementAt(a);
                    dos.writeUTF(fe.name);
                    dos.writeInt(indexOfIcon(fe.icon));
                    dos.writeByte(fe.type);
                }
            }

            byte[] data = baos.toByteArray();

            // Record 1 of the existing store is overwritten. If the store or the record is
            // missing, the store is created and the data added; in a new store that first record
            // gets ID 1, the one buildUi reads.
            try
            {
                rs = RecordStore.openRecordStore("NTB_FilSystem_Cache_v2.0", false);
                rs.setRecord(1, data, 0, data.length);
            }
            catch(Throwable te)
            {
                rs = RecordStore.openRecordStore("NTB_FilSystem_Cache_v2.0", true);
                rs.addRecord(data, 0, data.length);
            }

            if(rs != null)
            {
                rs.closeRecordStore();
            }
        }
        catch(Throwable e)
        {
            // Any failure goes to NokiaThemeBuilder.reportError instead of being thrown.
            NokiaThemeBuilder.reportError(e);
        }
    }

    //==========================================================================================

    private static Image loadIcon(String name)
    {
        try
        {
            // An icon that already matches the thumbnail size in either dimension is returned as
            // is. Others are scaled to thumbWidth, keeping the aspect ratio, so a 32 by 24 icon
            // with thumbWidth 16 becomes 16 by 12. Any failure, including a zero-width image in
            // the division, returns null, and the list row then has no icon.
            Image icon = NokiaThemeBuilder.loadIcon(name);

            if(icon.getWidth() == thumbWidth || icon.getHeight() == thumbHeight)
            {
                return icon;
            }

            else
            {
                return NokiaThemeBuilder.scaleImage(icon, thumbWidth, icon.getHeight() * thumbWidth / icon.getWidth());
            }
        }
        catch(Throwable e)
        {
        }

        return null;
    }

    private static Image iconForFile(String file)
    {
        // The icon follows the browser's current fileType, not the file's own extension list, so
        // in theme mode every file gets the theme icon.
        switch(fileType)
        {
            case 0: //изображения
                return (file.endsWith(".swf") || file.endsWith(".nfl")) ? icons[5] : icons[2];

            case 1: //аудио
                return (file.endsWith(".amr") || file.endsWith(".awb")) ? icons[3] : icons[4];

            case 2: //темы
            {
                return icons[1];
            }

            default:
                // Reached only for a fileType outside 0 to 2.
                throw new IllegalArgumentException("Invalid arg for file browser");
        }
    }

    private static String parentFolderName(String dirProperty)
    {
        String val = System.getProperty(dirProperty);

        if(val == null)
        {
            return null;
        }

        // A URL ends in '/', so its last segment is cut first; a plain name is kept whole.
        int end = val.lastIndexOf('/');
        val = val.substring(0, end < 0 ? val.length() : end);
        return val.substring(val.lastIndexOf('/') + 1);
    }

    //==========================================================================================

    private static boolean isSupportedFile(String fileName)
    {
        // Only the extensions of the current fileType count here, unlike isMediaFile.
        return matchesType(fileName, fileType);
    }

    private static boolean matchesType(String fileName, int type)
    {
        // Lower-casing makes the match case-insensitive against the lower-case lists, so
        // "SONG.MP3" matches ".mp3". A type outside 0 to 2 makes the array lookup throw.
        fileName = fileName.toLowerCase();
        String[] extensions = fileExtensions[type];

        for(int a=0; a < extensions.length; a++)
        {
            if(fileName.endsWith(extensions[a]))
            {
                return true;
            }
        }

        return false;
    }


    private static boolean isMediaFile(String filename)
    {
        // Accepts an extension from any of the three lists, so a folder read in image mode still
        // caches its audio and theme files; listFolder shows only the rows of the current type.
        filename = filename.toLowerCase();

        for(int typeIndex=0; typeIndex < fileExtensions.length; typeIndex++)
        {
            for(int extIndex = 0; extIndex < fileExtensions[typeIndex].length; extIndex++)
            {
                if(filename.endsWith(fileExtensions[typeIndex][extIndex]))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private static String[] sortStrings(String[] strings)
    {
        // Shell sort in place that returns the same array. The gap starts at half the length and
        // then shrinks by a factor of 2.2, rounded down. A gap of 2 is forced to 1, because 2 /
        // 2.2 would round to 0 and skip the final gap-1 pass that completes the sort. For 10
        // strings the gaps are 5, 2 and 1. Ordering is String.compareTo, so upper-case names sort
        // before lower-case ones.
        int k = strings.length / 2;

        while(k > 0)
        {
            for(int a = k; a < strings.length; a++)
            {
                String t = strings[a];
                int b = a;

                while(b >= k)
                {
                    // Insertion along one gap chain: the held string t moves back k places while
                    // the element k positions before it is greater.
                    if(strings[b - k].compareTo(t) > 0)
                    {
                        strings[b] = strings[b - k];
                        strings[b - k] = t;

                        b-=k;
                    }
                    else
                        break;
                }
            }

            if(k == 2)
            {
                k = 1;
            }
            else
            {
                k = (int)Math.floor(k / 2.2);
            }
        }

        return strings;
    }

//==================================== РЕАЛИЗАЦИИ ИНТЕРФЕЙСОВ ====================================
    public final void commandAction(Command com, final Displayable displayable)
    {
        // Branch order matters. A TextBox is checked first, then any Alert except for the open
        // command, then the file action list, and only then the command itself. An error not
        // caught by an inner handler goes to reportError.
        try
        {
            if(displayable instanceof TextBox)
            {
                final TextBox inputBox = (TextBox) displayable;

                // One TextBox handler serves both rename and new folder. The renaming flag tells
                // them apart and is cleared before anything else, so Cancel on a rename also
                // resets it.
                if(renaming)
                {
                    renaming = false;

                    if(com == yesCommand)
                    {
                        try
                        {
                            FileConnection fc = (FileConnection) Connector.open(selectedUrl(), Connector.READ_WRITE);

                            // The new name is relative to the current folder. The refresh call
                            // below reads the folder again without the cache, so both the cached
                            // entries and the rows show the new name.
                            fc.rename(inputBox.getString());
                            fc.close();
                            // Calling this method with refreshCommand and the list as the source
                            // reaches the refresh branch.
                            commandAction(refreshCommand, this);
                            display.setCurrent(this);
                        }
                        catch(Throwable e)
                        {
                            showError("Error:" + e.toString());
                        }
                    }

                    else
                    {
                        //возврат в список файлов
                        display.setCurrent(this);
                    }
                }
                else if(com == yesCommand)
                {
                    try
                    {
                        // The trailing '/' makes this a directory URL for mkdir. An existing name
                        // raises the exception below, which ends in the error alert.
                        FileConnection fc = (FileConnection) Connector.open(
                            currentPath.toString() + inputBox.getString() + "/",
                            Connector.READ_WRITE);

                        if(!fc.exists())
                        {
                            fc.mkdir();
                            fc.close();
                            commandAction(refreshCommand, this);
                            display.setCurrent(this);
                        }
                        else
                        {
                            fc.close();
                            throw new Exception("the folder already there!");
                        }
                    }
                    catch(Throwable e)
                    {
                        showError("Error:" + e.toString());
                    }
                }

                else
                {
                    //возврат в список файлов
                    display.setCurrent(this);
                }
            }
            else if(displayable instanceof Alert && com != openCommand)
            {
                if(com == yesCommand)
                {
                    try
                    {
                        // delete removes only an empty folder.
                        FileConnection fc = (FileConnection) Connector.open(selectedUrl(), Connector.READ_WRITE);

                        fc.delete();
                        fc.close();
                        commandAction(refreshCommand, this);
                        display.setCurrent(this);
                    }
                    catch(Throwable e)
                    {
                        showError("Error:" + e.toString());
                    }
                }
                else
                {
                    //возврат в список файлов
                    display.setCurrent(this);
                }
            }
            else if(displayable == fileActionList && com != backCommand)
            {
                // The chosen row is the action; the file it applies to is still the selected row
                // of the browser list.
                switch(fileActionList.getSelectedIndex())
                {
                    case 0: //переименование
                    {
                        renaming = true;

                        // Prefilled with the current name, up to 255 characters.
                        TextBox tb = new TextBox("New name:", getString(getSelectedIndex()), 255, TextField.ANY);
                        tb.addCommand(yesCommand);
                        tb.addCommand(cancelCommand);
                        tb.setCommandListener(this);
                        display.setCurrent(tb);
                        return;
                    }

                    case 1: //remove
                    {
                        Alert alert = new Alert("Confirm", "Remove? " +
                                                getString(getSelectedIndex()), null, AlertType.WARNING);

                        alert.addCommand(yesCommand);
                        alert.addCommand(cancelCommand);
                        alert.setCommandListener(this);
                        display.setCurrent(alert);
                        return;
                    }

                    case 2: //new folder
                    {
                        TextBox tb = new TextBox("Folder name:", "", 255, TextField.ANY);
                        tb.addCommand(yesCommand);
                        tb.addCommand(cancelCommand);
                        tb.setCommandListener(this);
                        display.setCurrent(tb);
                        return;
                    }

                    case 3: //конвертирование SVG
                    {
                        // The conversion runs on its own thread while this progress form, listened
                        // to by the browser, stays on screen, so the event thread returns at once.
                        Form form = new Form("Saving ...");
                        Gauge gauge = new Gauge("Begin", false, 1, 0);
                        form.append(gauge);
                        form.setCommandListener(this);
                        display.setCurrent(form);

                        SvgToPngConverter converter = new SvgToPngConverter(this, gauge, form);

                        new Thread(converter).start();

                        return;
                    }
                }

                return;
            }
            else if(com == openCommand)
            {
                int index = getSelectedIndex();

                // Both flags true means the roots list is showing; row 0 is the memory card when
                // one was found, and the other rows follow the rootPaths that have a name.
                if(inRootLevel && atTopLevel)
                {
                    // Example with no card and no photos property: row 0 becomes index 1. The loop
                    // finds predefinedNames[0] null and moves the index to 2, so rootPaths[1]
                    // opens, which is the first folder actually shown.
                    if(rootsState != 1)
                    {
                        index++;
                    }

                    for(int a = 0; a < index; a++)
                    {
                        if(predefinedNames[a] == null)
                        {
                            index++;
                        }
                    }

                    switch(index)
                    {
                        case 0: //карта памяти
                            // The flag pair encodes the level. Both true is the roots list; false
                            // and true is the top of the card; true and false is anywhere inside a
                            // system folder; both false is below the card's top.
                            inRootLevel = false;
                            atTopLevel = true;  //начинаем с карты памяти

                            // rootPrefix marks the section start; Back walks up by path until it
                            // reaches it, and only then returns to the roots list.
                            rootPrefix = new StringBuffer(memoryCardPath);
                            browse(new StringBuffer(rootPrefix.toString()));
                            return;

                        default:
                            inRootLevel = true;
                            atTopLevel = false; //-1: первым идёт пункт карты памяти

                            rootPrefix = new StringBuffer(rootPaths[index - 1]);
                            browse(new StringBuffer(rootPrefix.toString()));

                            return;
                    }
                }
                else
                {
                    Vector vc;
                    FileEntry fileEntry;

                    //конечный файл либо каталог?
                    if(entryCache.containsKey(currentPath.toString()))
                    {
                        vc = (Vector) entryCache.get(currentPath.toString());
                        // Rows listed by listFolder are the cached folders followed by some of the
                        // cached files. A row index therefore lies inside the vector, and a file
                        // row lands on a non-folder entry, even when that entry is a different
                        // file.
                        fileEntry = (FileEntry) vc.elementAt(index);
                    }
                    else
                    {
                        fileEntry = null;
                    }

                    // Type 3 marks a folder; fileTypeOf gives 0 to 2 for files.
                    if(fileEntry == null || fileEntry.type == 3)
                    {
                        StringBuffer nextPath = (new StringBuffer(currentPath.toString()))
                                                .append(getString(index)).append('/');

                        if(atTopLevel)
                        {
                            atTopLevel = false;
                        }

                        browse(nextPath);
                    }
                    else
                    {
                        //файл; предупредить, если файл слишком большой
                        if(warningsEnabled)
                        {
                            // The row's own name is used: the cache also holds the files of the
                            // other types, which the list does not show, so only the leading
                            // folders share the row index with the cache.
                            FileConnection fc = (FileConnection) Connector.open(
                                currentPath.toString() + getString(index), Connector.READ);
                            long fileSize = fc.fileSize();
                            fc.close();

                            // 1048576 bytes is 1 MB. The first attempt on a larger file shows the
                            // prompt and sets warnedLarge. Continue runs this branch again, the
                            // prompt is skipped because warnedLarge is set, and the flag is
                            // cleared below before the file is accepted.
                            if(fileSize > 1048576)
                            {
                                if(!warnedLarge)
                                {
                                    warnedLarge = true;

                                    Alert alert = new Alert("Warning", "Large files slow down the work of the program and the application threads phone. Continue?",
                                                            null, null);

                                    alert.setTimeout(Alert.FOREVER);
                                    alert.setCommandListener(this);
                                    alert.addCommand(cancelCommand);
                                    alert.addCommand(openCommand);
                                    display.setCurrent(alert);
                                    return;
                                }
                            }
                            else
                            {
                                String name = getString(index);
                                boolean likeAFlash = name.endsWith(".swf") || name.endsWith(".nfl");

                                if(likeAFlash)
                                {
                                    int selectedRow = NokiaThemeBuilder.getNewThemeList().getSelectedIndex();
                                    boolean backgroundRow = selectedRow == 1 || selectedRow == 2 || selectedRow == 4;
                                    boolean animationRow = selectedRow == 9 || selectedRow == 10 || selectedRow == 11 || selectedRow == 12;

                                    //для этих пунктов флеш допустим без предупреждения
                                    if(!animationRow && !backgroundRow)
                                    {
                                        // The flash prompt shares warnedLarge with the size prompt
                                        // and works the same way.
                                        if(!warnedLarge)
                                        {
                                            warnedLarge = true;

                                            Alert alert = new Alert("Warning", "Setting the flash-video for this item may slow down the phone. Continue?",
                                                                    null, null);

                                            alert.setTimeout(Alert.FOREVER);
                                            alert.setCommandListener(this);
                                            alert.addCommand(cancelCommand);
                                            alert.addCommand(openCommand);
                                            display.setCurrent(alert);
                                            return;
                                        }
                                    }
                                }
                            }
                        }

                        // Cleared so the next file is checked again.
                        warnedLarge = false;

                        //запомнить каталог
                        switch(getFileType())
                        {
                            case 0:
                            {
                                photosPath = currentPath.toString();
                                break;
                            }

                            case 1:
                            {
                                musicPath = currentPath.toString();
                                break;
                            }

                            case 2:
                            {
                                themesPath = currentPath.toString();
                            }
                        }

                        // The same row as index.
                        String selected = new StringBuffer(currentPath.toString())
                                            .append(getString(getSelectedIndex())).toString();

                        // The screen shown before the browser comes back, then the chosen full path
                        // goes to NokiaThemeBuilder, whose crash screen, if any, stays on top.
                        display.setCurrent(previousScreen);
                        NokiaThemeBuilder.setSelectedPath(selected);
                    }
                }
            }
            else if(com == backCommand)
            {
                if(displayable != this)
                {
                    // Back from a sub-screen always returns to the list. It first undoes what that
                    // screen set up: the Convert row for an SVG file, the audio player, or the
                    // memory flag.
                    if(displayable == fileActionList)
                    {
                        String str = getString(getSelectedIndex());

                        if((str.endsWith(".svg") || str.endsWith(".svgz")) && fileActionList.size() > 3)
                        {
                            fileActionList.delete(3); //converter
                        }
                    }
                    else if(displayable == audioForm)
                    {
                        // Closing the player ends playback, and the null lets the next playAudio
                        // start without an old player.
                        if(player != null)
                        {
                            player.close();
                        }
                        player = null;
                    }
                    else if(memoryFormShown)
                    {
                        // Cleared so that isMemoryFormShown reports the memory screen as gone.
                        memoryFormShown = false;
                    }

                    display.setCurrent(this);
                }
                else
                {
                    // Back pressed on the list itself.
                    if(inRootLevel)
                    {
                        if(atTopLevel)
                        {
                            display.setCurrent(previousScreen);
                        }
                        else if(atTopLevel)
                        {
                            inRootLevel = true;
                            atTopLevel = true;
                            rootPrefix = new StringBuffer();
                            refreshRoots();
                            return;
                        }
                    }

                    String folderPath = currentPath.toString();
                    String shortPath = folderPath.substring(rootPrefix.length());
                    // Searching from length minus 2 skips the trailing '/'.
                    int index = shortPath.lastIndexOf('/', shortPath.length() - 2);
                    String selected;

                    if(index == -1)
                    {
                        if(shortPath.trim().equals(""))
                        {
                            atTopLevel = true;
                            inRootLevel = true;
                            refreshRoots();

                            // Listing the roots does not change currentPath, so it still holds the
                            // folder just left, and the matching system folder row is reselected by
                            // its name below, since rows shift without a card or a folder property.
                            folderPath = currentPath.toString();
                            selected = folderPath;

                            if(!folderPath.equals(memoryCardPath))
                            {
                                for(int a = 0, len = rootPaths.length; a < len; a++)
                                {
                                    if(folderPath.equals(rootPaths[a]))
                                    {
                                        selected = predefinedNames[a];
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Example: shortPath "a/" has no earlier '/', so the section start
                            // opens again and "a" is selected.
                            browse(new StringBuffer(rootPrefix.toString()));
                            selected = shortPath.substring(0, shortPath.length() - 1);
                        }
                    }
                    else
                    {
                        // The same search as index, so both mark the same '/'.
                        int lastIndex = shortPath.lastIndexOf('/', shortPath.length() - 2);

                        browse(new StringBuffer(rootPrefix.toString()).append(shortPath.substring(0, index + 1)));
                        selected = shortPath.substring(lastIndex + 1, shortPath.length() - 1);
                    }

                    // If no row matches, the default selection stays.
                    for(int a=0, len = size(); a < len; a++)
                    {
                        if(getString(a).equals(selected))
                        {
                            this.setSelectedIndex(a, true);
                            return;
                        }
                    }
                }
            }
            else if(com == refreshCommand)
            {
                // Refresh bypasses the cache and replaces this folder's entry.
                listFolder(currentPath, false);
            }
            else if(com == fileCommand)
            {
                // A "Convert" row left by an earlier File command goes, so the row is offered
                // only for the file selected now.
                if(fileActionList.size() > 3)
                {
                    fileActionList.delete(3);
                }

                try
                {
                    // Probes for the optional SVG API. Without it the ClassNotFoundException is
                    // caught and no Convert row is offered.
                    Class.forName("javax.microedition.m2g.SVGImage");

                    if(entryCache.containsKey(currentPath.toString()))
                    {
                        Vector vc = (Vector) entryCache.get(currentPath.toString());
                        FileEntry fileEntry = (FileEntry) vc.elementAt(getSelectedIndex());
                        String name;

                        //папки не конвертируются
                        if(fileEntry.type != 3 && ((name = getString(getSelectedIndex())).endsWith(".svg") || name.endsWith(".svgz")))
                        {
                            //only then show the command Convert
                            fileActionList.append("Convert", null);
                        }
                    }
                }
                catch(Throwable e)
                {
                    //без поддержки SVG конвертации нет
                }

                display.setCurrent(fileActionList);
            }

            else if(com == mainMenuCommand)
            {
                NokiaThemeBuilder.returnToMainMenu();
            }
            else if(com == selectFolderCommand)
            {
                // The selected row plus '/' is sent as the folder path.
                NokiaThemeBuilder.setPathField(
                    currentPath.toString() + getString(getSelectedIndex()) + "/", pickerType);
            }
            else if(com == selectCurrentCommand)
            {
                NokiaThemeBuilder.setPathField(currentPath.toString(), pickerType);
            }
            else if(com == cancelCommand)
            {
                // From the action list, Cancel returns to the browser. Since TextBox and Alert
                // cancels are handled above, Cancel anywhere else leaves the browser for
                // previousScreen.
                if(displayable == fileActionList)
                {
                    display.setCurrent(this); //возврат в список файлов
                }
                else
                {
                    display.setCurrent(previousScreen);
                }
            }

            else if(com == memoryCommand)
            {
                Form memoryForm = new Form("");

                long[] sizes;

                //0-2: память Java, 3-5: память телефона, 6-8: карта памяти
                if(rootsState == 1)
                {
                    sizes = new long[9];
                }
                else
                {
                    sizes = new long[6];
                }

                try
                {
                    Runtime r = Runtime.getRuntime();

                    sizes[0] = r.freeMemory();    //сразу в байтах
                    sizes[2] = r.totalMemory();
                    // Used Java memory is total minus free.
                    sizes[1] = sizes[2] - sizes[0];

                    //корень диска, на котором лежит первый системный каталог
                    FileConnection fc = (FileConnection)
                        Connector.open(rootPaths[0].substring(0, rootPaths[0].indexOf('/', 9) + 1), Connector.READ);

                    sizes[3] = fc.availableSize();
                    sizes[4] = fc.usedSize();
                    sizes[5] = fc.totalSize();
                    fc.close();

                    if(rootsState == 1)
                    {
                        fc = (FileConnection)
                            Connector.open(memoryCardPath.substring(0, memoryCardPath.indexOf('/', 9) + 1),
                                        Connector.READ);

                        sizes[6] = fc.availableSize();
                        sizes[7] = fc.usedSize();
                        sizes[8] = fc.totalSize();
                        fc.close();
                    }
                }
                catch(Throwable e)
                {
                }

                // Only the three Java rows are kept for later access; the storage rows are local.
                memoryItems = new StringItem[3];

                Font infoFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

                memoryForm.append("Java Memory");

                //free
                memoryItems[0] = new StringItem("free:", formatSize(sizes[0], true));
                memoryItems[0].setFont(infoFont);
                memoryForm.append(memoryItems[0]);

                //used
                memoryItems[1] = new StringItem("busy:", formatSize(sizes[1], true));
                memoryItems[1].setFont(infoFont);
                memoryForm.append(memoryItems[1]);

                //total
                memoryItems[2] = new StringItem("total:", formatSize(sizes[2], true));
                memoryItems[2].setFont(infoFont);
                memoryForm.append(memoryItems[2]);

                memoryForm.append("\n\u041f\u0430\u043c\u044f\u0442\u044c \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430");

                //free
                StringItem flashItem = new StringItem("free:", formatSize(sizes[3], true));
                flashItem.setFont(infoFont);
                memoryForm.append(flashItem);

                //used
                flashItem = new StringItem("busy:", formatSize(sizes[4], true));
                flashItem.setFont(infoFont);
                memoryForm.append(flashItem);

                //total
                flashItem = new StringItem("total:", formatSize(sizes[5], true));
                flashItem.setFont(infoFont);
                memoryForm.append(flashItem);

                if(rootsState == 1)
                {
                    memoryForm.append("\n\u041f\u0430\u043c\u044f\u0442\u044c \u043a\u0430\u0440\u0442\u044b");

                    //free
                    flashItem = new StringItem("free:", formatSize(sizes[6], true));
                    flashItem.setFont(infoFont);
                    memoryForm.append(flashItem);

                    //used
                    flashItem = new StringItem("busy:", formatSize(sizes[7], true));
                    flashItem.setFont(infoFont);
                    memoryForm.append(flashItem);

                    //total
                    flashItem = new StringItem("total:", formatSize(sizes[8], true));
                    flashItem.setFont(infoFont);
                    memoryForm.append(flashItem);
                }

                // Set before the refresh thread starts; that thread receives the browser, and Back
                // clears the flag.
                memoryFormShown = true;

                //обновление показаний памяти
                new Thread(new MemoryRefreshTask(this)).start();

                memoryForm.addCommand(backCommand);
                memoryForm.setCommandListener(this);
                display.setCurrent(memoryForm);
            }

            else if(com == reviewCommand)
            {
                try
                {
                    // If this folder has no cache entry, vc is null and the failure shows in the
                    // error alert; folder rows are ignored.
                    Vector vc = (Vector) entryCache.get(currentPath.toString());
                    FileEntry fileEntry = (FileEntry) vc.elementAt(getSelectedIndex());
                    if(fileEntry.type == 3)
                    {
                        //папки не просматриваются
                        return;
                    }

                    // The form is shown before loading starts, so the waiting icon set by
                    // showImage appears.
                    display.setCurrent(imageForm);
                    showImage(getSelectedIndex());
                }

                catch(Throwable e)
                {
                    showError("Error:" + e.toString());
                }
            }

            else if(com == listenCommand)
            {
                try
                {
                    Vector vc = (Vector) entryCache.get(currentPath.toString());
                    FileEntry fileEntry = (FileEntry) vc.elementAt(getSelectedIndex());

                    if(fileEntry.type == 3)
                    {
                        //папки не проигрываются
                        return;
                    }

                    // The form is shown first, then playback starts on the selected row.
                    display.setCurrent(audioForm);
                    playAudio(getSelectedIndex());
                }
                catch(Throwable e)
                {
                    showError("Error:" + e.toString());
                }
            }

            else if(com == propertiesCommand)
            {
                final String name = getString(getSelectedIndex());
                Form form = new Form(name);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                // The form is shown at once and filled afterwards; any failure is appended to it
                // as text.
                display.setCurrent(form);

                try
                {
                    FileConnection fc = (FileConnection) Connector.open(selectedUrl(), Connector.READ);

                    if(fc.isDirectory())
                    {
                        // With false, only the files directly in the folder are counted; with
                        // true, files in subfolders count too. Equal values give a single size
                        // line.
                        final long justFiles = fc.directorySize(false);
                        final long allFiles = fc.directorySize(true);

                        form.append("Folder:" + name + "\n\u041f\u0443\u0442\u044c: " + fc.getPath() + "\n");
                        if(justFiles == allFiles)
                        {
                            form.append("Size:" +
                                        formatSize(justFiles, true));
                        }
                        else
                        {
                            form.append("Size of the files in the root folder:" + formatSize(justFiles, true) +
                                        "\n\u0420\u0430\u0437\u043c\u0435\u0440 \u0432\u0441\u0435\u0439 \u043f\u0430\u043f\u043a\u0438: " +
                                        formatSize(allFiles, true));
                        }
                    }
                    else
                    {
                        final long size = fc.fileSize();
                        form.append("File:" + name + "\n\u041f\u0443\u0442\u044c: " + fc.getPath() +
                                    "\n\u0420\u0430\u0437\u043c\u0435\u0440: " + formatSize(size, true));
                    }

                    final long dateStamp = fc.lastModified();
                    fc.close();

                    Date date = new Date(dateStamp);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);

                    // Calendar.MONTH counts from 0, hence the +1. twoDigits pads day, month, hour
                    // and minute, so 9 minutes shows as 09.
                    form.append("\n\u0418\u0437\u043c\u0435\u043d\u0451\u043d: " + twoDigits(cal.get(Calendar.DATE)) +
                                "." + twoDigits(cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR) +
                                " " + twoDigits(cal.get(Calendar.HOUR_OF_DAY)) +
                                ":" + twoDigits(cal.get(Calendar.MINUTE)));
                }
                catch(Throwable e)
                {
                    form.append("\n" + e.toString());
                }
            }
        }
        catch(Throwable e)
        {
            NokiaThemeBuilder.reportError(e);
        }
    }

    /**
     * Dispatches on the item alone and ignores the command, which lets playerUpdate reuse this
     * method.
     */
    public final void commandAction(Command clickCommand, Item clickItem)
    {
        try
        {
            if(clickItem == audioPrevItem)
            {
                // Example with rows "x" (a folder), a.mp3 and b.mp3, and a.mp3 selected: the row
                // above is a folder, so playback wraps to row 2, b.mp3. At row 0 the target -1
                // also wraps to the last row.
                int target = getSelectedIndex() - 1;

                if(target == -1)
                {
                    target = size() - 1;
                }
                else
                {
                    Vector fileEntry = (Vector) entryCache.get(currentPath.toString());

                    if(((FileEntry)fileEntry.elementAt(target)).type == 3)
                    {
                        target = size() - 1;
                    }
                }

                playAudio(target);
            }
            else if(clickItem == audioNextItem)
            {
                // Past the last row, the scan starts at the cache's first entry and stops at the
                // first non-folder one. Folders lead both the list and the cache, so that index is
                // the first file row: with one folder, rows 0 to 2 and row 2 selected, target 3
                // becomes 1.
                int target = getSelectedIndex() + 1;

                if(target == size())
                {
                    Vector fileEntry = (Vector) entryCache.get(currentPath.toString());
                    target = -1;

                    while(((FileEntry)fileEntry.elementAt(++target)).type == 3)
                    {
                    }
                }

                playAudio(target);
            }
            else if(clickItem == stopItem)
            {
                if(player != null)
                {
                    try
                    {
                        // Stop and then deallocate release the prefetched resources; the second
                        // deallocate runs even when stop throws a MediaException.
                        player.stop();
                        player.deallocate();
                        playItem.setText("Play.");
                    }
                    catch(MediaException me)
                    {
                    }

                    player.deallocate();
                }
            }
            else if(clickItem == playItem)
            {
                if(player != null)
                {
                    // One button toggles: a started player is paused, a player in any other state
                    // is started, and the label follows.
                    if(player.getState() == Player.STARTED)
                    {
                        try
                        {
                            player.stop();
                            playItem.setText("Play.");
                        }
                        catch(MediaException me)
                        {
                        }
                    }
                    else
                    {
                        try
                        {
                            player.start();
                            playItem.setText("pause");
                        }
                        catch(MediaException me)
                        {
                        }
                    }
                }
            }

            else if(clickItem == imagePrevItem)
            {
                int target = getSelectedIndex() - 1;

                if(target == -1)
                {
                    target = size() - 1;
                }
                else
                {
                    Vector fileEntry = (Vector) entryCache.get(currentPath.toString());

                    if(((FileEntry)fileEntry.elementAt(target)).type == 3)
                    {
                        target = size() - 1;
                    }
                }

                showImage(target);
            }

            else if(clickItem == imageNextItem)
            {
                int target = getSelectedIndex() + 1;

                if(target == size())
                {
                    Vector fileEntry = (Vector) entryCache.get(currentPath.toString());
                    target = -1;

                    while(((FileEntry)fileEntry.elementAt(++target)).type == 3)
                    {
                    }
                }

                showImage(target);
            }
        }

        catch(Throwable e)
        {
            NokiaThemeBuilder.reportError(e);
        }
    }

    public final void itemStateChanged(Item item)
    {
        try
        {
            if(item == volumeGauge)
            {
                // Without a volume control for the current player, moving the gauge has no effect.
                if(volumeControl != null)
                {
                    volumeControl.setLevel(((Gauge) item).getValue());
                }
            }
        }

        catch(Throwable e)
        {
            NokiaThemeBuilder.reportError(e);
        }
    }

    private static void showImage(final int index)
    {
        // Selecting the row keeps the list cursor on the shown image, and the previous and next
        // buttons read it through getSelectedIndex.
        instance.setSelectedIndex(index, true);
        imageStatusItem.setText("");
        imageForm.setItemStateListener(null);

        try
        {
            final FileConnection fc = (FileConnection)
                Connector.open(currentPath.toString() + instance.getString(index), Connector.READ);

            if(!fc.exists())
            {
                throw new Exception("Do not see the image ...");
            }

            // The waiting icon and the name show while the open connection is passed to
            // ImageLoader on a new thread. A missing file or an open error shows the failure icon
            // and message instead.
            imageItem.setImage(icons[6]);
            imageItem.setLabel(instance.getString(index));

            new Thread(new ImageLoader(fc)).start();
        }
        catch(Throwable e)
        {
            imageItem.setImage(icons[7]);
            imageStatusItem.setText("Error:" + e.toString());
        }
    }


    private static void playAudio(final int index)
    {
        // The same row selection as in showImage, which the audio buttons rely on.
        instance.setSelectedIndex(index, true);
        audioStatusItem.setText("");

        try
        {
            // A player already closed at end of media is skipped. Otherwise it is stopped and
            // detached so its later events do not start the next track, then closed.
            if((player != null) && (player.getState() != Player.CLOSED))
            {
                player.stop();
                player.deallocate();
                player.removePlayerListener(instance);
                player.close();
            }

            // The URL uses the row just selected, which is the same as index.
            player = Manager.createPlayer(
                currentPath.toString() + instance.getString(instance.getSelectedIndex()));

            player.addPlayerListener(instance);
            // getControl needs at least a realized player, so realize and prefetch run before the
            // control lookup. The volume is set from the gauge before start.
            player.realize();
            player.prefetch();

            if((volumeControl = (VolumeControl) player.getControl("VolumeControl")) != null)
            {
                volumeControl.setLevel(volumeGauge.getValue());
            }

            player.start();

            String key;
            MetaDataControl mdc = (MetaDataControl) player.getControl("MetaDataControl");

            // No control, or no or an empty value, hides both the label and the text of that field.
            if(mdc == null || (key = mdc.getKeyValue("author")) == null || key.equals(""))
            {
                artistItem.setLabel("");
                artistItem.setText("");
            }
            else
            {
                artistItem.setLabel("Artist:");
                artistItem.setText(key);
            }

            if(mdc == null || (key = mdc.getKeyValue("album")) == null || key.equals(""))
            {
                albumItem.setLabel("");
                albumItem.setText("");
            }
            else
            {
                albumItem.setLabel("Album:");
                albumItem.setText(key);
            }

            if(mdc == null || (key = mdc.getKeyValue("title")) == null || key.equals(""))
            {
                titleItem.setLabel("");
                titleItem.setText("");
            }
            else
            {
                titleItem.setLabel("Title:");
                titleItem.setText(key);
            }

            // The file name and the pause label are set only after start succeeds. A failure
            // leaves the rows from the previous track and shows the error in the status row.
            fileNameItem.setText(instance.getString(instance.getSelectedIndex()));
            playItem.setText("pause");
            // A new ProgressUpdater thread starts with each track.
            new Thread(new ProgressUpdater()).start();
        }
        catch(SecurityException se)
        {
            // A denied file permission gets its own message.
            audioStatusItem.setText("No access to the file.  " + se.toString());
        }
        catch(Throwable e)
        {
            audioStatusItem.setText("Error:" + e.toString());
        }
    }

    public final void playerUpdate(final Player player, final String event, final Object eventData)
    {
        try
        {
            // At end of media the parameter, which is the event's source, is closed. The next
            // button's handler then advances, wrapping to the first file after the last, and the
            // closed state lets playAudio skip stopping the old player.
            if(event.equals(PlayerListener.END_OF_MEDIA))
            {
                player.close();
                commandAction(yesCommand, audioNextItem);
            }
        }
        catch(Throwable e)
        {
            NokiaThemeBuilder.reportError(e);
        }
    }

    /**Определяет тип файла по расширению.
     *
     * @param fileName the file name with path to get the type.
     * @return the type based on the file name:
     * <ul>
     * <li/> 0 for images
     * <li/> 1 for audios
     * <li/> 2 for themes
     * </ul>
     */
    private static byte fileTypeOf(final String fileName)
    {
        // The lists are tried in the order 0, 1, 2, and the first match wins. listFolder passes
        // only names that isMediaFile accepted, so one list matches; any other name throws.
        if(matchesType(fileName, 0))
        {
            return 0;
        }
        else if(matchesType(fileName, 1))
        {
            return 1;
        }
        else if(matchesType(fileName, 2))
        {
            return 2;
        }

        throw new IllegalArgumentException("getType(String): intvalid filename in list");
    }

    public final void rootChanged(int state, final String root) {
        // Any root change resets the browser to the roots list and forces a new card scan, even
        // when a folder inside the card was open.
        atTopLevel = true;
        inRootLevel = true;
        rootsState = -1;
        listFolder(null, true);
    }

//===================================== МЕТОДЫ БРАУЗЕРА =====================================

    /**Показывает список корневых каталогов.*/
    private static void refreshRoots() {
        listFolder(null, true);
    }

    private static void browse(StringBuffer path) {
        // Uses the cache when the folder is in it.
        listFolder(path, true);
    }

    /**Заполняет список содержимым каталога и выставляет команды.
     * @param cache брать список из кэша, если он там есть.
     */
    private static void listFolder(StringBuffer path, boolean cache) {
        try {
            // Builds the roots list; the path argument is not used here.
            if(inRootLevel && atTopLevel) {
                instance.deleteAll();

FIND_CARD: //ищем карту памяти среди корней
                {
                    if(rootsState == -1) {
                        rootsState = 0;

                        for(Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
                            if(("file:///" + e.nextElement()).equals(memoryCardPath)) {
                                instance.append(memoryCardName, memoryCardIcon);
                                rootsState = 1;
                                break FIND_CARD;
                            }
                        }
                    }
                    else if(rootsState == 1) {
                        instance.append(memoryCardName, memoryCardIcon);
                    }
                }

                // System folders whose property is missing have no name and get no row.
                for(int a = 0; a < rootPaths.length; a++) {
                    if(predefinedNames[a] != null) {
                        instance.append(predefinedNames[a], predefinedIcons[a]);
                    }
                }
            }

            else {
                if(cache && entryCache.containsKey(path.toString())) {
                    Vector vc = (Vector) entryCache.get(path.toString());
                    Enumeration all = vc.elements();
                    instance.deleteAll();

                    while(all.hasMoreElements()) {
                        FileEntry fileEntry = (FileEntry) all.nextElement();

                        // Folder rows use the folder icon. File rows appear only in normal mode
                        // and only for the current type.
                        if(fileEntry.type == 3) {
                            instance.append(fileEntry.name, icons[0]);
                        }
                        else if(!pickerMode && fileEntry.type == fileType) {
                            // The stored icon was chosen for the mode of the first listing, so
                            // the icon for the current mode is taken.
                            instance.append(fileEntry.name, iconForFile(fileEntry.name));
                        }
                    }
                }

                //чтение каталога и заполнение кэша
                else {
                    FileConnection fc = (FileConnection) Connector.open(path.toString(), Connector.READ);

                    Vector files = new Vector();
                    Vector folders = new Vector();

                    // The old rows are cleared only after the folder is confirmed to exist, so a
                    // missing path keeps both the previous listing and currentPath.
                    if(fc.exists()) {
                        instance.deleteAll();
                        String name;
                        Vector newCache = new Vector();

                        for(Enumeration entries = fc.list(); entries.hasMoreElements();) {
                            name = (String) entries.nextElement();

                            // list() marks folders with a trailing '/', which is stripped for
                            // display and added back when a folder is opened.
                            if(name.endsWith("/")) {
                                folders.addElement(name.substring(0, name.length() - 1));
                            }
                            else if(isMediaFile(name)) {
                                files.addElement(name);
                            }
                        }

                        //сначала папки, затем файлы
                        String[] folderBuffer = new String[folders.size()];
                        folders.copyInto(folderBuffer);
                        // Folders and files are sorted separately and folders come first, the
                        // order other methods rely on to match rows with cache entries.
                        sortStrings(folderBuffer); //sort

                        for(int a=0; a < folderBuffer.length; a++) {
                            instance.append(folderBuffer[a], icons[0]);
                            newCache.addElement(new FileEntry(folderBuffer[a], icons[0], (byte) 3));
                        }

                        String[] fileBuffer = new String[files.size()];
                        files.copyInto(fileBuffer);
                        sortStrings(fileBuffer); //sort

                        Image icon;

                        for(int a=0; a < fileBuffer.length; a++) {
                            icon = iconForFile(fileBuffer[a]);
                            // Every media file is cached with its own type, while the list shows
                            // only files of the current type, and none in picker mode.
                            newCache.addElement(new FileEntry(fileBuffer[a], icon, fileTypeOf(fileBuffer[a])));

                            if(!pickerMode) {
                                if(isSupportedFile(fileBuffer[a])) {
                                    instance.append(fileBuffer[a], icon);
                                }
                            }
                        }

                        entryCache.put(path.toString(), newCache);
                        fc.close();
                    }
                    else {
                        fc.close();
                        // The shared exception is recognised by identity in the catch below.
                        throw pathNotFound;
                    }
                }

                // The caller's buffer itself becomes currentPath. Refresh passes currentPath back
                // in, and getCurrentPath hands out this same object.
                currentPath = path;
            }

            // Every command is removed and the set for the new level added, so no command from the
            // previous screen remains. Removing an absent command has no effect, and removing
            // openCommand also clears the select command.
            instance.removeCommand(refreshCommand);
            instance.removeCommand(fileCommand);
            instance.removeCommand(mainMenuCommand);
            instance.removeCommand(selectFolderCommand);
            instance.removeCommand(selectCurrentCommand);
            instance.removeCommand(cancelCommand);
            instance.removeCommand(openCommand);
            instance.removeCommand(memoryCommand);
            instance.removeCommand(backCommand);
            instance.removeCommand(reviewCommand);
            instance.removeCommand(listenCommand);
            instance.removeCommand(propertiesCommand);

            if(inRootLevel && atTopLevel) {
                instance.setSelectCommand(openCommand);
                if(pickerMode) {
                    instance.addCommand(selectFolderCommand);
                }
                instance.addCommand(refreshCommand);
                instance.addCommand(memoryCommand);

                if(instance.size() > 0) {
                    instance.addCommand(propertiesCommand);
                }

                instance.addCommand(mainMenuCommand);
                instance.addCommand(cancelCommand);
            }

            else {
                // An empty folder gets no open or file commands, only the picker, refresh and
                // memory commands plus main menu, cancel and back.
                if(instance.size() == 0) {
                    if(pickerMode) {
                        instance.addCommand(selectCurrentCommand);
                    }
                    instance.addCommand(refreshCommand);
                    instance.addCommand(memoryCommand);

                    if(instance.size() > 0) {
                        instance.addCommand(propertiesCommand);
                    }

                    instance.addCommand(mainMenuCommand);
                    instance.addCommand(cancelCommand);
                    instance.addCommand(backCommand);
                }
                else {
                    instance.setSelectCommand(openCommand);
                    if(pickerMode) {
                        instance.addCommand(selectFolderCommand);
                        instance.addCommand(selectCurrentCommand);
                    }

                    else if(fileType == 0) {
                        // Review and Listen are offered only in image and audio mode.
                        instance.addCommand(reviewCommand);
                    }

                    else if(fileType == 1) {
                        instance.addCommand(listenCommand);
                    }
                    instance.addCommand(fileCommand);

                    instance.addCommand(refreshCommand);
                    instance.addCommand(memoryCommand);

                    if(instance.size() > 0) {
                        instance.addCommand(propertiesCommand);
                    }

                    instance.addCommand(mainMenuCommand);
                    instance.addCommand(cancelCommand);
                    instance.addCommand(backCommand);
                }
            }
        }
        catch(Throwable e) {
            if(e == pathNotFound) {
                // path is the folder that failed to open.
                showError("Path not found: " + path.toString());
            }
            else {
                showError(e.toString());
            }
        }

    }

    //====================== методы, общие для остальных классов ======================

    /**@return тип показываемых файлов.
     * @see #setFileType(byte) FileBrowser.setFileType(byte)
     */
    static int getFileType() { return fileType; }

    /**Задаёт тип показываемых файлов.
     *
     * @param fileType 0 - изображения, 1 - аудио, 2 - темы.
     */
    static void setFileType(byte fileType) { FileBrowser.fileType = fileType; }

    /**Открывает менеджер в каталоге файла и выделяет сам файл.
     *
     * @param path путь к файлу или каталогу.
     */
    static void openPath(String path) {
        String highlightEntry = null;

        if(!path.endsWith("/")) {
            int lastSlash = path.lastIndexOf('/');
            highlightEntry = path.substring(lastSlash + 1, path.length());
            path = path.substring(0, lastSlash + 1);
        }

FIND_CARD: //ищем карту памяти среди корней
        {
            // The same one-time card scan as in listFolder, so rootsState is known before the path
            // is placed.
            if(rootsState == -1) {
                rootsState = 0;

                for(Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
                    if(("file:///" + e.nextElement()).equals(memoryCardPath)) {
                        instance.append(memoryCardName, memoryCardIcon);
                        rootsState = 1;
                        break FIND_CARD;
                    }
                }
            }
        }

        // The flags follow the section the path lies in. A path under no known section keeps both
        // flags true, and browse then shows the roots list.
        if(path.equals(memoryCardPath)) {
            rootPrefix = new StringBuffer(memoryCardPath);
            inRootLevel = false;
            atTopLevel = true;
        }
        else if(path.startsWith(memoryCardPath)) {
            rootPrefix = new StringBuffer(memoryCardPath);
            inRootLevel = false;
            atTopLevel = false;
        }
        else {
            inRootLevel = true;
            atTopLevel = true;

            // The loop does not stop at a match, so a later system folder that is also a prefix
            // wins.
            for(int a = 0; a < rootPaths.length; a++) {
                // A system folder whose property is missing has no path.
                if(rootPaths[a] != null && path.startsWith(rootPaths[a])) {
                    rootPrefix = new StringBuffer(rootPaths[a]);
                    inRootLevel = true;
                    atTopLevel = false;
                }
            }
        }

        // The listing is then searched for the file's name; if nothing matches, the default
        // selection stays.
        browse(new StringBuffer(path));

        if(highlightEntry != null) {
            int len = instance.size();

            for(int a=0; a < len; a++) {
                if(instance.getString(a).equals(highlightEntry)) {
                    instance.setSelectedIndex(a, true);
                    return;
                }
            }
        }
    }

    /**
     * Экран, на который менеджер возвращается при выходе.
     */
    static void setPreviousScreen(Displayable previousScreen) {
        // Must be set before the browser is shown, because Back, Cancel and choosing a file all
        // return to it.
        FileBrowser.previousScreen = previousScreen;
    }

    /**
     * Включает или выключает режим выбора папки.
     * @param enabled режим выбора
     * @param type тип, передаваемый при выборе
     */
    static void setPickerMode(boolean enabled, byte type) {
        // Disabling removes the picker commands at once. Enabling takes effect at the next
        // listFolder, which adds them.
        pickerMode = enabled;
        pickerType = type;

        if(!enabled) {
            instance.removeCommand(selectFolderCommand);
            instance.removeCommand(selectCurrentCommand);
        }
    }

    //<size util methods>

    /**Форматирует размер вместе с точным числом байт.
     *
     * @param bytes размер.
     */
    static String formatSize(final long bytes) {
        return formatSize(bytes, true);
    }

    /**
     * Форматирует размер; при {@code withBytes} добавляет точное число байт.
     */
    static String formatSize(final long bytes, final boolean withBytes) {
        // Negative sizes give "not available".
        if(bytes < 0) {
            return "not available";
        }
        
        String toReturn;

        // < 1Kbyte
        if(bytes < 1024) {
            toReturn = "" + bytes + "bytes\u00A0";
        }

        // < 1Mbyte
        else if(bytes < 1048576) {
            // The value is cut after one decimal, not rounded: 1536 bytes gives "1.5 KB", and 1500
            // gives "1.4 KB" from 1.46484375. A non-breaking space joins the number and the unit.
            String s = Double.toString(bytes / 1024.0);
            toReturn = s.substring(0, s.indexOf('.') + 2) + '\u00A0' + "KB";
        }

        // < 1Gbyte
        else if(bytes < 1073741824) {
            String s = Double.toString(bytes / 1048576.0);
            toReturn = s.substring(0, s.indexOf('.') + 2) + '\u00A0' + "MB";
        }

        // >= 1Gbyte
        else {
            String s = Double.toString(bytes / 1048576.0 / 1024.0);
            toReturn = s.substring(0, s.indexOf('.') + 2) + '\u00A0' + "GB";
        }

        if(withBytes) {
            // With withBytes the exact count is appended, as in "1.5 KB (1536 byte)".
            toReturn += " (" + bytes + '\u00A0' + "byte)";
        }

        return toReturn;
    }
    /**
     * Pads 0 to 9 with a leading zero, so 7 gives "07".
     */
    private static String twoDigits(int number) {
        if(number < 10) {
            return ("0" + number);
        }

        else {
            return ("" + number);
        }
    }

    /**
     * @return the URL of the selected row. A folder (type 3) gets the trailing '/' that a directory
     * URL needs; folders lead both the list and the cached entries, so the row index tells them.
     */
    private static String selectedUrl() {
        int index = instance.getSelectedIndex();
        Vector vc = (Vector) entryCache.get(currentPath.toString());
        return currentPath.toString() + instance.getString(index) +
            ((((FileEntry) vc.elementAt(index)).type == 3) ? "/" : "");
    }

    /**
     * Показывает окно ошибки поверх списка.
     */
    private static void showError(final String error) {
        final Alert errorAlert = new Alert("Error!", error, null, AlertType.ERROR);
        errorAlert.setTimeout(Alert.FOREVER);
        // The alert stays until it is dismissed, and then the browser list is shown.
        display.setCurrent(errorAlert, instance);
    }

    //================================= GETTER/SETTER метод =================================

    /**
     * Включает или выключает предупреждения о больших файлах и флеш-файлах.
     * @param enabled показывать ли предупреждения.
     */
    static void setWarningsEnabled(final boolean enabled) {
        // Affects only the next opens; a prompt already on screen stays.
        warningsEnabled = enabled;
    }

    static StringBuffer getCurrentPath() {
        // Returns the live buffer, not a copy, so changes through it alter the browser's path.
        return currentPath;
    }

    static Command getRefreshCommand() {
        return refreshCommand;
    }

    static FileBrowser getInstance() {
        return instance;
    }

    static Display getDisplay() {
        return display;
    }

    static Command getBackCommand() {
        return backCommand;
    }

    static boolean isMemoryFormShown() {
        return memoryFormShown;
    }

    static StringItem[] getMemoryItems() {
        return memoryItems;
    }

    /**
     * Сбрасывает элементы памяти; всегда возвращает {@code null}.
     */
    static StringItem[] clearMemoryItems(StringItem[] items) {
        // The argument is ignored; the field is cleared and null returned.
        memoryItems = null;
        return null;
    }

    static Form getImageForm() {
        return imageForm;
    }

    static ImageItem getImageItem() {
        return imageItem;
    }

    static Image[] getIcons() {
        return icons;
    }

    static StringItem getImageStatusItem() {
        return imageStatusItem;
    }

    static Player getPlayer() {
        return player;
    }

    static Gauge getProgressGauge() {
        return progressGauge;
    }

    static String formatDuration(final long microseconds) {
        // Microseconds, the unit of Player media times, become "minutes:seconds" without padding:
        // 65000000 gives 65 seconds and "1:5".
        final long seconds = microseconds / 1000000;
        final long minutes = (seconds - seconds % 60) / 60;
        long realSeconds = seconds % 60;
        return ("" + minutes + ":" + realSeconds);
    }
}
