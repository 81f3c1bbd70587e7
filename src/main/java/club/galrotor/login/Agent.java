/*
 * At JVM start this agent lets Bridge read the session and, only if Bridge.init accepts it,
 * registers a transformer that rewrites with ASM the classes Bridge.kind names. Bridge.hook picks
 * a hook per method. Hook then puts a static call to Bridge at the method's entry: either the hook
 * itself with this, or Bridge.capture with this and the first argument followed by the named
 * no-argument hook before every return. Methods with no hook are passed through unchanged.
 */
package club.galrotor.login;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class Agent {
    public static void premain(String args, java.lang.instrument.Instrumentation instrumentation) {
        try {
            // A false result returns before addTransformer, so no class is ever rewritten in this
            // JVM.
            if (!Bridge.init()) return;
        } catch (Throwable ignored) {
            // A malformed session, such as one that is not base64, leaves the game unhooked.
            return;
        }
        instrumentation.addTransformer(new java.lang.instrument.ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> type, java.security.ProtectionDomain domain, byte[] buffer) {
                // Hidden classes have no name. Only the classes that the session names are rewritten.
                if (name == null || Bridge.kind(name) == null) return null;
                ClassReader reader = new ClassReader(buffer);
                // Maxima alone are recomputed: the injected calls add no branch, so the frames stay valid.
                ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
                reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                    @Override
                    public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
                        MethodVisitor visitor = super.visitMethod(access, method, desc, signature, exceptions);
                        String hook = Bridge.hook(name, method, desc);
                        // Methods that Bridge.hook does not name keep the writer's own visitor.
                        return hook == null ? visitor : new Hook(visitor, hook);
                    }
                }, 0);
                return writer.toByteArray();
            }
        });
    }

    private static final class Hook extends MethodVisitor {
        private final String hook;
        // Joins and chat messages capture (this, packet) for the no-argument hook run before each return.
        private final boolean captured;

        Hook(MethodVisitor visitor, String hook) {
            super(Opcodes.ASM9, visitor);
            this.hook = hook;
            captured = hook.equals("joined") || hook.equals("message");
        }

        @Override
        public void visitCode() {
            super.visitCode();
            // Slot 0 is this, so hooked methods must be instance methods. For captured hooks, slot
            // 1 must hold the first argument as a single-slot reference.
            super.visitVarInsn(Opcodes.ALOAD, 0);
            if (captured) super.visitVarInsn(Opcodes.ALOAD, 1);
            super.visitMethodInsn(Opcodes.INVOKESTATIC, "club/galrotor/login/Bridge", captured ? "capture" : hook, captured ? "(Ljava/lang/Object;Ljava/lang/Object;)V" : "(Ljava/lang/Object;)V", false);
        }

        @Override
        public void visitInsn(int opcode) {
            // IRETURN through RETURN covers all six return opcodes. The ()V call goes before the
            // return, so any return value stays on the stack beneath it. A method left by a thrown
            // exception never runs the hook.
            if (captured && opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) super.visitMethodInsn(Opcodes.INVOKESTATIC, "club/galrotor/login/Bridge", hook, "()V", false);
            super.visitInsn(opcode);
        }
    }
}
