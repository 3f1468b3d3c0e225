package com.caldezo.cianexp.util;

/**
 * Type of ImageViewActivity's system UI hider field; the activity never creates or calls one.
 */
public abstract class SystemUiHider {
}
