/*
 * Builds and drives the whole interface of a MIDlet that assembles Nokia S40 themes. startApp
 * reads saved flags from a record store and builds the main menu, the settings form, the help
 * form, the section list, one property form per section and the menu-icon form. After a splash of
 * at least two seconds it shows the main menu. Both commandAction methods switch screens and open
 * FileBrowser or ColorPickerCanvas for a field, remembering the target in activeTextField or
 * activeImageItem; setSelectedPath later writes the chosen file into that target. When a theme
 * name is confirmed, a thread runs ThemeWriterTask, which reads the tables and forms exposed by
 * the static getters.
 */
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the MIDlet and as the single listener for every screen command and item command. Nearly
 * all state is static and is filled in during startApp, so static helpers such as setSelectedPath
 * and setPathField only work after startApp has run.
 */
public class NokiaThemeBuilder
        extends MIDlet
        implements CommandListener, ItemCommandListener {

    /**
     * Set once in startApp and used by every static helper to switch screens; nothing here may
     * touch it earlier.
     */
    static Display display;

    private static final Command exitCommand = new Command("Exit", Command.EXIT, 1);//Выход
    /**
     * Has the same label as exitCommand and is handled the same way in commandAction. It is handed
     * out through getExitAltCommand so other screens can offer an OK-type exit.
     */
    private static final Command exitAltCommand = new Command("Exit", Command.OK, 1);//Выход
    /**
     * Shared by the settings, help, section-list, property and icon screens. commandAction tells
     * these apart by the source displayable, not by the command.
     */
    private static final Command backCommand = new Command("Back", Command.BACK, 1);//Назад
    private static final Command saveCommand = new Command("Save", Command.SCREEN, 1);//Сохранить
    /**
     * Offered on the non-Nokia warning alert. Choosing it sends the alert in as the source, so
     * commandAction falls through to the main menu.
     */
    private static final Command yesCommand = new Command("Yes", Command.OK, 1);
    private static final Command changeCommand = new Command("Change", Command.SCREEN, 1);//Изменить
    /**
     * Added to every property field and every menu-icon item. What it opens depends on fieldKinds,
     * or on the icon form being current.
     */
    private static final Command chooseCommand = new Command("Chose", Command.ITEM, 1);//Выбрать
    /**
     * Attached only once a field or icon holds a chosen file, and removed again when the value is
     * cleared.
     */
    private static final Command cleanCommand = new Command("Clean", Command.ITEM, 1);//Очистить
    /**
     * Attached only to fields whose screenshot resource exists at startup.
     */
    private static final Command viewLocationCommand = new Command("View location", Command.HELP, 1);//Посмотреть положение
    /**
     * A separate object from backCommand, so commandAction returns straight to the property form
     * of the selected section instead of running the shared back logic.
     */
    private static final Command backFromScreenshotCommand = new Command("Back", Command.BACK, 1);//Назад
    private static final Command saveThemeCommand = new Command("Save", Command.SCREEN, 1);//Сохранить
    private static final Command okCommand = new Command("ОК", Command.OK, 1);
    /**
     * Carries the same label as okCommand but is a distinct object. This lets commandAction tell
     * "name entered" apart from "go ahead and write". It is also fired directly when no file with
     * that name exists.
     */
    private static final Command okOverwriteCommand = new Command("ОК", Command.OK, 1);
    /**
     * Used both by the theme-name box and by the overwrite alert; both cases return to the section
     * list with its first entry selected.
     */
    private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);//Отмена
    /**
     * Positions of the three path fields inside settingsForm. A leading string takes position 0,
     * so these hold 1, 2 and 3. setPathField compares a form index against them to decide which
     * FileBrowser path to update.
     */
    private static byte imageFieldIndex;
    private static byte musicFieldIndex;
    private static byte themeFieldIndex;
    /**
     * A single browser instance is reused for every file choice. Its mode, type and previous
     * screen are reset before each use.
     */
    private static FileBrowser fileBrowser;
    private static List mainMenu;
    private static List newThemeList;
    private static Form helpForm;
    private static Form settingsForm;
    /**
     * One form per sectionNames entry, built in the same order. Form k is reached from
     * newThemeList entry k + 1, because entry 0 is the icon form.
     */
    private static Form[] propertyForms;
    private static Form mainIconsForm;
    private static TextField imagePathField;
    private static TextField musicPathField;
    private static TextField themeFilesPathField;
    private static NokiaThemeBuilder instance;
    // Названия секций того, что задается в определенном пункте списка
    private static final String[] sectionNames = {"Background image",
                                                  "Headband", "The main background", "radio/mm player Backgrounds ",
                                                  "Softkey Backgrounds",
                                                  "Cursors field",
                                                  "Progress bar",
                                                  "Calendar Background", "Extral", "Shutdown",
                                                  "Opening the slider/clamshell",
                                                  "Closing the slider/clamshell",
                                                  "Signals", "Colours"};
    // Названий полей (пар) для каждой секции
    private static final String[][] fieldLabels = {{"Home screen", "second screen"},
                                                   {"Home screen", "second screen"},
                                                   {"Alarm Background", "default background for the main screen",
                                                    "default background for the second screen",
                                                    "background of the main menu"},
                                                   {"radio background ", "mm player background "},
                                                   {"left soft key", "central key", "right soft key"},
                                                   {"cursor to the main menu",
                                                    "cursor menu",
                                                    "cursor to the Main Screen (Option type: Tabs)",
                                                    "cursor standby",
                                                    "mouse over link bar on standby",
                                                    "highlighted field",
                                                    "unselected field"},
                                                   {"file"},
                                                   {"January", "February", "March", "April", "May", "June", "July",
                                                    "August",
                                                    "September", "October", "November", "December"},
                                                   {"Home screen background", "background of the second screen",
                                                    "signal",
                                                    "delay"},
                                                   {"Home screen background", "background of the second screen",
                                                    "signal",
                                                    "delay"},
                                                   {"Home screen background", "background of the second screen",
                                                    "signal",
                                                    "delay"},
                                                   {"Home screen background", "background of the second screen",
                                                    "signal",
                                                    "delay"},
                                                   {"call log", "messages", "the calendar"},
                                                   {
                                                   "menu title", "cursor on the calendar",
                                                   "text in the status of", "label softkey",
                                                   "Text inactive standby",
                                                   "path of the inactive standby",
                                                   "unselected texts active standby", "status text in the menu",
                                                   "softkey inscriptions on the menu",
                                                   "label the pointer list item",
                                                   "inscriptions unallocated items in the list",
                                                   "inscription dedicated cursor main menu item",
                                                   "inscriptions inactive items in the main menu",
                                                   "the text in the selected field",
                                                   "text in inactive fields"}};
    
    // Пояснения, нужны ли они
    private static final String[] sectionNotes = {"", "",
                                                  
                                                  "screenshot of the default background is not just a sub-menu &quot; Messages &quot;, but to everyone else: Contacts, Organizer / Kaledar, Settings, etc. Background for glvanogo menu on S40v3 phones this element is the background by default",
                                                  "", "", "", "animation file or static images", "",
                                                  "delay in milliseconds (1 second = 1000 milliseconds)",
                                                  "delay in milliseconds (1 second = 1000 milliseconds)",
                                                  "delay in milliseconds (1 second = 1000 milliseconds)",
                                                  "delay in milliseconds (1 second = 1000 milliseconds)", "", ""};
    
    // Конечные элементы секций(будут записаны в nth дальше по списку)
    private static final String[] sectionKeys = {"wallpaper", "screensaver", "background",
                                                 "radio_audio_bg", "softkey_bg",
                                                 "highlight", "wait_graphics", "calendar_bg", "startup", "shutdown",
                                                 "transformation_open", "transformation_close", "tones", "colors"};
    // Конечные ключи для полей расположены по отельности в ключах для каждой секции
    private static final String[][] fieldKeys = {{"main_display_graphics", "second_display_graphics"},
                                                 {"main_display_graphics", "second_display_graphics"},
                                                 {"note_bg", "main_default_bg", "second_default_bg", "grid_menu_bg"},
                                                 {"radio_bg", "audio_bg"},
                                                 {"left", "middle", "right"},
                                                 {"grid", "list", "tab", "active_idle_row", "active_idle_shortcut_bar",
                                                  "forms_selected", "forms_unselected"}, {"src"},
                                                 {"january", "february", "march", "april", "may", "june", "july",
                                                  "august", "september", "october", "november", "december"},
                                                 {"main_display_graphics", "second_display_graphics", "tone",
                                                  "duration"},
                                                 {"main_display_graphics", "second_display_graphics", "tone",
                                                  "duration"},
                                                 {"main_display_graphics", "second_display_graphics", "tone",
                                                  "duration"},
                                                 {"main_display_graphics", "second_display_graphics", "tone",
                                                  "duration"}, {"ringtone", "msg_alert", "cal_alert"},
                                                 {"header_font_color", "calendar_highlight_color",
                                                  "idle_status_area_font_color", "idle_softkey_area_font_color",
                                                  "idle_font_color",
                                                  "idle_font_outline_color", "active_idle_active_font_color",
                                                  "status_area_font_color", "softkey_font_color",
                                                  "menu_highlight_font_color",
                                                  "menu_font_color", "grid_menu_highlight_font_color",
                                                  "grid_menu_font_color", "forms_selected_font_color",
                                                  "forms_unselected_font_color"}};
    /**
     * Built-in menu icons, loaded when the class initialises. An entry is null if its resource is
     * missing. The array is index-parallel with menuIconKeys, menuIconTitles and customIconPaths.
     */
    private static final Image[] menuIcons =
            {
                loadIcon("icons/messages"), loadIcon("icons/contacts"), loadIcon("icons/organizer"),
                loadIcon("icons/settings"), loadIcon("icons/gallery"), loadIcon("icons/applications"),
                loadIcon("icons/callregister"), loadIcon("icons/simatk"), loadIcon("icons/services")
            };
    /**
     * Keys for the icons, in the same order as menuIcons; exposed through getMenuIconKeys.
     */
    private static final String[] menuIconKeys =
            {
                "messages", "contacts", "organizer", "settings", "gallery", "applications", "callregister", "simatk",
                "services"
            };
    /**
     * Labels shown above each icon item on the icon form, in menuIcons order.
     */
    private static final String[] menuIconTitles =
            {
                "Messages", "Contacts", "Calendar/Organiser", "Settings", "Gallery", "Apps", "Magazine",
                "SIM-card Menu", "Internet"
            };
    private static String[] customIconPaths = new String[menuIcons.length];
    /**
     * Maps each property field to the action of its choose command. Kind 0 opens
     * ColorPickerCanvas (the colors and duration fields), kind 1 browses for sound files, and
     * kind 2 browses for images. Keys are the Item objects themselves.
     */
    private static final Hashtable fieldKinds = new Hashtable();
    /**
     * Maps each property field to its position j within its section. viewLocationCommand combines
     * this with the section-list selection to pick the matching fieldKeys entry.
     */
    private static final Hashtable fieldIndexes = new Hashtable();
    /**
     * Maps each icon ImageItem to its index in menuIcons and customIconPaths. Clean uses it to
     * restore the built-in image, and setSelectedPath uses it to record the path.
     */
    private static final Hashtable iconIndexes = new Hashtable();
    /**
     * Keyed by the part of a chosen folder path after its first '/'. Only the first path seen for
     * a key is kept; later ones with the same key are ignored.
     */
    private static final Hashtable pathNames = new Hashtable();
    /**
     * Property field waiting for a browsed file. A null value tells setSelectedPath that the
     * pending choice is for activeImageItem instead.
     */
    private static TextField activeTextField;
    private static ImageItem activeImageItem;
    /**
     * Holds the typed theme name while the overwrite alert is shown. At that point the command
     * source is the alert, not the TextBox, so the name can't be read from the source.
     */
    private static String pendingThemeName;
    /**
     * Index 0 means scale background images, 1 means check data access at start, and 2 means warn
     * on file selection. This matches the checkbox order in settingsForm. These defaults stay in
     * effect when the settings store can't be read.
     */
    private static boolean[] settingFlags = {false, true, true};

    public void startApp() {
        // Taken before any setup so the splash can be held until 2000 ms have passed since this
        // moment.
        final long startTime = System.currentTimeMillis();
        instance = this;
        display = Display.getDisplay(this);
        Image splashImage = null;
        try {
            // A missing or unreadable splash image leaves null; the splash canvas is still shown.
            splashImage = Image.createImage("/images/icon.png");
        }
        catch (Throwable err) {
        }
        try {
            display.setCurrent(SplashCanvas.getInstance(this, splashImage, null));
            SplashCanvas.start();

            // Загружаем настройки
            try {
                // Opening without creating throws on first run, and the empty catch then keeps the
                // default flags. Each stored byte of 1 becomes true and any other value false. The
                // flag array takes the record's length.
                RecordStore settingsStore = RecordStore.openRecordStore("NTB_Settings_v2.0", false);
                final byte[] data = settingsStore.getRecord(1);
                settingFlags = new boolean[data.length];
                for (int i = 0; i < settingFlags.length; i++) {
                    settingFlags[i] = (data[i] == 1);
                }
                settingsStore.closeRecordStore();
            }
            catch (Throwable e) {
            }
            fileBrowser = new FileBrowser();
            // Applied before any browsing, so the first file choice already honours the saved
            // warning setting.
            FileBrowser.setWarningsEnabled(settingFlags[2]);

            // Главное меню
            mainMenu = new List("Main Menu", List.IMPLICIT);//Главное меню
            // The order of these entries is the order the SELECT_COMMAND switch in commandAction
            // relies on: 0 new theme, 1 settings, 2 help, 3 about.
            mainMenu.append("New Theme", null);//Новая тема
            mainMenu.append("Settings", null);//Настройки
            mainMenu.append("Help", null);//Справка
            mainMenu.append("About the program", null);//О программе
            mainMenu.addCommand(exitCommand);
            mainMenu.setCommandListener(instance);

            // Настройки
            settingsForm = new Form("Settings");//Настройки
            final String imagePath = FileBrowser.photosPath.substring(8, FileBrowser.photosPath.length());
            imagePathField = new TextField("Image", imagePath, imagePath.length(), TextField.UNEDITABLE);
            final String musicPath = FileBrowser.musicPath.substring(8, FileBrowser.musicPath.length());
            musicPathField = new TextField("music", musicPath, musicPath.length(), TextField.UNEDITABLE);
            final String themePath = FileBrowser.themesPath.substring(8, FileBrowser.themesPath.length());
            themeFilesPathField = new TextField("theme files", themePath, themePath.length(), TextField.UNEDITABLE);
            imagePathField.addCommand(changeCommand);
            imagePathField.setItemCommandListener(instance);
            musicPathField.addCommand(changeCommand);
            musicPathField.setItemCommandListener(instance);
            themeFilesPathField.addCommand(changeCommand);
            themeFilesPathField.setItemCommandListener(instance);
            // This string takes form position 0, putting the path fields at 1 to 3 and the
            // checkbox group at 4. The saveCommand handler fetches the group with
            // settingsForm.get(4), so inserting anything before it shifts that index.
            settingsForm.append("Default paths for");
            imageFieldIndex = (byte) settingsForm.append(imagePathField);
            musicFieldIndex = (byte) settingsForm.append(musicPathField);
            themeFieldIndex = (byte) settingsForm.append(themeFilesPathField);
            ChoiceGroup settingCheckboxes = new ChoiceGroup("", ChoiceGroup.MULTIPLE,
                                                            new String[]{
                                                            "scale background images that do not fit under the screen",
                                                            "check access to the data at start",
                                                            "warnings when a file is selected"}, null);
            // The three checkbox entries line up with settingFlags indexes 0, 1 and 2.
            settingCheckboxes.setSelectedFlags(settingFlags);
            settingCheckboxes.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
            settingsForm.append(settingCheckboxes);
            settingsForm.addCommand(backCommand);
            settingsForm.addCommand(saveCommand);
            settingsForm.setCommandListener(instance);

            // Справка
            helpForm = new Form("Help");//Справка
            helpForm.append(
                    "Text fields are responsible for the theme elements.The command \"Set\" specifies the file element topics, the command \"Clear\" pojavljatsja, when there is a file and allows you to clear the field, as that field is not editable, the command \"View location\" allows you to see the item in the screenshot threads emulator (is highlighted inred, except for the calendar: it is highlighted in red speaker output) and clearly show where it is located. The screenshots show only the approximate position of the element and the element itself. On the specific model number cannot be or do not match. Player and Radio background on Nokia S40 v6, sorry all the theme is not installed. To save your changes, you just need to click the \"Back\": the values\u200b\u200b of the text fields is not lost. To save a theme, go to the previous list (group menu selections), and click Options -> Save to write the theme name without the extension, and then \"OK\"\n In the settings you can specify a folder for each file type. For the same path is used for storage.");//Текстовые поля отвечают за элементы темы.Команда "Задать" указывает тему файла у элемента, при наличии файла и появляется команда "Очистить", которая позволяет очистить поле, у тех полей где оно не редактируемое, команда "Посмотреть расположение" позволяет посмотреть в скриншоте элемент в потоке эмулятора (он выделяется красным, кроме календаря: он выделяется красной колонной) и наглядно увидеть где он расположен. На скриншотах показано лишь примерное расположение элемента и сам элемент. На конкретной модели номер может и не соответствовать. В музыке может не быть плеера и радио, sorry это во всей теме не установленно. Чтобы сохранить свои изменения, вам нужно просто нажать "назад": значения текстовых полей не теряется. Чтобы сохранить тему, перейдите в прошлый список (со списком выбора группы элементов), и нажмите Опции -> Сохранить, напишите имя темы без расширения, и потом нажмите "ОК"\n В настройках можно указать путь к папке у каждого типа файла. Для удобства используется один путь для хранения.
            helpForm.addCommand(backCommand);

            helpForm.setCommandListener(instance);

            // Окно создания темы
            newThemeList = new List("New Theme", List.IMPLICIT);//Новая тема
            newThemeList.addCommand(backCommand);
            newThemeList.addCommand(saveThemeCommand);
            newThemeList.setCommandListener(instance);
            // Entry 0 opens the icon form, so section i lands at list entry i + 1. Every lookup
            // from the list selection therefore subtracts one.
            newThemeList.append("Main menu icons", null);//Иконки главного меню
            propertyForms = new Form[sectionNames.length];
            for (int i = 0; i < propertyForms.length; i++) {
                newThemeList.append(sectionNames[i], null);//Назание разделов
                propertyForms[i] = new Form("Properties");//Свойства
                propertyForms[i].addCommand(backCommand);
                propertyForms[i].setCommandListener(instance);
                for (int j = 0; j < fieldLabels[i].length; j++) {
                    TextField field;
                    // A colors field is uneditable and has kind 0, so choosing it opens the colour
                    // picker. Its maximum size of 1 grows later when a value is written in.
                    if (sectionKeys[i].equals("colors")) {
                        field = new TextField(fieldLabels[i][j], "", 1, TextField.UNEDITABLE);
                        fieldKinds.put(field, new Integer(0));
                        fieldIndexes.put(field, new Integer(j));
                        // The resource name is built from the section key and the field key. For
                        // example, colors with header_font_color gives
                        // /images/screenshots/colors_header_font_color.gif. Only whether the
                        // stream is null is checked.
                        if (instance.getClass().getResourceAsStream("/images/screenshots/" + sectionKeys[i] + "_" +
                                                                   fieldKeys[i][j] + ".gif") !=
                            null) { // if there is screenshot
                            field.addCommand(viewLocationCommand);
                        }

                    } else if (fieldKeys[i][j].equals("duration")) {
                        // A duration field is typed directly as a number of up to 5 digits (at
                        // most 99999 ms). It is still registered as kind 0 and gets the choose
                        // command, but never a location command.
                        field = new TextField(fieldLabels[i][j], "", 5, TextField.NUMERIC);
                        fieldKinds.put(field, new Integer(0));
                        fieldIndexes.put(field, new Integer(j));
                    } else {
                        field = new TextField(fieldLabels[i][j], "", 1, TextField.UNEDITABLE);
                        if (sectionKeys[i].equals("tones") ||
                            fieldKeys[i][j].equals("tone")) { // sound file instead of image for .nth
                            fieldKinds.put(field, new Integer(1));
                        } else {
                            fieldKinds.put(field, new Integer(2));
                            if (instance.getClass()
                                    .getResourceAsStream("/images/screenshots/" + sectionKeys[i] + "_" +
                                                         fieldKeys[i][j] + ".gif") != null) { // if there is screenshot
                                field.addCommand(viewLocationCommand);
                            }
                        }
                        fieldIndexes.put(field, new Integer(j));
                    }
                    // Every field, whatever its kind, gets the choose command and this MIDlet as
                    // its item listener.
                    field.addCommand(chooseCommand);
                    field.setItemCommandListener(instance);
                    propertyForms[i].append(field);
                }
                // The note is appended after all fields, so the fields keep positions 0 onward.
                // Note items are absent from fieldKinds and fieldIndexes.
                if (!sectionNotes[i].equals("")) {
                    propertyForms[i].append("Note:" + sectionNotes[i]);//Прмечание:
                }
            }

            // Иконки главного меню
            mainIconsForm = new Form("Main menu icons");//Иконки главного меню
            mainIconsForm.addCommand(backCommand);
            mainIconsForm.setCommandListener(instance);
            for (int i = 0; i < menuIcons.length; i++) {
                // LAYOUT_NEWLINE_BEFORE puts each icon on its own row. The built-in image may be
                // null if its resource was missing.
                final ImageItem icon = new ImageItem(menuIconTitles[i], menuIcons[i], Item.LAYOUT_NEWLINE_BEFORE, "");
                icon.setItemCommandListener(instance);
                icon.addCommand(chooseCommand);
                // The form starts empty and gets nothing else, so append returns i and the map
                // stores each icon's menu index.
                iconIndexes.put(icon, new Integer(mainIconsForm.append(icon)));
            }

            // Platforms whose microedition.platform value doesn't start with "Nokia" get a
            // continue-or-exit alert instead of the file-access check.
            final boolean noNokiaMode = !System.getProperty("microedition.platform").startsWith("Nokia");
            
            // The loop spins until 2000 ms have passed since startTime, so the splash lasts at
            // least two seconds. If setup already took longer, the loop body never repeats.
            SplashCanvas.stop();
            do{
                
            } while( ( System.currentTimeMillis() - startTime ) < 2000L );
            if (noNokiaMode) {
                // warning
                Alert alert = new Alert("Here it is cho ...", "This application has been online only Nokia phone file system. Continue?", null, AlertType.WARNING);//Здесь я чо ...,Это приложение было разработано только для Nokia до файл системы. Продолжить?
                alert.addCommand(yesCommand);
                alert.addCommand(exitCommand);
                alert.setCommandListener(this);
                // With mainMenu as the next screen, Yes and Exit both come back through
                // commandAction, where Yes shows the main menu and Exit destroys the app.
                display.setCurrent(alert, mainMenu);
                // Returning here skips the permission check entirely on non-Nokia platforms.
                return;
            }
            // MIDlet.checkPermission returns 0 for denied, 1 for allowed and -1 when undecided.
            // Only 0 produces an alert, so an undecided permission shows nothing.
            final int readPermission = checkPermission("javax.microedition.io.Connector.file.read"),
                    writePermission = checkPermission("javax.microedition.io.Connector.file.write");
            Alert alert = null;
            if (readPermission == 0 && writePermission == 0) {
                alert = new Alert("Attention", "If application could not write to the file system. Exit the application and select Options => Access App. => Access to Data =>  Add. and change -> Ask  every time ( or \" allowed \" if the option is available )", null, AlertType.WARNING);//Если приложение не смогло записать  в файл системы. Выйдите из приложения и выберите Опции => Доступ в прил. => Доступ к данным => Доб. и измените -> Всегда спрашивать ( или \" разрешено \" если такая опция доступна )
            } else if (readPermission == 0) {
                alert = new Alert("Attention", "If application could not write to the file system. Exit the application and select Options => Access App. => Access to Data =>  Add. and change => Ask  every time ( or \" allowed \" if the option is available )", null, AlertType.WARNING);//Если приложение не смогло записать  в файл системы. Выйдите из приложения и выберите Опции => Доступ в прил. => Доступ к данным => Доб. и измените => Всегда спрашивать ( или \" разрешено \" если такая опция доступна )
            } else if (writePermission == 0) {
                alert = new Alert("Attention", "If application could not write to the file system. Exit the application and select Options => Access App. => Access to Data =>  Add. and change => Ask  every time ( or \" allowed \" if the option is available )", null, AlertType.WARNING);//Если приложение не смогло записать  в файл системы. Выйдите из приложения и выберите Опции => Доступ в прил. => Доступ к данным => Доб. и измените => Всегда спрашивать ( или \" разрешено \" если такая опция доступна )
            }
            // The access warning is shown only when the start check is enabled and access is missing.
            if (!settingFlags[1] || alert == null) {
                display.setCurrent(mainMenu);
            } else {
                // FOREVER keeps the warning up until the user dismisses it, after which mainMenu
                // appears.
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert, mainMenu);
            }

        }
        catch (Throwable err) {
            // Any failure during setup, including a failing splash or resource, ends here and is
            // handed to CrashReporter with this MIDlet.
            CrashReporter.show(this, err);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Saves the browser cache before notifyDestroyed. Both exit commands call this method
        // directly.
        FileBrowser.saveCache();
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable s) {
        try {
            if (c == exitCommand || c == exitAltCommand) {
                destroyApp(false);
            } else if (c == backCommand) {
                // Return to previous screen

                if (s == mainIconsForm || newThemeList.getSelectedIndex() - 1 >= 0 && newThemeList.getSelectedIndex() -
                                                                                       1 < propertyForms.length &&
                                          s == propertyForms[newThemeList.getSelectedIndex() - 1]) {
                    display.setCurrent(newThemeList);
                } else {
                    showScreen(mainMenu);
                }
            } else if (c == yesCommand) {
                // In practice this is reached from the non-Nokia alert. That source is not
                // newThemeList, so the main menu is shown.
                if (s == newThemeList) {
                    showScreen(mainIconsForm);
                } else {
                    showScreen(mainMenu);
                }
            } else if (c == List.SELECT_COMMAND) {
                // On the section list, entry 0 opens the icon form and entry i opens
                // propertyForms[i - 1]. Any other implicit list here is the main menu.
                if (s == newThemeList) {
                    final int i = newThemeList.getSelectedIndex();
                    if (i == 0) {
                        showScreen(mainIconsForm);
                    } else {
                        showScreen(propertyForms[i - 1]);
                    }
                } else {
                    switch (mainMenu.getSelectedIndex()) {
                        case 0:
                            showScreen(newThemeList);
                            break;
                        case 1:
                            showScreen(settingsForm);
                            break;
                        case 2:
                            showScreen(helpForm);
                            break;
                        case 3:
                            showScreen(AboutForm.getInstance(
                                    "The program is designed for creating and changing themes for Nokia S40, mainly version 6. No guarantee of performance of the program on all Nokia S40 phones.  The program used icons and screenshots Emulator Nokia 6267 (Series 40 5th Edition SDK).  The program is not for sale and is a freeware software. The author of the program shall not be liable for any loss and you use it at your own risk."//Программа предназначена для создания и изменения тем для Nokia S40, в основном версии 6. Нет гарантии работы программы на всех телефонах Nokia S40.  Программа использует иконки и скриншоты постраено на основе эмулятора Nokia 6267 (Series 40 5th Edition SDK).  Программа не продается и является свободно распространяемой. Автор программы не несет ответственности за любую потерю и вы используете его на свой страх и риск.
                                    , mainMenu, this));
                            break;
                    }
                }
            } else if (c == backFromScreenshotCommand) {
                // Relies on the section-list selection being unchanged while the property form and
                // then the screenshot were shown.
                display.setCurrent(propertyForms[newThemeList.getSelectedIndex() - 1]);
            } else if (c == saveThemeCommand) {
                // The user types the theme name without ".nth"; it is limited to 255 characters.
                TextBox nameBox = new TextBox("Theme Name", "", 255, TextField.ANY);//Имя темы
                nameBox.addCommand(okCommand);
                nameBox.addCommand(cancelCommand);
                nameBox.setCommandListener(this);
                display.setCurrent(nameBox);
            } else if (c == cancelCommand) {
                // Both the name box and the overwrite alert land here, returning to the section
                // list with entry 0 selected.
                newThemeList.setSelectedIndex(0, true);
                showScreen(newThemeList);
            } else if (c == okCommand) {
                final String themeName = ((TextBox) s).getString();
                // An empty name does nothing, so the name box stays on screen.
                if (!themeName.equals("")) {
                    // The connection is opened only to test whether the file exists. The path is
                    // themesPath + name + ".nth".
                    FileConnection prevFile =
                            (FileConnection) Connector.open(FileBrowser.themesPath + themeName + ".nth", Connector.READ);
                    // Only existence matters; the connection is closed right away, before any
                    // alert or writing.
                    final boolean exists = prevFile.exists();
                    prevFile.close();
                    if (exists) {
                        Alert a = new Alert("", "Theme with the same name already exists. Overwrite it?", null, AlertType.WARNING);//Тема с таким именем уже существует.Перезаписать?
                        a.addCommand(okOverwriteCommand);
                        a.addCommand(cancelCommand);
                        a.setCommandListener(this);
                        // Kept because okOverwriteCommand will arrive with the alert, not the
                        // TextBox, as its source.
                        pendingThemeName = ((TextBox) s).getString();

                        display.setCurrent(a);
                    } else {
                        // Called directly with the TextBox as source, so the branch below reads
                        // the name from it instead of pendingThemeName.
                        commandAction(okOverwriteCommand, s);
                    }
                }
            } else if (c == okOverwriteCommand) {
                // Both gauges start at value 0 with maximum 1. ThemeWriterTask receives them along
                // with the form to report progress.
                final Form progressForm = new Form("Preservation");//Сохранения
                final Gauge totalProgressGauge = new Gauge("Processing fields", false, 1, 0);//Обработка полей
                final Gauge fieldProgressGauge = new Gauge("", false, 1, 0);
                String themeName;
                if (s instanceof TextBox) {
                    themeName = ((TextBox) s).getString();
                } else {
                    themeName = pendingThemeName;
                }
                progressForm.append(totalProgressGauge);
                progressForm.append(fieldProgressGauge);
                progressForm.setCommandListener(this);
                display.setCurrent(progressForm);

                final Thread saverThread = new Thread(new ThemeWriterTask(this, themeName, totalProgressGauge,
                                                                 fieldProgressGauge, progressForm));
                // Lowers the UI thread and raises the writer thread, so the save gets most of the
                // processor while the progress form is shown.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                saverThread.setPriority(Thread.MAX_PRIORITY);
                saverThread.start();
            } else if (c == saveCommand) {
                // Sized to the three checkboxes, and filled in the same order as settingFlags.
                final boolean[] newSettingFlags = new boolean[3];
                final ChoiceGroup settingCheckboxes = (ChoiceGroup) settingsForm.get(4);
                settingCheckboxes.getSelectedFlags(newSettingFlags);
                // The scaling warning appears only when scaling was just switched from off to on.
                // Its alert then gives way to the main menu.
                if (newSettingFlags[0] && newSettingFlags[0] != settingFlags[0]) {
                    Alert warning = new Alert("Warning", "Scaling of images will take up additional time when storing themes. In addition, if the height and width of the images is not proportional to the altitude of width and height of the screen, then the resulting image will turn out stretched or strinked.", null, null);//Масштабирование изображений займёт дополнительное время при сохранении темы. Кроме того, если высота и ширина изображений не пропорциональны высоте и ширине экрана, то полученное изображение выйдет растянутым или сжатым.
                    display.setCurrent(warning, mainMenu);
                } else {
                    showScreen(mainMenu);
                }
                settingFlags = newSettingFlags;
                // Overwrites record 1 of the existing store. If the store is missing or the write
                // fails, the catch opens it with creation and appends the bytes; in a freshly
                // created store that append becomes record 1, the record startApp reads.
                try {
                    RecordStore settingsStore;
                    settingsStore = RecordStore.openRecordStore("NTB_Settings_v2.0", false);
                    final byte[] data = new byte[settingFlags.length];
                    for (int i = 0; i < data.length; i++) {
                        // One byte per flag, 1 for true and 0 for false, matching how startApp
                        // decodes them.
                        data[i] = (settingFlags[i] ? (byte) 1 : (byte) 0);
                    }
                    settingsStore.setRecord(1, data, 0, data.length);
                    settingsStore.closeRecordStore();

                }
                catch (Throwable err) {
                    // The store or its record is missing, so create it.
                    final RecordStore settingsStore = RecordStore.openRecordStore("NTB_Settings_v2.0", true);
                    final byte[] data = new byte[settingFlags.length];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = (settingFlags[i] ? (byte) 1 : (byte) 0);
                    }
                    settingsStore.addRecord(data, 0, data.length);
                    settingsStore.closeRecordStore();
                }
                // The new warning flag takes effect for the next browse, and the browser cache is
                // saved along with the settings.
                FileBrowser.setWarningsEnabled(settingFlags[2]);
                FileBrowser.saveCache();
            }
        }
        catch (Throwable err) {
            // Any failure in a command, including an I/O error while checking the theme file, goes
            // to CrashReporter instead of escaping the listener.
            CrashReporter.show(instance, err);
        }
    }

    public void commandAction(Command c, Item item) {
        try {
            if (c == changeCommand) {
                // File type: 0 - images, 1 - music, 2 - themes
                final byte fType;
                byte fIndex;
                if (item == imagePathField) {
                    fType = 0;
                    // fIndex is the field's settingsForm position; it is handed to the picker so
                    // the chosen folder can be written back to the same field by setPathField.
                    fIndex = imageFieldIndex;
                } else if (item == musicPathField) {
                    fType = 1;
                    fIndex = musicFieldIndex;
                } else {
                    fType = 2;
                    fIndex = themeFieldIndex;
                }
                display.setCurrent(fileBrowser);
                FileBrowser.setPreviousScreen(settingsForm);
                FileBrowser.setPickerMode(true, fIndex);
                FileBrowser.setFileType(fType);
                FileBrowser.openPath("file:///" + ((TextField) item).getString());
            } else if (c == yesCommand) {
                showScreen(mainIconsForm);
            } else if (c == chooseCommand) {
                // Icon items have no fieldKinds entry, so the icon case is detected by the icon
                // form being current rather than by the item.
                if (display.getCurrent() == mainIconsForm) {
                    FileBrowser.setFileType((byte) 0);
                    FileBrowser.setPickerMode(false, (byte) -1);
                    FileBrowser.openPath(FileBrowser.photosPath);
                    // Clearing activeTextField marks the icon as the target, which sends
                    // setSelectedPath down its icon branch.
                    activeTextField = null;
                    activeImageItem = (ImageItem) item;
                    FileBrowser.setPreviousScreen(display.getCurrent());
                    display.setCurrent(fileBrowser);
                } else {
                    // The kind stored in startApp decides the action: 0 for the colour picker, 1
                    // for sound files, 2 for images.
                    final int itemType = ((Integer) fieldKinds.get(item)).intValue();
                    switch (itemType) {
                        case 0:
                            final Displayable prevScreen = display.getCurrent();
                            // The picker gets the field and the current form so it can write the
                            // value back and return to that form.
                            ColorPickerCanvas colorPicker = new ColorPickerCanvas(this, item, prevScreen);
                            colorPicker.setFullScreenMode(true);
                            display.setCurrent(colorPicker);
                            break;
                        case 1:
                            activeTextField = (TextField) item;
                            // The type is switched only when it differs. Picker mode is turned off
                            // so the choice fills this field instead of a settings path.
                            if (FileBrowser.getFileType() != 1) {
                                FileBrowser.setFileType((byte) 1);
                                FileBrowser.setPickerMode(false, (byte) -1);
                            }
                            // If the field already holds a file, browsing starts from that path
                            // with the prefix restored; otherwise it starts from the default music
                            // folder.
                            if (!activeTextField.getString().equals("")) {
                                FileBrowser.openPath("file:///" + activeTextField.getString());
                            } else {
                                FileBrowser.openPath(FileBrowser.musicPath);
                            }
                            FileBrowser.setPreviousScreen(display.getCurrent());
                            display.setCurrent(fileBrowser);
                            break;
                        case 2:
                            activeTextField = (TextField) item;
                            if (FileBrowser.getFileType() != 0) {
                                FileBrowser.setFileType((byte) 0);
                                FileBrowser.setPickerMode(false, (byte) -1);
                            }
                            // Same as the sound case: browsing starts from the existing image path
                            // if there is one, otherwise from the default photos folder.
                            if (!activeTextField.getString().equals("")) {
                                FileBrowser.openPath("file:///" + activeTextField.getString());
                            } else {
                                FileBrowser.openPath(FileBrowser.photosPath);
                            }
                            FileBrowser.setPreviousScreen(display.getCurrent());
                            display.setCurrent(fileBrowser);
                            break;
                    }
                }
            } else if (c == cleanCommand) {
                // Set original icon or clean field depending on actual field
                if (item instanceof ImageItem) {
                    final ImageItem iconItem = (ImageItem) item;
                    final int iconIndex = ((Integer) iconIndexes.get(iconItem)).intValue();
                    // Restores the built-in image, and the null path means the default icon is
                    // kept for this entry.
                    iconItem.setImage(menuIcons[iconIndex]);
                    customIconPaths[iconIndex] = null;
                } else {
                    final TextField field = (TextField) item;
                    // An emptied field shrinks back to a maximum of 1, as when it was created.
                    field.setString("");
                    field.setMaxSize(1);
                }
                // Clean stays hidden until setSelectedPath adds it again for a new file.
                item.removeCommand(cleanCommand);
            } else if (c == viewLocationCommand) {
                final Form screenshotForm = new Form("Screenshot");//Скриншот
                WeakReference scForm = new WeakReference(screenshotForm);
                screenshotForm.addCommand(backFromScreenshotCommand);
                screenshotForm.setCommandListener(this);

                try {
                    // The screenshot name uses the same section-key and field-key pattern as the
                    // existence check in startApp. The section comes from the list selection minus
                    // one, and the field position from fieldIndexes.
                    Image screenshot = Image.createImage("/images/screenshots/" +
                                                         sectionKeys[newThemeList.getSelectedIndex() - 1] + "_" +
                                                         fieldKeys[newThemeList.getSelectedIndex() - 1][
                                                         ((Integer) fieldIndexes.get(item)).intValue()] + ".gif");
                    // Wider screenshots are scaled down to the form width, keeping the aspect
                    // ratio with integer math. For example, 240x320 on a form 176 wide gives
                    // height 320*176/240 = 234.
                    if (screenshot.getWidth() > screenshotForm.getWidth()) {
                        screenshot = scaleImage(screenshot, screenshotForm.getWidth(),
                                                screenshot.getHeight() * screenshotForm.getWidth() /
                                                screenshot.getWidth());
                    }
                    screenshotForm.append(new ImageItem(item.getLabel(), screenshot, Item.LAYOUT_CENTER, ""));

                    display.setCurrent(screenshotForm);

                }
                catch (Throwable err) {
                    // On any load or scale failure the form is dropped and the current screen
                    // stays as it is.
                    scForm.clear();
                }
            }
        }
        catch (Throwable err) {
            CrashReporter.show(instance, err);
        }
    }

    static List getNewThemeList() {
        return newThemeList;
    }

    /**
     * Lists are reset to their first entry, and forms get focus on their first item after being
     * shown. That is why back navigation to the section list uses display.setCurrent when the
     * selection must be kept.
     */
    private static void showScreen(Displayable obj) {
        if (obj instanceof List) {
            ((List) obj).setSelectedIndex(0, true);
        }
        display.setCurrent(obj);
        if (obj instanceof Form) {
            display.setCurrentItem(((Form) obj).get(0));
        }
    }

    static void setPathField(String newPath, int index) {
        // The index is a settingsForm position. The image and music positions pick their
        // FileBrowser path; every other index updates themesPath.
        final TextField field = (TextField) settingsForm.get(index);
        if (index == imageFieldIndex) {
            FileBrowser.photosPath = newPath;
        } else if (index == musicFieldIndex) {
            FileBrowser.musicPath = newPath;
        } else {
            FileBrowser.themesPath = newPath;
        }
        final String vendor = newPath.substring(newPath.indexOf('/') + 1, newPath.length());
        if (!pathNames.containsKey(vendor)) {
            pathNames.put(vendor, newPath);
        }
        newPath = newPath.substring(8, newPath.length());
        field.setMaxSize(newPath.length());
        field.setString(newPath);
        // Picker mode is cleared so later browsing for fields is not taken as a folder choice;
        // then the settings form is shown again.
        FileBrowser.setPickerMode(false, (byte) -1);
        display.setCurrent(settingsForm);
    }

    static void returnToMainMenu() {
        showScreen(mainMenu);
    }

    static void setSelectedPath(final String selectedFile) {
        // A null activeTextField means the pending choice came from the icon form, so the file is
        // decoded as an image and put on activeImageItem.
        if (activeTextField == null) {
            FileConnection input = null;
            InputStream iconStream = null;
            try {
                // Then we are adding icon.
                input = (FileConnection) Connector.open(selectedFile, Connector.READ);
                final String icon = selectedFile.substring(8, selectedFile.length());
                final Image newIcon = Image.createImage(iconStream = input.openInputStream());
                activeImageItem.setImage(newIcon);
                activeImageItem.addCommand(cleanCommand);
                customIconPaths[((Integer) iconIndexes.get(activeImageItem)).intValue()] = icon;
                return;
            }
            catch (Throwable err) {
                // A file that can't be opened or decoded leaves the icon and its path unchanged
                // and is reported.
                CrashReporter.show(instance,  err);
                return;
            }
            finally {
                // Runs on both returns, closing the stream and then the connection; errors while
                // closing are ignored.
                try {
                    if (iconStream != null) iconStream.close();
                    if (input != null) input.close();
                }
                catch (IOException err) {
                }
            }
        }
        final String shortFileName = selectedFile.substring(8, selectedFile.length());
        activeTextField.addCommand(cleanCommand);
        activeTextField.setMaxSize(shortFileName.length());
        activeTextField.setString(shortFileName);
    }

    /**
     * Returns null when the resource is missing or can't be decoded. ImageItem accepts a null
     * image, so the icon form still builds.
     */
    static Image loadIcon(final String name) {
        try {
            return Image.createImage("/images/" + name + ".png");
        }
        catch (Throwable err) {
            return null;
        }
    }

    /**
     * Nearest-neighbour resize: each target pixel copies the source pixel at x*w/width and
     * y*h/newHeight. Integer division keeps those indexes below w and h; for example, with w = 240
     * and width = 176, x = 175 reads column 238. Passing true keeps the alpha channel of the
     * copied pixels.
     */
    static Image scaleImage(final Image image, final int width, final int newHeight) {
        final int w = image.getWidth(), h = image.getHeight();
        int[] data = new int[w * h];
        image.getRGB(data, 0, w, 0, 0, w, h);
        final int[] newData = new int[width * newHeight];
        int srcY, srcX;
        for (int y = 0; y < newHeight; y++) {
            srcY = y * h / newHeight;
            for (int x = 0; x < width; x++) {
                srcX = x * w / width;
                newData[y * width + x] = data[srcY * w + srcX];
            }
        }
        return Image.createRGBImage(newData, width, newHeight, true);
    }

    /**
     * Lets other classes report failures against this MIDlet instance.
     */
    static void reportError(final Throwable e) {
        CrashReporter.show(instance, e);
    }

    /**
     * This getter and the ones below return the arrays themselves, not copies, so a caller sees,
     * and could change, the same data this class uses.
     */
    static String[] getSectionKeys() {
        return sectionKeys;
    }

    static String[][] getFieldKeys() {
        return fieldKeys;
    }

    static Form[] getPropertyForms() {
        return propertyForms;
    }

    /**
     * Returns the live array, which ThemeWriterTask reads. A null entry means the default icon.
     */
    static String[] getCustomIconPaths() {
        return customIconPaths;
    }

    static String[] getMenuIconKeys() {
        return menuIconKeys;
    }

    /**
     * saveCommand replaces this array instead of changing it, so a reference fetched earlier keeps
     * the old flag values.
     */
    static boolean[] getSettingFlags() {
        return settingFlags;
    }

    static Command getExitAltCommand() {
        return exitAltCommand;
    }

    /**
     * Exposes the shared back command so other screens can reuse the same object.
     */
    static Command getBackCommand() {
        return backCommand;
    }
}
