/*
 * Stand-in for the snippet library's RpcOptional annotation: a parameter that the request may
 * leave out, passed as null.
 */
package com.google.android.mobly.snippet.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RpcOptional {}
