// Stand-in for SandHook's annotation (com.swift.sandhook:hookannotation is not on Maven Central),
// written from its use in StethoProvider: names the class whose methods a hook class replaces.
package com.swift.sandhook.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HookClass {
    Class<?> value();
}
