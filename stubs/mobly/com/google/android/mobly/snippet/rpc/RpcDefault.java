/*
 * Stand-in for the snippet library's RpcDefault annotation: the text of the value that the runner
 * passes for a parameter that the request leaves out.
 */
package com.google.android.mobly.snippet.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RpcDefault {
  String value();
}
