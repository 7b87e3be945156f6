/*
 * Base activity that supplies a shared top bar above a replaceable body area. onCreate installs
 * the act_top layout and looks up the title, the text and image buttons, the extend button and the
 * page-icon container. Subclasses then fill the body with setBodyView and configure the bar
 * through the protected setters. The hide and show helpers wait 200 ms through View.postDelayed.
 * setAllViewInvisible hides the whole bar after 700 ms through a Handler message, which
 * setAllViewVisible cancels.
 */
package com.lge.tv.nfcapps.Base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lge.tv.nfcapps.R;

public class TopActivity extends LGBaseActivity {

// ///////////////////////////////////////////////////////////////////////////
// DECLARE VARIABLES
// ///////////////////////////////////////////////////////////////////////////

// GUI
	private ViewGroup _body;
	private TextView _topTitle;

	protected ImageButton _btnTopLeftImg;
	protected Button _btnTopLeftText;
	protected ImageButton _btnTopRightImage;
	protected Button _btnTopRightText;
	protected ImageButton _btnTopRightExtend;

	protected Button _topLayoutSide;
	protected Button _topLayoutSideMargin;

	protected ViewGroup _topLayoutAll;
	protected ViewGroup _topLayout;
	protected ViewGroup _layoutPageIcon;

// ///////////////////////////////////////////////////////////////////////////
// INHERITED METHODS
// ///////////////////////////////////////////////////////////////////////////

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every lookup below depends on this layout. Subclasses must call super.onCreate before
		// using any bar or body field, or those fields are still null.
		super.setContentView(R.layout.act_top);

// GET VIEW OBJECTS
		_topLayout = (ViewGroup) findViewById(R.id.top_layout);
		_body = (ViewGroup) findViewById(R.id.body_layout);
		_topTitle = (TextView) findViewById(R.id.top_title);

		_btnTopLeftText = (Button) findViewById(R.id.btn_top_left_text);
		_btnTopLeftImg = (ImageButton) findViewById(R.id.btn_top_left_image);

		_btnTopRightText = (Button) findViewById(R.id.btn_top_right_text);
		_btnTopRightImage = (ImageButton) findViewById(R.id.btn_top_right_image);
		_btnTopRightExtend = (ImageButton) findViewById(R.id.btn_top_right_extend);
		_layoutPageIcon = (ViewGroup) findViewById(R.id.layout_top_page_icon);
	}

	/**
	 * Needs onCreate to have run, since _body is assigned there.
	 */
	public void setBodyView(int resource) {
		/** remove previous views */
		_body.removeAllViews();
// set called top view
		this.getLayoutInflater().inflate(resource, _body);
	}

	/**
	 * Takes a string resource ID and also centres the text. The String overload below leaves
	 * gravity as it was.
	 */
	protected void setTopTitle(int title) {
		_topTitle.setText(title);
		_topTitle.setVisibility(View.VISIBLE);
		_topTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
	}

	protected void setTopTitle(String title) {
		_topTitle.setText(title);
		_topTitle.setVisibility(View.VISIBLE);
	}

	private void setButton(Button button, int title,
	    android.view.View.OnClickListener onClickListener) {
		// setTextSize(float) reads 10 as scaled pixels (sp).
		button.setTextSize(10);
		button.setVisibility(View.VISIBLE);
		button.setText(title);
		button.setOnClickListener(onClickListener);
	}

	private void setButton(Button button, int title, int backgroundResource,
	    android.view.View.OnClickListener onClickListener) {
		button.setTextSize(10);
		button.setVisibility(View.VISIBLE);
		button.setText(title);
		button.setBackgroundResource(backgroundResource);
		button.setOnClickListener(onClickListener);
	}

	// For dynamically configured Title
	private void setButton(Button button, String title, int backgroundResource,
	    android.view.View.OnClickListener onClickListener) {
		button.setTextSize(10);
		button.setVisibility(View.VISIBLE);
		button.setText(title);
		button.setBackgroundResource(backgroundResource);
		button.setOnClickListener(onClickListener);
	}

	/**
	 * Changes only visibility and background; any text and click listener set earlier stay.
	 */
	private void setButton(Button button, int backgroundResource) {
		button.setVisibility(View.VISIBLE);
		button.setBackgroundResource(backgroundResource);
	}

	protected void setRightButton(int title,
	    android.view.View.OnClickListener onClickListener) {
		setButton(_btnTopRightText, title, onClickListener);
	}

	protected void setRightButtonHide() {
		// The hide runs 200 ms later on the UI thread. If setRightButton shows the button within
		// that window, the pending hide still runs afterwards and hides it again.
		_btnTopRightText.postDelayed(new Runnable() {
			@Override
			public void run() {
				_btnTopRightText.setVisibility(View.GONE);

			}
		}, 200L);
	}

	protected void setRightExtendButton(int imageResource,
	    android.view.View.OnClickListener onClickListener) {
		// The extend button takes an image resource, not text.
		_btnTopRightExtend.setVisibility(View.VISIBLE);
		_btnTopRightExtend.setImageResource(imageResource);
		_btnTopRightExtend.setOnClickListener(onClickListener);
	}

	protected void setRightExtendButtonHide() {

		_btnTopRightExtend.postDelayed(new Runnable() {
			@Override
			public void run() {
				_btnTopRightExtend.setVisibility(View.GONE);

			}
		}, 200L);
	}

	protected void setRightButton(int title, int backgroundResource,
	    android.view.View.OnClickListener onClickListener) {
		setButton(_btnTopRightText, title, backgroundResource, onClickListener);
	}

	protected void setLeftButton(int title,
	    android.view.View.OnClickListener onClickListener) {
		setButton(_btnTopLeftText, title, onClickListener);
	}

	protected void setLeftButton(int title, int backgroundResource,
	    android.view.View.OnClickListener onClickListener) {
		setButton(_btnTopLeftText, title, backgroundResource, onClickListener);
	}

	protected void setLeftImgButton(int backgroundResource,
	    android.view.View.OnClickListener onClickListener) {
		_btnTopLeftImg.setVisibility(View.VISIBLE);
		_btnTopLeftImg.setImageResource(backgroundResource);
		_btnTopLeftImg.setOnClickListener(onClickListener);
	}

	// For dynamically configured Title
	protected void setLeftButton(String title, int backgroundResource,
	    android.view.View.OnClickListener onClickListener) {
		setButton(_btnTopLeftText, title, backgroundResource, onClickListener);
	}

	/**
	 * Sets only the background of the left text button; its text and listener are left as they
	 * were.
	 */
	protected void setLeftButton(int backgroundResource) {
		setButton(_btnTopLeftText, backgroundResource);
	}

	protected void setRightImageButton(int imageResource,
	    android.view.View.OnClickListener onClickListener) {
		_btnTopRightImage.setVisibility(View.VISIBLE);
		_btnTopRightImage.setImageResource(imageResource);
		_btnTopRightImage.setOnClickListener(onClickListener);
	}

	protected void setRightImageButtonHide() {
		_btnTopRightImage.postDelayed(new Runnable() {
			@Override
			public void run() {
				_btnTopRightImage.setVisibility(View.GONE);

			}
		}, 200L);
	}

	protected void setRightImageButtonVisible() {
		_btnTopRightImage.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Uses the same 200 ms delay as the hide, so when both are called the last call
				// decides the final state.
				_btnTopRightImage.setVisibility(View.VISIBLE);
			}
		}, 200L);
	}

	protected void setTopPageIconHide() {
		// Children are removed, not just hidden, so showing the container again shows it empty
		// unless it is refilled.
		_layoutPageIcon.removeAllViews();
		_layoutPageIcon.setVisibility(View.GONE);
	}

// Handler for hide top page icon and top layout
	Handler viewInvisibleHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Only what == 100 acts; other message codes are ignored.
			if (msg.what == 100) {
				findViewById(R.id.layout_top_page_icon).setVisibility(View.GONE);
				findViewById(R.id.top_layout).setVisibility(View.GONE);
			}
		}
	};

	protected void setAllViewInvisible() {
		// Each call queues another message, so two calls give two delayed hides. All of them are
		// cleared by removeMessages in setAllViewVisible.
		viewInvisibleHandler.sendEmptyMessageDelayed(100, 700L);
	}

	protected void setAllViewVisible() {
		// One slide_from_top animation object is started on both views.
		Animation aniUp = AnimationUtils.loadAnimation(this,
		    R.anim.slide_from_top);

		findViewById(R.id.layout_top_page_icon).setVisibility(View.VISIBLE);
		findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_top_page_icon).startAnimation(aniUp);
		findViewById(R.id.top_layout).startAnimation(aniUp);

		// Drops every pending what == 100 message, so a hide queued in the last 700 ms cannot hide
		// the bar after it was shown.
		viewInvisibleHandler.removeMessages(100);

	}
}
