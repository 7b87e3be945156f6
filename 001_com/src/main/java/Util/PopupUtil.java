/*
 * Static helpers for the app's popups and toasts. Each kind of dialog has its own static field.
 * Every show method first closes the dialog in that field, then gives up if the target activity is
 * finishing, so after a call there is at most one dialog of that kind, and none if the activity
 * was going away. Closing goes through dismiss, which ignores dialogs that are not on screen. A
 * main-looper handler carries the progress timeout and the work posted from other threads.
 */
package Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.tv.nfcapps.R;

/**
 * Keeps at most one of each popup: the two-button TagOn dialog, the message dialog and the
 * progress dialog. Showing a new one closes the previous one of its kind.
 */
public class PopupUtil {
	private static final String TAG = "PopupUtil";

	/**
	 * Each field holds the dialog last shown of its kind, or null once it is closed. The close
	 * methods null it so that isShowingDialog and later closes never act on an old dialog.
	 */
	private static Dialog _tagOnDialog = null;
	private static Dialog _messageDialog = null;
	private static Dialog _progressDialog = null;

	/**
	 * Bound to the main looper, so the runnables it gets run on the UI thread whichever thread
	 * posts them.
	 */
	private static final Handler _handler = new Handler(Looper.getMainLooper());

	/**
	 * A single shared instance, so removeCallbacks in closeProgressDialog can cancel it by
	 * identity and a timeout from an earlier progress dialog never closes a later one.
	 */
	private static final Runnable _progressTimeout = new Runnable() {
		public void run() {
			Log.w(TAG, "progress dialog timeout");
			closeProgressDialog();
		}
	};

	/**
	 * A null title or message hides its text. A null second button text leaves only the first
	 * button. The buttons do not close the dialog themselves; their listeners call
	 * closeTagOnDialog. Back or a touch outside cancels it.
	 */
	public static void showTagOnDialogWithCancelListener(Context context, Activity activity,
			String title, String msg,
			View.OnClickListener btn1Listener, String btn1Text,
			View.OnClickListener btn2Listener, String btn2Text,
			DialogInterface.OnCancelListener cancelListener) {
		// The old popup is closed before the finishing check, so a call for a finishing activity
		// still removes it.
		closeTagOnDialog();
		// A null activity skips the check, and the dialog is built on context alone.
		if (activity != null && activity.isFinishing()) {
			Log.w(TAG, "activity is finishing. so TagOn dialog is not shown.");
			return;
		}

		Dialog dialog = new Dialog(context, R.style.Popup_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_popup);

		setTextOrHide((TextView) dialog.findViewById(R.id.popup_dialog_text), title);
		setTextOrHide((TextView) dialog.findViewById(R.id.popup_dialog_text2), msg);

		((TextView) dialog.findViewById(R.id.popup_dialog_text_button_1)).setText(btn1Text);
		// The first button is always shown. Only the second row depends on its text.
		dialog.findViewById(R.id.popup_dialog_button_1).setOnClickListener(btn1Listener);

		if (btn2Text == null) {
			dialog.findViewById(R.id.popup_dialog_relative1).setVisibility(View.GONE);
		} else {
			((TextView) dialog.findViewById(R.id.popup_dialog_text_button_2)).setText(btn2Text);
			dialog.findViewById(R.id.popup_dialog_button_2).setOnClickListener(btn2Listener);
		}

		dialog.setCanceledOnTouchOutside(true);
		// Cancelling, whether by a touch outside or by back, calls cancelListener.
		dialog.setOnCancelListener(cancelListener);

		_tagOnDialog = dialog;
		dialog.show();
	}

	public static void closeTagOnDialog() {
		dismiss(_tagOnDialog);
		_tagOnDialog = null;
	}

	/**
	 * A null title shows none. Either button closes the dialog before its listener runs.
	 */
	public static void showMessageDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener btn1Listener, String btn1Text,
			DialogInterface.OnClickListener btn2Listener, String btn2Text) {
		closeDialog();
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			Log.w(TAG, "activity is finishing. so message dialog is not shown.");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(btn1Text, btn1Listener);
		builder.setNegativeButton(btn2Text, btn2Listener);

		_messageDialog = builder.create();
		_messageDialog.show();
	}

	public static void closeDialog() {
		dismiss(_messageDialog);
		_messageDialog = null;
	}

	/**
	 * True while the message dialog or the TagOn dialog is on screen.
	 */
	public static boolean isShowingDialog() {
		// The progress dialog is not counted. A field whose dialog was dismissed elsewhere counts
		// as not showing.
		return (_messageDialog != null && _messageDialog.isShowing())
				|| (_tagOnDialog != null && _tagOnDialog.isShowing());
	}

	public static void showProgressDialog(Context context, CharSequence msg, int iconResId) {
		// A timeout of 0 means the dialog stays until closeProgressDialog is called.
		showProgressDialog(context, msg, 0, iconResId);
	}

	/**
	 * The dialog closes itself after timeoutSec seconds. 0 or less keeps it until
	 * closeProgressDialog. It cannot be cancelled by the user.
	 */
	public static void showProgressDialog(Context context, CharSequence msg, float timeoutSec, int iconResId) {
		closeProgressDialog();
		// Unlike the other dialogs, this one also checks for a null context.
		if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
			Log.w(TAG, "no usable context. so progress dialog is not shown.");
			return;
		}

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		ImageView icon = new ImageView(context);
		icon.setImageResource(iconResId);
		layout.addView(icon);

		TextView text = new TextView(context);
		text.setText(msg);
		text.setTextColor(android.graphics.Color.BLACK);
		text.setPadding(20, 0, 0, 0);
		layout.addView(text);

		Dialog dialog = new Dialog(context, R.style.Popup_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		// Back does not close it. Only the timeout or closeProgressDialog does.
		dialog.setCancelable(false);

		_progressDialog = dialog;
		dialog.show();
		// The icon spins one turn per second for as long as the dialog is up.
		icon.startAnimation(UiUtil.getRotateAnimation(1));

		if (timeoutSec > 0) {
			// Seconds become truncated milliseconds: 2.5 gives 2500 ms, and 0.0005 gives 0 ms, so
			// the close runs at the next loop pass.
			_handler.postDelayed(_progressTimeout, (long) (timeoutSec * 1000));
		}
	}

	/**
	 * May be called from any thread. Off the UI thread the dialog showing at the time of the call
	 * is dismissed on the UI thread.
	 */
	public static void closeProgressDialog() {
		// Removed first so that a pending timeout cannot fire after this close and hit a later
		// dialog.
		_handler.removeCallbacks(_progressTimeout);
		final Dialog dialog = _progressDialog;
		// The field is cleared at once on the calling thread and the old dialog is kept in a
		// local. A show that comes before the posted dismiss runs therefore keeps its own new
		// dialog.
		_progressDialog = null;
		if (dialog == null) return;

		runOnUiThread(new Runnable() {
			public void run() {
				dismiss(dialog);
			}
		});
	}

	public static void showToast(Context context, String msg) {
		showToast(context, msg, false);
	}

	/**
	 * isLong picks the long duration. May be called from any thread.
	 */
	public static void showToast(final Context context, final String msg, final boolean isLong) {
		if (context == null) return;

		runOnUiThread(new Runnable() {
			public void run() {
				// On the main thread this runs before showToast returns. From other threads it
				// runs later.
				Toast.makeText(context, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	private static void setTextOrHide(TextView view, String text) {
		if (text == null) {
			// An empty string still shows the view, just with no text.
			view.setVisibility(View.GONE);
		} else {
			view.setText(text);
		}
	}

	/**
	 * A dialog whose window is already gone throws on dismiss; that is only logged.
	 */
	private static void dismiss(Dialog dialog) {
		// Nothing to do for a dialog that is already closed or was never shown.
		if (dialog == null || !dialog.isShowing()) return;
		try {
			dialog.dismiss();
		} catch (Exception e) {
			Log.e(TAG, "dismiss error : " + e.toString());
		}
	}

	private static void runOnUiThread(Runnable runnable) {
		// On the main thread the runnable runs synchronously. From any other thread it is queued
		// on _handler.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			_handler.post(runnable);
		}
	}
}
