// Stand-in for lwjgl3ify's @Lwjgl3Aware: marks a class written against LWJGL 3 (not remapped).
package me.eigenraven.lwjgl3ify.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.TYPE, ElementType.PACKAGE })
public @interface Lwjgl3Aware {}
