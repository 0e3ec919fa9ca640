// Stand-in for SandHook's annotation (not on Maven Central), written from its use in StethoProvider:
// marks the static Method field that receives the original of the named method.
package com.swift.sandhook.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface HookMethodBackup {
    String value();
}
