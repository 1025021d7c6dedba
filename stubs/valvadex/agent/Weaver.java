// Stand-in for the agent's weaver (no registry serves the agent): merges each @Weaving class of
// the plug-in into the application's class of the same name as that class loads.
package valvadex.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.stream.Stream;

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
	private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";
	private final Map<String, byte[]> weavings = new ConcurrentHashMap<String, byte[]>();

	public static void premain(String pluginPath, Instrumentation inst) throws IOException {
		Weaver weaver = new Weaver();
		File plugin = new File(pluginPath);
		Path root = plugin.toPath();
		if (!plugin.isDirectory()) {
			inst.appendToSystemClassLoaderSearch(new JarFile(plugin));
			root = FileSystems.newFileSystem(root).getPath("/");
		}
		try (Stream<Path> files = Files.walk(root)) {
			files.filter(f -> f.toString().endsWith(".class")).forEach(f -> {
				try {
					byte[] bytes = Files.readAllBytes(f);
					ClassNode node = parse(bytes);
					if (isWeaving(node))
						weaver.weavings.put(node.name, bytes);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
		}
		inst.addTransformer(weaver);
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] classfile) {
		byte[] weaving = weavings.get(className);
		if (weaving == null || loader == null)
			return null;
		try {
			// The base is the first class file of that name that is not itself a weaving class.
			for (URL url : Collections.list(loader.getResources(className + ".class"))) {
				try (InputStream in = url.openStream()) {
					ClassNode base = parse(in.readAllBytes());
					if (!isWeaving(base))
						return weave(base, parse(weaving));
				}
			}
			Logger.println("WEAVER", "no original class to weave " + className);
		} catch (Throwable t) {
			Logger.println("WEAVER", 0, "weaving failed " + className, t);
		}
		return null;
	}

	private static byte[] weave(ClassNode base, ClassNode weaving) {
		base.fields.addAll(weaving.fields);
		for (MethodNode m : weaving.methods) {
			if (m.name.startsWith("<"))
				continue;
			MethodNode origin = null;
			for (MethodNode b : base.methods)
				if (b.name.equals(m.name) && b.desc.equals(m.desc))
					origin = b;
			if (origin != null) {
				origin.name = origin.name + "$origin";
				origin.access = origin.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PRIVATE;
				boolean isStatic = (m.access & Opcodes.ACC_STATIC) != 0;
				for (AbstractInsnNode insn : m.instructions.toArray()) {
					if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(ORIGIN)) {
						m.instructions.insertBefore(insn, loadParameters(m.desc, isStatic));
						m.instructions.set(insn, new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, base.name,
								origin.name, origin.desc, false));
					}
				}
			}
			base.methods.add(m);
		}
		// javac's frames stay valid: the calls replaced add no branch and no local.
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		base.accept(writer);
		return writer.toByteArray();
	}

	private static InsnList loadParameters(String desc, boolean isStatic) {
		InsnList load = new InsnList();
		int slot = 0;
		if (!isStatic)
			load.add(new VarInsnNode(Opcodes.ALOAD, slot++));
		for (Type t : Type.getArgumentTypes(desc)) {
			load.add(new VarInsnNode(t.getOpcode(Opcodes.ILOAD), slot));
			slot += t.getSize();
		}
		return load;
	}

	private static ClassNode parse(byte[] bytes) {
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, 0);
		return node;
	}

	private static boolean isWeaving(ClassNode node) {
		List<AnnotationNode> annotations = node.invisibleAnnotations;
		if (annotations != null)
			for (AnnotationNode a : annotations)
				if (a.desc.equals("Lvalvadex/agent/api/weaving/Weaving;"))
					return true;
		return false;
	}
}
