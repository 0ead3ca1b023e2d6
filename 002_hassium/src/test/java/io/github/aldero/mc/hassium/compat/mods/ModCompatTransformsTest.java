/*
 * Builds ASM ClassNodes in memory and runs EssentialGameRulesCompat, ShadowCacheResourceCallbacks
 * and LibXInteractStackCompat over them. It then loads the rewritten bytes and checks how they
 * behave. Generated method bodies call the static hit(), so each test measures how many bodies
 * actually ran as the change in hits that hitsOf reports. Each transform is applied twice, to
 * check what a second pass reports and adds. load writes classes without computed maxs or frames,
 * so a transform that leaves a wrong stack size fails verification. Shadow conditions come from
 * passing a ShadowSeedServer or from running inside a ShadowAssemblyScope.
 */
package io.github.aldero.mc.hassium.compat.mods;

import static org.junit.jupiter.api.Assertions.*;
import static org.objectweb.asm.Opcodes.*;

import io.github.aldero.mc.hassium.compat.ShadowCacheResourceCallbacks;
import io.github.aldero.mc.hassium.shadow.server.ShadowAssemblyScope;
import io.github.aldero.mc.hassium.shadow.server.ShadowSeedServer;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class ModCompatTransformsTest {
    /**
     * Shared counter bumped by the generated bytecode; tests read only differences, so it is never
     * reset between tests.
     */
    public static int hits;
    /**
     * Internal name the generated code uses to call hit(); it must match this class, which the
     * child loader in load finds through its parent.
     */
    static final String SELF = "io/github/aldero/mc/hassium/compat/mods/ModCompatTransformsTest";
    static final String CI = "Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;";

    public static void hit() {
        hits++;
    }

    /**
     * No constructor is added here; tests that instantiate the class call init first.
     */
    static ClassNode newClass(String name) {
        ClassNode c = new ClassNode();
        c.visit(V17, ACC_PUBLIC, name, null, "java/lang/Object", null);
        return c;
    }

    /** A method whose body calls hit() n times (stack 0, so the gate must raise maxStack itself). */
    static MethodVisitor method(ClassNode c, int access, String name, String desc, String mixin, boolean visible, int n) {
        MethodVisitor m = c.visitMethod(access, name, desc, null, null);
        // The visible flag picks the runtime-visible or runtime-invisible annotation list, so
        // tests can check that transforms read both.
        if (mixin != null)
            m.visitAnnotation("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;", visible).visit("mixin", mixin);
        for (int i = 0; i < n; i++) m.visitMethodInsn(INVOKESTATIC, SELF, "hit", "()V", false);
        m.visitInsn(RETURN);
        // Max locals come from getArgumentsAndReturnSizes, whose value holds the argument size
        // shifted left by two and counts one slot for this: for
        // "(Lnet/minecraft/server/MinecraftServer;)V" it gives 2, room for this plus the server,
        // while a static method gets one unused slot.
        m.visitMaxs(0, Type.getArgumentsAndReturnSizes(desc) >> 2);
        // ClassNode.visitMethod returns a MethodNode, so a caller may cast the result and edit
        // fields such as maxStack.
        return m;
    }

    /** Written without COMPUTE_MAXS/FRAMES, so the transforms' own maxStack and frames are what the JVM verifies. */
    static Class<?> load(ClassNode... nodes) throws Exception {
        Map<String, byte[]> bytes = new HashMap<>();
        for (ClassNode n : nodes) {
            // Every body built in this class is straight-line, so any branch and stack map frame
            // in the loaded code was added by a transform.
            ClassWriter w = new ClassWriter(0);
            n.accept(w);
            bytes.put(n.name.replace('/', '.'), w.toByteArray());
        }
        // Delegation is parent-first: only names the test class path lacks reach findClass and are
        // defined from the map.
        ClassLoader loader = new ClassLoader(ModCompatTransformsTest.class.getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                byte[] b = bytes.get(name);
                if (b == null) throw new ClassNotFoundException(name);
                return defineClass(name, b, 0, b.length);
            }
        };
        // Only the first node is initialised here; the others are defined by the same loader when
        // its code links against them.
        return Class.forName(nodes[0].name.replace('/', '.'), true, loader);
    }

    /**
     * Counts the hit() calls the action makes on this thread; the field is neither volatile nor
     * synchronized.
     */
    static int hitsOf(Callable<?> action) throws Exception {
        int before = hits;
        action.call();
        return hits - before;
    }

    /**
     * ShadowAssemblyScope is handed a Supplier, so checked exceptions from reflection are wrapped
     * in AssertionError to fail the test.
     */
    static <T> Supplier<T> sup(Callable<T> action) {
        return () -> {
            try {
                return action.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    /**
     * The generated constructor calls super, then each named instance method with this and a null
     * CallbackInfo; maxStack 2 covers that pair and maxLocals 1 holds this.
     */
    static void init(ClassNode c, String... calls) {
        MethodVisitor m = c.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        m.visitVarInsn(ALOAD, 0);
        m.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        for (String call : calls) {
            m.visitVarInsn(ALOAD, 0);
            m.visitInsn(ACONST_NULL);
            m.visitMethodInsn(INVOKEVIRTUAL, c.name, call, "(" + CI + ")V", false);
        }
        m.visitInsn(RETURN);
        m.visitMaxs(2, 1);
    }

    /**
     * Of the six candidates, only a$ and b$ are instance methods merged from the Essential mixin
     * with the onNotifyChange suffix, so exactly 2 are guarded. plain has no annotation, other
     * names another mixin, static is static, and a$onOtherChange has another suffix. b$ also
     * covers a visible annotation and an Object parameter.
     */
    @Test
    void essentialCallbacksReturnEarlyForTheShadowServerOnly() throws Exception {
        String essential = "gg.essential.mixins.transformers.server.integrated.Mixin_SetGameRules";
        String server = "(Lnet/minecraft/server/MinecraftServer;)V";
        ClassNode c = newClass("EssentialTarget");
        init(c);
        method(c, ACC_PUBLIC, "a$onNotifyChange", server, essential, false, 1);
        method(c, ACC_PUBLIC, "b$onNotifyChange", "(Ljava/lang/Object;)V", essential, true, 1);
        method(c, ACC_PUBLIC, "plain$onNotifyChange", server, null, false, 1);
        method(c, ACC_PUBLIC, "other$onNotifyChange", server, "com.example.OtherMixin", false, 1);
        method(c, ACC_PUBLIC | ACC_STATIC, "static$onNotifyChange", server, essential, false, 1);
        method(c, ACC_PUBLIC, "a$onOtherChange", server, essential, false, 1);

        assertEquals(2, EssentialGameRulesCompat.guardShadowCallbacks(c));
        int size = c.methods.stream().mapToInt(m -> m.instructions.size()).sum();
        // A second pass still reports 2, yet the size check shows it adds no instructions.
        assertEquals(2, EssentialGameRulesCompat.guardShadowCallbacks(c));
        assertEquals(size, c.methods.stream().mapToInt(m -> m.instructions.size()).sum());

        Class<?> k = load(c);
        Object target = k.getConstructor().newInstance();
        MinecraftServer shadow = new ShadowSeedServer(Path.of("s"), Path.of("s/world"));
        MinecraftServer plain = new MinecraftServer(Path.of("p"), Path.of("p/world"));
        for (String name : new String[] {"a$onNotifyChange", "b$onNotifyChange"}) {
            // b$ takes Object but still returns early for the shadow server, so the guard tests
            // the runtime argument rather than the declared type.
            var m = k.getMethod(name, name.startsWith("a") ? MinecraftServer.class : Object.class);
            assertEquals(0, hitsOf(() -> m.invoke(target, shadow)), name);
            assertEquals(1, hitsOf(() -> m.invoke(target, plain)), name);
        }
        for (String name : new String[] {"plain$onNotifyChange", "other$onNotifyChange", "a$onOtherChange"})
            assertEquals(1, hitsOf(() -> k.getMethod(name, MinecraftServer.class).invoke(target, shadow)), name);
        // The static method is called with a null receiver and runs its body even for the shadow
        // server.
        assertEquals(1, hitsOf(() -> k.getMethod("static$onNotifyChange", MinecraftServer.class).invoke(null, shadow)));
    }

    /**
     * The constructor calls external (foreign mixin, 1 hit) and own (the mod's own mixin package,
     * 2 hits), while loose (4 hits) is never called from the constructor. Only external is
     * guarded, so a second pass finds nothing left to do.
     */
    @Test
    void externalConstructorCallbacksAreGatedInCacheOnlyAssembly() throws Exception {
        String desc = "(" + CI + ")V";
        ClassNode c = newClass("CacheTarget");
        init(c, "external", "own");
        method(c, ACC_PUBLIC, "external", desc, "com.example.ResourceMixin", false, 1);
        method(c, ACC_PUBLIC, "own", desc, "io.github.aldero.mc.hassium.mixin.SomeMixin", true, 2);
        method(c, ACC_PUBLIC, "loose", desc, "com.example.ResourceMixin", false, 4);

        assertEquals(1, ShadowCacheResourceCallbacks.guard(c));
        assertEquals(0, ShadowCacheResourceCallbacks.guard(c));

        Class<?> k = load(c);
        // Outside any scope 1 + 2 = 3 hits, and still 3 under ShadowAssemblyScope.call; only
        // cacheOnly skips external, giving 2.
        assertEquals(3, hitsOf(() -> k.getConstructor().newInstance()));
        assertEquals(3, hitsOf(() -> ShadowAssemblyScope.call(sup(() -> k.getConstructor().newInstance()))));
        assertEquals(2, hitsOf(() -> ShadowAssemblyScope.cacheOnly(sup(() -> k.getConstructor().newInstance()))));
        Object target = k.getConstructor().newInstance();
        var loose = k.getMethod("loose", CallbackInfo.class);
        // The cast makes the varargs invoke pass one null argument rather than a null array; loose
        // was not guarded, so all 4 hits happen even in cacheOnly.
        assertEquals(4, hitsOf(() -> ShadowAssemblyScope.cacheOnly(sup(() -> loose.invoke(target, (Object) null)))));
    }

    /**
     * use pushes two references and an int (3 stack slots) but declares maxStack 1, which the
     * verifier would reject, so repair must raise it. untouched has maxStack 5 and no hook call
     * and is not counted, so repair reports 1 and then 0 on the second pass.
     */
    @Test
    void libxHookGetsItsMaxStackRepairedAndThenLoads() throws Exception {
        String owner = "org/moddingx/libx/impl/libxcore/CoreInteract";
        String hookDesc = "(Ljava/lang/Object;Ljava/lang/Object;I)I";
        ClassNode hook = newClass(owner);
        MethodVisitor h = hook.visitMethod(ACC_PUBLIC | ACC_STATIC, "useItemOn", hookDesc, null, null);
        h.visitVarInsn(ILOAD, 2);
        h.visitInsn(IRETURN);
        // One int is pushed, and the three arguments take three local slots.
        h.visitMaxs(1, 3);

        ClassNode c = newClass("LibXTarget");
        MethodVisitor m = c.visitMethod(ACC_PUBLIC | ACC_STATIC, "use", "(Ljava/lang/Object;)I", null, null);
        m.visitVarInsn(ALOAD, 0);
        m.visitVarInsn(ALOAD, 0);
        m.visitIntInsn(BIPUSH, 42);
        m.visitMethodInsn(INVOKESTATIC, owner, "useItemOn", hookDesc, false);
        m.visitInsn(IRETURN);
        m.visitMaxs(1, 1);
        ((MethodNode) method(c, ACC_PUBLIC | ACC_STATIC, "untouched", "()V", null, false, 0)).maxStack = 5;

        assertEquals(1, LibXInteractStackCompat.repair(c));
        assertEquals(0, LibXInteractStackCompat.repair(c));

        // Loading verifies the repaired method; use passes 42 as the int argument, which useItemOn
        // returns unchanged.
        Class<?> k = load(c, hook);
        assertEquals(42, k.getMethod("use", Object.class).invoke(null, "item"));
    }
}
