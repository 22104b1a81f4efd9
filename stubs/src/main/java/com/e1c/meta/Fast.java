// Replacement for the maker's general library (com.e1c.meta), which no registry serves:
// a documentation annotation written from its uses in this project.
package com.e1c.meta;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Fast {
	int value() default 0;
}
