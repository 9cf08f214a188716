/*
 * Empty marker type, kept by the Keep annotation, passed as the listener argument of
 * ShuMUtils.onEvent.
 */
package org.brirelor;

import android.support.annotation.Keep;

@Keep
public class DUListener {
}
