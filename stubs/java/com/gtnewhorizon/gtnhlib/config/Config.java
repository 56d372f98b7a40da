// Stand-in for GTNHLib's config annotation (com.gtnewhorizon.gtnhlib.config.Config).
package com.gtnewhorizon.gtnhlib.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This stub carries only modid and category; GTNHLib's Config also nests field annotations such as
 * Comment and RangeInt.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Config {

    String modid();

    String category() default "general";
}
