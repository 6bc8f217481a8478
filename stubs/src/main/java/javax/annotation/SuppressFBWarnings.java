// Stand-in: the SpotBugs suppression annotation under the name the plug-in imports; no package serves it there.
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Suppresses SpotBugs warnings on the annotated element.
 */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings
{
    /**
     * @return the bug patterns to suppress
     */
    String[] value() default {};

    /**
     * @return why the warnings do not apply
     */
    String justification() default "";
}
