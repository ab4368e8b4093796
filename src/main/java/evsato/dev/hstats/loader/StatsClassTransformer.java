/*
 * Rewrites the server's PermissionsModule class as it loads and returns every other class's bytes
 * untouched. Four kinds of method are patched, each matched by exact name and descriptor. setup
 * gets a call to StatsBootstrap.install before each return. The group-assignment and
 * permission-grant methods get a static hook call prepended, which receives their first two
 * arguments. All other elements are copied as they are. If parsing or rebuilding throws, the error
 * is printed and the original bytes are returned, so the class loads unpatched.
 */
package evsato.dev.hstats.loader;

import com.hypixel.hytale.plugin.early.ClassTransformer;

import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassModel;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.CodeElement;
import java.lang.classfile.CodeModel;
import java.lang.classfile.CodeTransform;
import java.lang.classfile.MethodModel;
import java.lang.classfile.instruction.ReturnInstruction;
import java.lang.constant.ClassDesc;
import java.lang.constant.MethodTypeDesc;

import javax.annotation.Nonnull;

public final class StatsClassTransformer implements ClassTransformer {
    /**
     * Inserted instructions shift bytecode offsets, so stack map frames must be regenerated for
     * the rebuilt methods to verify.
     */
    private static final ClassFile CLASS_FILE = ClassFile.of(ClassFile.StackMapsOption.GENERATE_STACK_MAPS);

    private static final String PERMISSIONS_MODULE_CLASS_NAME = "com.hypixel.hytale.server.core.permissions.PermissionsModule";
    private static final ClassDesc PERMISSIONS_MODULE_CD = ClassDesc.of(PERMISSIONS_MODULE_CLASS_NAME);
    /**
     * The hooks are referenced by descriptor only; the JVM resolves this class when patched code
     * first calls it.
     */
    private static final ClassDesc STATS_BOOTSTRAP_CD = ClassDesc.of("evsato.dev.hstats.runtime.StatsBootstrap");
    private static final ClassDesc UUID_CD = ClassDesc.of("java.util.UUID");
    private static final ClassDesc STRING_CD = ClassDesc.of("java.lang.String");
    private static final ClassDesc SET_CD = ClassDesc.of("java.util.Set");
    private static final ClassDesc COLLECTION_CD = ClassDesc.of("java.util.Collection");
    private static final ClassDesc VOID_CD = ClassDesc.ofDescriptor("V");

    /**
     * install takes the module. The group hook takes a UUID and String, and the two permission
     * hooks take a UUID or Collection plus a Set. All of them return void.
     */
    private static final MethodTypeDesc INSTALL_MTD = MethodTypeDesc.of(VOID_CD, PERMISSIONS_MODULE_CD);
    private static final MethodTypeDesc ON_GROUP_MTD = MethodTypeDesc.of(VOID_CD, UUID_CD, STRING_CD);
    private static final MethodTypeDesc ON_PERMS_MTD = MethodTypeDesc.of(VOID_CD, UUID_CD, SET_CD);
    private static final MethodTypeDesc ON_PERMS_MANY_MTD = MethodTypeDesc.of(VOID_CD, COLLECTION_CD, SET_CD);

    static {
        // Runs once when this class is initialized, before any transform call; a failure is only
        // printed and does not stop the class from loading.
        try {
            ClassPathBootstrap.appendOwnJarToClassPath();
        } catch (Throwable error) {
            System.err.println("[HLauncherStats] Failed to append jar to classpath: " + error.getMessage());
        }
    }

    @Override
    public int priority() {
        // A fixed value; how the loader orders transformers by it is defined by ClassTransformer.
        return 1000;
    }

    @Override
    public byte[] transform(@Nonnull String className, @Nonnull String path, @Nonnull byte[] classBytes) {
        // className is compared in dotted form, and any other class comes back as the same array
        // without being parsed.
        if (!PERMISSIONS_MODULE_CLASS_NAME.equals(className)) {
            return classBytes;
        }

        try {
            ClassModel classModel = CLASS_FILE.parse(classBytes);

            // Called once per class element. Each patching branch returns early, because otherwise
            // the with call at the end would also add the unpatched original and duplicate the
            // method.
            ClassTransform classTransform = (classBuilder, classElement) -> {
                if (classElement instanceof MethodModel methodModel) {
                    String methodName = methodModel.methodName().stringValue();
                    String methodType = methodModel.methodType().stringValue();

                    if ("setup".equals(methodName) && "()V".equals(methodType)) {
                        classBuilder.transformMethod(methodModel, (methodBuilder, methodElement) -> {
                            if (methodElement instanceof CodeModel codeModel) {
                                methodBuilder.withCode(codeBuilder -> {
                                    for (CodeElement codeElement : codeModel) {
                                        // The call goes before every return instruction, so
                                        // install runs on each normal exit after setup's own work;
                                        // an exit by exception skips it. aload(0) passes this, the
                                        // module instance.
                                        if (codeElement instanceof ReturnInstruction) {
                                            codeBuilder
                                                    .aload(0)
                                                    .invokestatic(STATS_BOOTSTRAP_CD, "install", INSTALL_MTD);
                                        }
                                        // Each original element is re-emitted after any injected
                                        // call, so the return still ends its path.
                                        codeBuilder.with(codeElement);
                                    }
                                });
                            } else {
                                // Non-code method elements are copied unchanged.
                                methodBuilder.with(methodElement);
                            }
                        });
                        return;
                    }

                    if (("addUserToGroup".equals(methodName) || "setUserGroup".equals(methodName))
                            && "(Ljava/util/UUID;Ljava/lang/String;)V".equals(methodType)) {
                        classBuilder.transformMethod(methodModel, (methodBuilder, methodElement) -> {
                            if (methodElement instanceof CodeModel codeModel) {
                                methodBuilder.withCode(codeBuilder -> {
                                    // In an instance method slot 0 is this, so slots 1 and 2 hold
                                    // the UUID and group name. The hook runs before the original
                                    // body.
                                    codeBuilder
                                            .aload(1)
                                            .aload(2)
                                            .invokestatic(STATS_BOOTSTRAP_CD, "onGroupAssigned", ON_GROUP_MTD);
                                    // ACCEPT_ALL copies every original instruction unchanged after
                                    // the prepended call.
                                    codeBuilder.transform(codeModel, CodeTransform.ACCEPT_ALL);
                                });
                            } else {
                                methodBuilder.with(methodElement);
                            }
                        });
                        return;
                    }

                    if ("addUserPermission".equals(methodName)
                            && "(Ljava/util/UUID;Ljava/util/Set;)V".equals(methodType)) {
                        classBuilder.transformMethod(methodModel, (methodBuilder, methodElement) -> {
                            if (methodElement instanceof CodeModel codeModel) {
                                methodBuilder.withCode(codeBuilder -> {
                                    // Same pattern, passing the UUID and the permission Set before
                                    // the original body runs.
                                    codeBuilder
                                            .aload(1)
                                            .aload(2)
                                            .invokestatic(STATS_BOOTSTRAP_CD, "onPermissionsGranted", ON_PERMS_MTD);
                                    codeBuilder.transform(codeModel, CodeTransform.ACCEPT_ALL);
                                });
                            } else {
                                methodBuilder.with(methodElement);
                            }
                        });
                        return;
                    }

                    if ("addUserPermission".equals(methodName)
                            && "(Ljava/util/Collection;Ljava/util/Set;)Ljava/util/Set;".equals(methodType)) {
                        classBuilder.transformMethod(methodModel, (methodBuilder, methodElement) -> {
                            if (methodElement instanceof CodeModel codeModel) {
                                methodBuilder.withCode(codeBuilder -> {
                                    // This overload returns a Set, but the hook returns void, so
                                    // it leaves nothing on the operand stack and the method's own
                                    // result is unaffected.
                                    codeBuilder
                                            .aload(1)
                                            .aload(2)
                                            .invokestatic(STATS_BOOTSTRAP_CD, "onPermissionsGrantedMany", ON_PERMS_MANY_MTD);
                                    codeBuilder.transform(codeModel, CodeTransform.ACCEPT_ALL);
                                });
                            } else {
                                methodBuilder.with(methodElement);
                            }
                        });
                        return;
                    }
                }

                // Fields, unmatched methods and class attributes pass through as they are.
                classBuilder.with(classElement);
            };

            return CLASS_FILE.transformClass(classModel, classTransform);
        } catch (Throwable error) {
            System.err.println("[HLauncherStats] Failed to transform PermissionsModule: " + error.getMessage());
            error.printStackTrace(System.err);
            return classBytes;
        }
    }
}
