// Plain stand-in for the method-hooking runtime of the program that injects StethoProvider (a native
// engine that cannot run here). It reads a hook class's annotations and fills its backup fields with
// the original methods, and callInstanceOrigin calls such an original. It does not redirect calls:
// the hooked methods still run their own code unless a hook is called directly.
package com.ralralor.appcloner.hooking;

import android.content.Context;

import com.swift.sandhook.annotation.HookClass;
import com.swift.sandhook.annotation.HookMethodBackup;
import com.swift.sandhook.annotation.MethodParams;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Hooking {
    public static void initHooking(Context context) {
    }

    public static void addHookClass(Class<?> hookClass) throws ReflectiveOperationException {
        final Class<?> target = hookClass.getAnnotation(HookClass.class).value();
        for (final Field field : hookClass.getDeclaredFields()) {
            final HookMethodBackup backup = field.getAnnotation(HookMethodBackup.class);
            if (backup == null) {
                continue;
            }
            final MethodParams params = field.getAnnotation(MethodParams.class);
            final Method origin = target.getDeclaredMethod(backup.value(),
                    params == null ? new Class<?>[0] : params.value());
            origin.setAccessible(true);
            field.setAccessible(true);
            field.set(null, origin);
        }
    }

    public static Object callInstanceOrigin(Method backup, Object thiz, Object... args) throws Throwable {
        try {
            return backup.invoke(thiz, args);
        } catch (final InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
