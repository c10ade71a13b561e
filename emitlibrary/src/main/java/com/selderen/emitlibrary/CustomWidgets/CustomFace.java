/*
 * Holds a single public title string, set through the package-private constructor.
 */
package com.selderen.emitlibrary.CustomWidgets;

public class CustomFace {

	public String title;

	CustomFace(String title){
		this.title = title;
	}
}
