/*
 * Rewrites a class's bytecode with ASM so that mixin handlers merged from outside this mod's
 * package into its constructors return at once while ShadowAssemblyScope.isCacheOnlyAssembly is
 * true. guard first collects every method of the class called from any constructor, then prepends
 * a check to each void handler taking a CallbackInfo, and returns how many it gated.
 */
package io.github.aldero.mc.hassium.compat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public final class ShadowCacheResourceCallbacks {
    private static final String SCOPE = "io/github/aldero/mc/hassium/shadow/server/ShadowAssemblyScope";

    private ShadowCacheResourceCallbacks() {
    }

    public static int guard(ClassNode target) {
        // Callbacks that external mixins merged into this class's constructors are made to return
        // early while a cache-only assembly is running.
        Set<String> constructorCalls = new HashSet<>();
        // Name plus descriptor tells overloads apart; only calls whose owner is this same class
        // count.
        for (MethodNode method : target.methods) {
            if (!"<init>".equals(method.name)) {
                continue;
            }
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof MethodInsnNode call && call.owner.equals(target.name)) {
                    constructorCalls.add(call.name + call.desc);
                }
            }
        }

        int count = 0;
        for (MethodNode method : target.methods) {
            // Skipped unless the method is called from a constructor, returns void, takes a
            // CallbackInfo and carries a merge annotation naming an external mixin.
            if (!constructorCalls.contains(method.name + method.desc)
                    || Type.getReturnType(method.desc).getSort() != Type.VOID
                    || !method.desc.contains("Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;")
                    || (!externalMixin(method.visibleAnnotations) && !externalMixin(method.invisibleAnnotations))) {
                continue;
            }
            // A method that already calls the scope check is left alone, so running guard twice
            // adds no second gate.
            boolean guarded = false;
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof MethodInsnNode call
                        && call.owner.equals(SCOPE) && call.name.equals("isCacheOnlyAssembly")) {
                    guarded = true;
                }
            }
            if (guarded) {
                continue;
            }

            // The gate calls the scope check; IFEQ jumps past the RETURN when it is false, and the
            // same-frame entry marks that jump target at method start.
            LabelNode ordinary = new LabelNode();
            InsnList gate = new InsnList();
            gate.add(new MethodInsnNode(Opcodes.INVOKESTATIC, SCOPE, "isCacheOnlyAssembly", "()Z", false));
            gate.add(new JumpInsnNode(Opcodes.IFEQ, ordinary));
            gate.add(new InsnNode(Opcodes.RETURN));
            gate.add(ordinary);
            gate.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
            method.instructions.insert(gate);
            // The boolean return needs one operand stack slot.
            method.maxStack = Math.max(1, method.maxStack);
            count++;
        }
        return count;
    }

    /**
     * Annotation values alternate names and values, and the first mixin entry found decides;
     * missing annotations or no merge annotation give false.
     */
    private static boolean externalMixin(List<AnnotationNode> annotations) {
        if (annotations == null) {
            return false;
        }
        for (AnnotationNode annotation : annotations) {
            if (!"Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;".equals(annotation.desc)
                    || annotation.values == null) {
                continue;
            }
            for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                if ("mixin".equals(annotation.values.get(i)) && annotation.values.get(i + 1) instanceof String name) {
                    return !name.startsWith("io.github.aldero.mc.hassium.");
                }
            }
        }
        return false;
    }
}
