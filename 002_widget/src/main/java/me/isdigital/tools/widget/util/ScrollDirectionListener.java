/*
 * Declares two callbacks through which an implementer is told whether scrolling went down or up.
 */
package me.isdigital.tools.widget.util;

public interface ScrollDirectionListener {
	void onScrollDown();

	void onScrollUp();
}
