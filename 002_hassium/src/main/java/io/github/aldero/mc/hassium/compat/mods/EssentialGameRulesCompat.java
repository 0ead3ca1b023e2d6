/*
 * Rewrites a loaded class tree so that each Essential-merged instance onNotifyChange method starts
 * with an instanceof check against the shadow server type. The check applies only where the method
 * returns void and has an object-typed first argument, and the method returns at once on a match.
 * Methods are picked by name suffix, by a MixinMerged annotation naming the Essential mixin, and
 * by descriptor. A method that already holds such an instanceof is counted but left unchanged, so
 * repeated runs do not stack guards.
 */
package io.github.aldero.mc.hassium.compat.mods;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Guards the game rule change callbacks merged in by Essential so that they
 * return immediately when their first argument is the shadow server.
 */
public final class EssentialGameRulesCompat {
    private static final String ESSENTIAL_MIXIN =
        "gg.essential.mixins.transformers.server.integrated.Mixin_SetGameRules";
    private static final String SHADOW_SERVER =
        "io/github/aldero/mc/hassium/shadow/server/ShadowSeedServer";

    private EssentialGameRulesCompat() {
    }

    public static boolean supportsValueCallbacks() {
        return false;
    }

    public static int guardShadowCallbacks(ClassNode target) {
        return guardShadowCallbacks(target, SHADOW_SERVER);
    }

    /**
     * Returns the number of methods that pass the filters, including those already guarded, not
     * only those changed in this call.
     */
    static int guardShadowCallbacks(ClassNode target, String shadowType) {
        int guarded = 0;
        for (MethodNode method : target.methods) {
            if (!method.name.endsWith("onNotifyChange")
                || !mergedFromEssential(method)
                || (method.access & Opcodes.ACC_STATIC) != 0
                || Type.getReturnType(method.desc).getSort() != Type.VOID) {
                continue;
            }
            Type[] arguments = Type.getArgumentTypes(method.desc);
            // The guard loads local slot 1, which in an instance method is the first argument, so
            // a method with no arguments or with a primitive first argument is skipped.
            if (arguments.length == 0 || arguments[0].getSort() != Type.OBJECT) {
                continue;
            }

            guarded++;
            boolean existing = false;
            // Any instanceof against the shadow type anywhere in the body is taken as an earlier
            // guard.
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof TypeInsnNode type
                    && type.getOpcode() == Opcodes.INSTANCEOF
                    && shadowType.equals(type.desc)) {
                    existing = true;
                    break;
                }
            }
            if (existing) {
                continue;
            }

            // Prepends: if (arg1 instanceof shadowType) return;
            LabelNode original = new LabelNode();
            InsnList guard = new InsnList();
            guard.add(new VarInsnNode(Opcodes.ALOAD, 1));
            guard.add(new TypeInsnNode(Opcodes.INSTANCEOF, shadowType));
            // IFEQ jumps when instanceof yields 0, meaning not a shadow server, to the label
            // placed before the original first instruction; otherwise RETURN leaves the void
            // method.
            guard.add(new JumpInsnNode(Opcodes.IFEQ, original));
            guard.add(new InsnNode(Opcodes.RETURN));
            guard.add(original);
            // The jump target needs a frame; F_SAME states the locals are those at method entry
            // and the stack is empty.
            guard.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
            method.instructions.insert(guard);
            // The loaded reference needs one stack slot, so the maximum is raised to at least 1.
            method.maxStack = Math.max(method.maxStack, 1);
        }
        return guarded;
    }

    private static boolean mergedFromEssential(MethodNode method) {
        return mergedFromEssential(method.visibleAnnotations)
            || mergedFromEssential(method.invisibleAnnotations);
    }

    private static boolean mergedFromEssential(List<AnnotationNode> annotations) {
        if (annotations == null) {
            return false;
        }
        for (AnnotationNode annotation : annotations) {
            if ("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;".equals(annotation.desc)
                && annotation.values != null) {
                // Annotation values alternate name then value, so names sit at even indices; the i
                // + 1 bound skips a trailing unpaired entry.
                for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                    if ("mixin".equals(annotation.values.get(i))
                        && ESSENTIAL_MIXIN.equals(annotation.values.get(i + 1))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
