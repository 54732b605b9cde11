/*
 * Base for editable cell contents whose subclasses refresh their value, report emptiness and
 * toggle an error highlight. The two helpers paint a given TextView's background with the error or
 * the normal color resource.
 */
package com.rennedor.casacomodo;

import android.content.Context;
import android.os.Build;
import android.widget.TextView;

public abstract class CellContent {

	String type = "";
	public abstract void update();
	public abstract boolean isEmpty();
	public abstract void setErrorColor(Context context);
	public abstract void resetErrorColor(Context context);

	protected void setErrorColor(Context context, TextView textView) {
		// From API 23, Resources.getColor takes a theme argument, passed as null here; older
		// versions only offer the one-argument form.
		if(Build.VERSION.SDK_INT >= 23) {
			textView.setBackgroundColor(context.getResources().getColor(R.color.trader_input_error, null));
		} else {
			textView.setBackgroundColor(context.getResources().getColor(R.color.trader_input_error));
		}
	}

	protected void resetErrorColor(Context context, TextView textView) {
		if(Build.VERSION.SDK_INT >= 23) {
			textView.setBackgroundColor(context.getResources().getColor(R.color.trader_input_normal, null));
		} else {
			textView.setBackgroundColor(context.getResources().getColor(R.color.trader_input_normal));
		}
	}
}
