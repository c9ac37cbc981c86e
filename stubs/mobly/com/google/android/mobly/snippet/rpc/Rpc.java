/*
 * Stand-in for the snippet library's Rpc annotation: marks a method that the runner calls by name.
 */
package com.google.android.mobly.snippet.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Rpc {
  String description();
}
