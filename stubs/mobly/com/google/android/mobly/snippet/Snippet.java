/*
 * Stand-in for the snippet library's Snippet interface, which no registry serves here: the
 * runner creates each class that implements it and calls shutdown when the session ends.
 */
package com.google.android.mobly.snippet;

/** A class whose {@code @Rpc} methods the snippet runner calls by name. */
public interface Snippet {
  /** Releases what the snippet holds; called once at the end of the session. */
  default void shutdown() {}
}
