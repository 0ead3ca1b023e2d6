/*
 * Finds each method in a class tree that calls LibX's CoreInteract.useItemOn and reruns ASM's
 * Analyzer with BasicInterpreter to recompute its max stack and max locals. The result counts the
 * methods whose max stack changed. A failed analysis is rethrown as an IllegalStateException
 * naming the class and method.
 */
package io.github.aldero.mc.hassium.compat.mods;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;

/**
 * Recomputes the max stack and locals of methods that call LibX's
 * {@code CoreInteract.useItemOn} hook.
 */
public final class LibXInteractStackCompat {
    private LibXInteractStackCompat() {
    }

    public static int repair(ClassNode target) {
        int changed = 0;
        for (MethodNode method : target.methods) {
            boolean affected = false;
            // Scanning continues after a match, but one matching call is enough to mark the
            // method.
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode call
                    && call.owner.equals("org/moddingx/libx/impl/libxcore/CoreInteract")
                    && call.name.equals("useItemOn")) {
                    affected = true;
                }
            }
            if (!affected) continue;

            int previousStack = method.maxStack;
            try {
                new Analyzer<>(new BasicInterpreter())
                    .analyzeAndComputeMaxs(target.name, method);
            } catch (AnalyzerException failure) {
                throw new IllegalStateException(
                    "Cannot analyze LibX interaction hook " + target.name + "."
                        + method.name,
                    failure
                );
            }
            // Only a change in max stack is counted, even though max locals may also have been
            // recomputed.
            if (method.maxStack != previousStack) changed++;
        }
        return changed;
    }
}
