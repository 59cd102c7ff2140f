/*
 * Builds and shows a non-cancelable dialog fragment in one of three button layouts. The Builder
 * collects text, resource ids, an optional content view and listeners. build() checks them, copies
 * the listeners into static fields, removes any dialog already shown under FRAGMENT_TAG, and packs
 * the values into the arguments. onCreateDialog reads the arguments back, wires the buttons for
 * the chosen mode, and passes dialogId to the listener. Because the listeners are static, each
 * build replaces the listeners used by every earlier dialog.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

public class AlertFragmentHelper extends DialogFragment {

	/**
	 * One tag serves both to find the previous dialog and to show the new one, so only one dialog
	 * is tracked at a time.
	 */
	public static final String FRAGMENT_TAG = "dialog";

	/**
	 * Kept only on this instance, not in the arguments, so a fragment recreated by the system has
	 * null here and shows the message text instead.
	 */
	private View mView;

	private void setView(View view) {
		mView = view;
	}

	public interface OnAlertDialogListener {
		void doNeutralClick(int dialogId);
	}

	public interface OnPromptDialogListener {
		void doPositiveClick(int dialogId);
 
		void doNegativeClick(int dialogId);
	}

	public interface OnTripleOptionPromptDialogListener {
		void doNeutralClick(int dialogId);

		void doPositive(int dialogId);

		void doNegative(int dialogId);
	}

	/**
	 * Each build overwrites all three static listeners, setting the unused ones to null.
	 */
	private static OnAlertDialogListener mOnAlertDialogListener;

	private static OnPromptDialogListener mOnPromptDialogListener;

	private static OnTripleOptionPromptDialogListener mOnTripleOptionPromptDialogListener;

	private FragmentManager fragmentManager;

	private static final int MODE_ALERT = 0;
	private static final int MODE_PROMPT = 1;
	private static final int MODE_TRIPLE_OPTION = 2;

	static AlertFragmentHelper newInstance(Bundle args) {
		AlertFragmentHelper frag = new AlertFragmentHelper();
		frag.setArguments(args);
		return frag;
	}

	private void initGlobalVariables(Builder builder) {
		fragmentManager = builder.fragmentManager;
		mOnAlertDialogListener = builder.onAlertDialogListener;
		mOnPromptDialogListener = builder.onPromptDialogListener;
		mOnTripleOptionPromptDialogListener = builder.onTripleOptionPromptDialogListener;
	}

	private void prepareDialog(Builder builder) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag(FRAGMENT_TAG);

		// Remove old dialogs from back stack.
		if (prev != null) {
			ft.remove(prev);
		}

		// Back reverses this transaction, putting the removed dialog back.
		ft.addToBackStack(null);
		ft.commit();

		Bundle args = new Bundle();
		args.putInt("dialog_id", builder.dialogId);
		args.putInt("icon", builder.icon);
		args.putString("title", builder.title);
		args.putString("message", builder.message);
		args.putInt("neutral", builder.neutralButton);
		args.putInt("positive", builder.positiveButton);
		args.putInt("negative", builder.negativeButton);

		// Precedence is triple option, then prompt, then alert; a builder with both prompt and
		// triple listeners gets MODE_TRIPLE_OPTION, and its prompt listener is never called.
		int dialogMode = MODE_ALERT;

		if (mOnTripleOptionPromptDialogListener != null) {
			dialogMode = MODE_TRIPLE_OPTION;
		} else if (mOnPromptDialogListener != null) {
			dialogMode = MODE_PROMPT;
		}

		args.putInt("dialogMode", dialogMode);
		setArguments(args);
		// Back and touches outside do not dismiss the dialog; only its buttons close it.
		setCancelable(false);
		setView(builder.contentView);
	}

	/**
	 * Valid only after build(), because fragmentManager is set during initialization.
	 */
	public void show() {
		super.show(fragmentManager, FRAGMENT_TAG);
	}

	private void initDialogFragment(Builder builder) {
		// Listeners must be stored first, because prepareDialog reads the static fields to choose
		// the mode.
		initGlobalVariables(builder);
		prepareDialog(builder);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final int dialogId = getArguments().getInt("dialog_id");
		int icon = getArguments().getInt("icon");
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		int neutralBtn = getArguments().getInt("neutral");
		int positiveBtn = getArguments().getInt("positive");
		int negativeBtn = getArguments().getInt("negative");
		int dialogMode = getArguments().getInt("dialogMode");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (title != null) {
			builder.setTitle(title);
		}

		// -1 is the Builder default and means no icon.
		if (icon != -1) {
			builder.setIcon(icon);
		}

		// A content view replaces the message, so the message text is not shown when a view is
		// set.
		if (mView != null) {
			// Back re-adds a removed dialog, whose view may still sit in the old dialog's window.
			if (mView.getParent() != null) {
				((ViewGroup) mView.getParent()).removeView(mView);
			}
			builder.setView(mView);
		} else {
			builder.setMessage(message);
		}

		// A label left at -1 falls back to the platform yes, no or ok string; a dialog with no
		// positiveButton call shows the platform yes text.
		String positiveButton = getActivity().getResources().getString(
				positiveBtn == -1 ? android.R.string.yes : positiveBtn);
		String negativeButton = getActivity().getResources().getString(
				negativeBtn == -1 ? android.R.string.no : negativeBtn);
		String neutralButton = getActivity().getResources().getString(
				neutralBtn == -1 ? android.R.string.ok : neutralBtn);

		switch (dialogMode) {
		case MODE_TRIPLE_OPTION:

			builder.setPositiveButton(positiveButton,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Checked on click because a later build may have reset the static
							// listener to null.
							if (mOnTripleOptionPromptDialogListener != null) {
								mOnTripleOptionPromptDialogListener
										.doPositive(dialogId);
							}
						}
					});

			builder.setNegativeButton(negativeButton,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (mOnTripleOptionPromptDialogListener != null) {
								mOnTripleOptionPromptDialogListener
										.doNegative(dialogId);
							}
						}
					});

			builder.setNeutralButton(neutralButton,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							if (mOnTripleOptionPromptDialogListener != null) {
								mOnTripleOptionPromptDialogListener
										.doNeutralClick(dialogId);
							}
						}
					});

			break;
		case MODE_PROMPT:

			builder.setPositiveButton(positiveButton,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (mOnPromptDialogListener != null) {
								mOnPromptDialogListener.doPositiveClick(dialogId);
							}
						}
					});

			builder.setNegativeButton(negativeButton,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (mOnPromptDialogListener != null) {
								mOnPromptDialogListener.doNegativeClick(dialogId);
							}
						}
					});

			break;
		case MODE_ALERT:

			builder.setNeutralButton(neutralButton,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							if (mOnAlertDialogListener != null) {
								mOnAlertDialogListener.doNeutralClick(dialogId);
							}
						}
					});
			break;
		}

		return builder.create();
	}

	/**
	 * Integer fields left at -1 mean unset: default button labels, no icon and dialog id -1.
	 */
	public static class Builder {

		private int neutralButton = -1;
		private int positiveButton = -1;
		private int negativeButton = -1;
		private int dialogId = -1;
		private int icon = -1;
		private String title;
		private String message;
		private View contentView;

		private OnAlertDialogListener onAlertDialogListener;
		private OnPromptDialogListener onPromptDialogListener;
		private OnTripleOptionPromptDialogListener onTripleOptionPromptDialogListener;

		private final FragmentManager fragmentManager;

		/**
		 * Both resource ids are resolved right away through UIUtils.getContext(), which must
		 * therefore be ready when the Builder is created.
		 */
		public Builder(FragmentManager fragmentManager, int message, int title) {
			this.fragmentManager = fragmentManager;
			this.message = UIUtils.getContext().getString(message);
			this.title = UIUtils.getContext().getString(title);
		}

		public Builder(FragmentManager fragmentManager, String message, String title) {
			this.fragmentManager = fragmentManager;
			this.message = message;
			this.title = title;
		}

		/**
		 * Leaves title and message null, so build() throws unless title() and message() are called
		 * first.
		 */
		public Builder(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		public AlertFragmentHelper build() {
			// Only null values fail the check; empty title or message strings pass.
			if (!builderIsValid()) {
				throw new IllegalStateException("The Fragment Manager, Title and Message must be provided.");
			}
			AlertFragmentHelper fragmentHelper = new AlertFragmentHelper();
			fragmentHelper.initDialogFragment(this);
			return fragmentHelper;
		}

		private boolean builderIsValid() {
			return fragmentManager != null && message != null && title != null;
		}

		/**
		 * Set the title from String resource.
		 * 
		 * @param value
		 * @return this builder instance
		 */
		public Builder title(int value) {
			this.title = UIUtils.getContext().getString(value);
			return this;
		}

		/**
		 * Set the title from String.
		 * 
		 * @param value
		 * @return this builder instance
		 */
		public Builder title(String value) {
			this.title = value;
			return this;
		}

		/**
		 * Set the message from String resource.
		 * 
		 * @param value
		 * @return this builder instance
		 */
		public Builder message(int value) {
			this.message = UIUtils.getContext().getString(value);
			return this;
		}

		/**
		 * Set the message from String.
		 * 
		 * @param value
		 * @return this builder instance
		 */
		public Builder message(String value) {
			this.message = value;
			return this;
		}

		/**
		 * A content view is shown in place of the message, but build() still requires a message.
		 */
		public Builder contentView(View value) {
			this.contentView = value;
			return this;
		}

		/**
		 * Set the button label from String resource.
		 * 
		 * @param value
		 * @return this builder instance
		 */
		public Builder neutralButton(int value) {
			this.neutralButton = value;
			return this;
		}

		/**
		 * Set the button label from String resource.
		 * 
		 * @param value
		 * @return this builder instance
		 */
		public Builder positiveButton(int value) {
			this.positiveButton = value;
			return this;
		}

		/**
		 * Set the button label from String resource.
		 * 
		 * @param value
		 * @return this builder instance
		 */
		public Builder negativeButton(int value) {
			this.negativeButton = value;
			return this;
		}

		/**
		 * Set the dialog id.
		 * 
		 * @param value
		 * @return this builder instance
		 */
		public Builder dialogId(int value) {
			// Passed back to every listener callback so one listener can tell several dialogs
			// apart.
			this.dialogId = value;
			return this;
		}

		/**
		 * Set the dialog icon from resource.
		 * 
		 * @param value
		 * @return this builder instance
		 */
		public Builder icon(int value) {
			this.icon = value;
			return this;
		}

		/**
		 * Set the listener interface
		 * 
		 * @param value
		 *            - OnAlertDialogListener
		 * @return this builder instance
		 */
		public Builder alertDialogListener(OnAlertDialogListener value) {
			this.onAlertDialogListener = value;
			return this;
		}

		/**
		 * Set the listener interface
		 * 
		 * @param value
		 *            - OnPromptDialogListener
		 * @return this builder instance
		 */
		public Builder promptDialogListener(OnPromptDialogListener value) {
			this.onPromptDialogListener = value;
			return this;
		}

		/**
		 * Set the listener interface
		 * 
		 * @param value
		 *            - OnTripleOptionPromptDialogListener
		 * @return this builder instance
		 */
		public Builder tripleOptionPromptDialogListener(OnTripleOptionPromptDialogListener value) {
			this.onTripleOptionPromptDialogListener = value;
			return this;
		}
	}
}
