package com.vs98.tsapp.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a view field of a screen: the view with the id (given as value or id) is set into the
 * field, and with click the screen gets its clicks (ActivityUtils.setupWindow).
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BindView {
    /**
     * Runtime retention lets setupWindow find it by reflection. 0 means not given.
     */
    int value() default 0;

    int id() default 0;

    /**
     * Requires the screen to implement View.OnClickListener.
     */
    boolean click() default false;
}
