/*
 * Holds InsertView, a field annotation kept at runtime so reflection can read its integer value.
 */
package com.velvara.technology.easyforall.Utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Annotation {
	
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface InsertView {
		int value();
	}
}
