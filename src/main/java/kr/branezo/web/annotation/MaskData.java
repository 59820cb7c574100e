/*
 * Marks a field with the MaskDataStrategy class and the Type used to mask its value.
 */
package kr.branezo.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MaskData {
	Class<? extends MaskDataStrategy> value();
	MaskDataStrategy.Type type();
}
