/*
 * Stand-in fixes for four things MicroEmulator 2.0.4 lacks that the phone does right, as a Java agent:
 * - Alert.setIndicator checks that the gauge's preferred size is unlocked (-1) in fields of Gauge that
 *   nothing ever sets, so every gauge is refused: each new Gauge starts with those fields at -1.
 * - The emulator window never offers the commands of the focused Form item (Item.addCommand): the
 *   soft keys and their menu get them beside the screen's own, and follow the focus.
 * - Only text fields, choice groups, date fields and interactive gauges take the focus: as on the
 *   phone, an item that has a command or a default command takes it too, so that the UP/DOWN keys
 *   reach it, its commands show on the soft keys and FIRE fires its default command. A focused
 *   string or image item is framed.
 * - A command chosen from the soft-key Menu list runs while that list is still current, as the switch
 *   back to the command's screen is only queued; done first, the switch rebuilds the list before the
 *   chosen row is read, and moves a form's focus to its first item. Now the row is read first, the
 *   switch is queued, and the command runs behind it from the event queue, for the item it was
 *   chosen for.
 * Loaded with: -javaagent:stubs/target/ntb-stubs-2.0.jar
 */
package stubs.phone;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

import org.microemu.DisplayAccess;
import org.microemu.device.impl.ui.DisplayableImplUI;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class EmulatorFixes implements ClassFileTransformer {

	private static final String GAUGE = "javax/microedition/lcdui/Gauge";
	private static final String SELF = "stubs/phone/EmulatorFixes$Commands";
	private static final String UI = "org/microemu/device/impl/ui/DisplayableImplUI";
	private static final String MENU = "org/microemu/device/impl/ui/CommandManager$1";

	public static void premain(String args, Instrumentation inst) {
		inst.addTransformer(new EmulatorFixes());
	}

	public byte[] transform(ClassLoader loader, final String name, Class<?> redefined, ProtectionDomain domain,
			byte[] bytes) {
		if (!name.equals(GAUGE) && !name.equals(UI) && !name.equals(MENU) && !name.matches("javax/microedition/lcdui/(Form|Item|StringItem|ImageItem)")) {
			return null;
		}
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		new ClassReader(bytes).accept(new ClassAdapter(writer) {
			public MethodVisitor visitMethod(int access, final String method, String desc, String signature,
					String[] exceptions) {
				final String target = name.substring(name.lastIndexOf('/') + 1) + "." + method + desc;
				return new MethodAdapter(super.visitMethod(access, method, desc, signature, exceptions)) {
					public void visitMethodInsn(int opcode, String owner, String called, String calledDesc) {
						if (target.equals("DisplayableImplUI.updateCommands()V") && called.equals("getCommandsUI")) {
							super.visitMethodInsn(Opcodes.INVOKESTATIC, SELF, "commandsUI", "(L" + UI + ";)Ljava/util/Vector;");
						} else if (name.equals(MENU) && called.equals("setCurrent")) {
							super.visitVarInsn(Opcodes.ALOAD, 1);
							super.visitMethodInsn(Opcodes.INVOKESTATIC, SELF, "back", "(Lorg/microemu/DisplayAccess;Ljavax/microedition/lcdui/Displayable;Ljavax/microedition/lcdui/Command;)V");
						} else if (name.equals(MENU) && called.equals("commandAction")) {
							super.visitMethodInsn(Opcodes.INVOKESTATIC, SELF, "later", "(Lorg/microemu/DisplayAccess;" + calledDesc.substring(1));
						} else {
							super.visitMethodInsn(opcode, owner, called, calledDesc);
						}
					}

					public void visitInsn(int opcode) {
						if (opcode == Opcodes.ICONST_0 && target.equals("Item.isFocusable()Z")) {
							super.visitVarInsn(Opcodes.ALOAD, 0);
							super.visitMethodInsn(Opcodes.INVOKESTATIC, SELF, "focusable", "(Ljava/lang/Object;)Z");
							return;
						}
						if (opcode == Opcodes.IRETURN
								&& (target.startsWith("StringItem.paint(") || target.startsWith("ImageItem.paint("))) {
							// paint returns the item's height: the frame takes a copy of it.
							super.visitInsn(Opcodes.DUP);
							super.visitVarInsn(Opcodes.ALOAD, 0);
							super.visitVarInsn(Opcodes.ALOAD, 1);
							super.visitMethodInsn(Opcodes.INVOKESTATIC, SELF, "paintFocus", "(ILjava/lang/Object;Ljava/lang/Object;)V");
						}
						if (opcode == Opcodes.RETURN) {
							if (target.startsWith("Gauge.<init>")) {
								unlock("prefWidth");
								unlock("prefHeight");
							} else if (target.equals("Form.keyPressed(I)V") || target.startsWith("Item.addCommand(")
									|| target.startsWith("Item.removeCommand(")) {
								super.visitVarInsn(Opcodes.ALOAD, 0);
								super.visitMethodInsn(Opcodes.INVOKESTATIC, SELF, "refresh", "(Ljava/lang/Object;)V");
							}
						}
						super.visitInsn(opcode);
					}

					private void unlock(String field) {
						super.visitVarInsn(Opcodes.ALOAD, 0);
						super.visitInsn(Opcodes.ICONST_M1);
						super.visitFieldInsn(Opcodes.PUTFIELD, GAUGE, field, "I");
					}
				};
			}
		}, 0);
		return writer.toByteArray();
	}

	/**
	 * Called from the patched classes; a class of its own, so that loading the agent loads none of the
	 * classes it patches.
	 */
	public static final class Commands {

	/** The screen's commands for the soft keys, plus those of a Form's focused item. */
	public static Vector commandsUI(DisplayableImplUI ui) {
		Vector commandsUI = ui.getCommandsUI();
		try {
			Object current = get(DisplayableImplUI.class, ui, "displayable");
			if (!(current instanceof Form)) {
				return commandsUI;
			}
			int focus = ((Integer) get(Form.class, current, "focusItemIndex")).intValue();
			if (focus < 0) {
				return commandsUI;
			}
			Item item = ((Form) current).get(focus);
			Vector all = new Vector(commandsUI);
			Method itemCommand = Command.class.getDeclaredMethod("getItemCommand", Item.class);
			itemCommand.setAccessible(true);
			for (Object command : (Vector) get(Item.class, item, "commands")) {
				all.addElement(get(Command.class, itemCommand.invoke(command, item), "ui"));
			}
			return all;
		} catch (Throwable t) {
			return commandsUI;
		}
	}

	/** Switches back from the Menu list on its Back command; a chosen command switches in later(). */
	public static void back(DisplayAccess access, Displayable screen, Command command) {
		if (command.getCommandType() == Command.BACK) {
			access.setCurrent(screen);
		}
	}

	/** Switches back to the screen of a command chosen from the Menu list, then runs the command there. */
	public static void later(final DisplayAccess access, final Command command, final Displayable screen)
			throws Exception {
		final Field item = Command.class.getDeclaredField("focusedItem");
		item.setAccessible(true);
		final Object chosen = item.get(command);
		access.setCurrent(screen);
		access.getDisplay().callSerially(new Runnable() {
			public void run() {
				try {
					// Shown again, a form moves its focus to its first item, and an item command with it.
					item.set(command, chosen);
				} catch (IllegalAccessException e) {
					// the command runs for the item that has the focus now
				}
				access.commandAction(command, screen);
			}
		});
	}

	/** Offers the commands again after the focus or an item's commands changed on the shown screen. */
	public static void refresh(Object formOrItem) {
		try {
			Object screen = formOrItem instanceof Item ? get(Item.class, formOrItem, "owner") : formOrItem;
			if (screen instanceof Displayable && ((Displayable) screen).isShown()) {
				Method update = DisplayableImplUI.class.getDeclaredMethod("updateCommands");
				update.setAccessible(true);
				update.invoke(get(Displayable.class, screen, "ui"));
			}
		} catch (Throwable t) {
			// commands stay as they were
		}
	}

	/** Whether an item that does not decide itself takes the focus: when it has a command or a default command. */
	public static boolean focusable(Object item) {
		try {
			return !((Vector) get(Item.class, item, "commands")).isEmpty() || get(Item.class, item, "defaultCommand") != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** Frames a focused string or image item, which the emulator paints as if it had no focus. */
	public static void paintFocus(int height, Object item, Object graphics) {
		try {
			if (((Boolean) get(Item.class, item, "focus")).booleanValue()) {
				Displayable owner = (Displayable) get(Item.class, item, "owner");
				((Graphics) graphics).drawRect(0, 0, owner.getWidth() - 1, height - 1);
			}
		} catch (Exception e) {
			// painted without the frame
		}
	}

	private static Object get(Class<?> owner, Object target, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}
}
}
