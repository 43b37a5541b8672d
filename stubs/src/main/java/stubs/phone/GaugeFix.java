/*
 * Stand-in fix for MicroEmulator 2.0.4's Alert.setIndicator, which the phone does right: the emulator
 * checks that the gauge's preferred size is unlocked (-1) in fields of Gauge that nothing ever sets,
 * so every gauge is refused. This Java agent makes each new Gauge start with those fields at -1.
 * Loaded with: -javaagent:stubs/target/ntb-stubs-2.0.jar
 */
package stubs.phone;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class GaugeFix implements ClassFileTransformer {

	private static final String GAUGE = "javax/microedition/lcdui/Gauge";

	public static void premain(String args, Instrumentation inst) {
		inst.addTransformer(new GaugeFix());
	}

	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		if (!GAUGE.equals(name)) {
			return null;
		}
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		new ClassReader(bytes).accept(new ClassAdapter(writer) {
			public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, method, desc, signature, exceptions);
				if (!method.equals("<init>")) {
					return mv;
				}
				return new MethodAdapter(mv) {
					public void visitInsn(int opcode) {
						if (opcode == Opcodes.RETURN) {
							unlock("prefWidth");
							unlock("prefHeight");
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
}
