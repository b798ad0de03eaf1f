/*
 * A loading dialog that replaces the AlertDialog content with the waiting layout when it is
 * created and makes the window background transparent, so only that layout is drawn; BaseActivity
 * creates, shows and dismisses it.
 */
package app.ui.waiting;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.StyleRes;
import androidx.appcompat.app.AlertDialog;

import com.idevsze.office.scanner.R;

public class WaitingDialog extends AlertDialog
{
	public WaitingDialog(Context context, @StyleRes int themeResId) {
		super(context, themeResId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_waiting_dialog);

		Window window = getWindow();
		if (window != null) {
			window.setBackgroundDrawableResource(android.R.color.transparent);
		}
	}
}
