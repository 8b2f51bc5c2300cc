// Stands in for the agent's weaver (-javaagent): merges each @Weaving class of its jar into the loaded class of
// that name; a method both declare stays as name$origin, which OriginMethod.call() in the woven one calls.
package valvadex.agent;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Weaver implements ClassFileTransformer {
	private final Map<String, ClassReader> weavings = new HashMap<>();

	public static void premain(String args, Instrumentation inst) throws Exception {
		Weaver weaver = new Weaver();
		File self = new File(Weaver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (JarFile jar = new JarFile(self)) {
			for (JarEntry entry : Collections.list(jar.entries())) {
				if (!entry.getName().endsWith(".class")) {
					continue;
				}
				ClassReader reader = new ClassReader(jar.getInputStream(entry));
				ClassNode node = new ClassNode();
				reader.accept(node, ClassReader.SKIP_CODE);
				for (AnnotationNode annotation : node.invisibleAnnotations == null
						? Collections.<AnnotationNode>emptyList() : node.invisibleAnnotations) {
					if ("Lvalvadex/agent/api/weaving/Weaving;".equals(annotation.desc)) {
						weaver.weavings.put(node.name, reader);
					}
				}
			}
		}
		inst.addTransformer(weaver);
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
			byte[] bytes) {
		ClassReader weaving = weavings.get(className);
		if (weaving == null) {
			return null;
		}
		try {
			ClassNode target = new ClassNode();
			new ClassReader(bytes).accept(target, 0);
			ClassNode woven = new ClassNode();
			weaving.accept(woven, 0);
			for (MethodNode method : woven.methods) {
				if (method.name.startsWith("<")) {
					continue;
				}
				for (MethodNode original : target.methods) {
					if (original.name.equals(method.name) && original.desc.equals(method.desc)) {
						original.name += "$origin";
						callOrigin(className, method);
					}
				}
				target.methods.add(method);
			}
			ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			target.accept(writer);
			return writer.toByteArray();
		} catch (Throwable t) {
			Logger.println("Weaver", t);
			return null;
		}
	}

	private static void callOrigin(String owner, MethodNode method) {
		for (AbstractInsnNode insn : method.instructions.toArray()) {
			if (insn instanceof MethodInsnNode
					&& "valvadex/agent/api/weaving/OriginMethod".equals(((MethodInsnNode) insn).owner)) {
				InsnList call = new InsnList();
				call.add(new VarInsnNode(Opcodes.ALOAD, 0));
				int slot = 1;
				for (Type argument : Type.getArgumentTypes(method.desc)) {
					call.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), slot));
					slot += argument.getSize();
				}
				call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, owner, method.name + "$origin", method.desc, false));
				method.instructions.insert(insn, call);
				method.instructions.remove(insn);
			}
		}
	}
}
