// Stand-in for jvmdowngrader's @NestHost: marks a nested class's nest host for downgraded builds.
package xyz.wagyourtail.jvmdg.j11;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface NestHost {
    Class<?> value();
}
