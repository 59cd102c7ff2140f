/*
 * Shows a date picker dialog that opens on an optional date passed to newInstance and cannot go
 * past today. Picking a date stores the whole years from that date to today as "age" in private
 * preferences, then hands the date to the listener. Dismissing the dialog also notifies the
 * listener. Both callbacks call the listener without a null check, so one must be supplied before
 * the dialog is shown.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.Years;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private static final String KEY_CURRENT_DATE = "key_current_date";
	private OnSelectDateListener mListener;
	private int year;
	private int month;
	private int day;

	public static DatePickerFragment newInstance(OnSelectDateListener onSelectDateListener, Calendar currentDate){
        DatePickerFragment frag = new DatePickerFragment();
        frag.setOnSelectDateListener(onSelectDateListener);

        if(currentDate != null) {
            Bundle args = new Bundle();
            args.putSerializable(KEY_CURRENT_DATE, currentDate.getTime());
            frag.setArguments(args);
        }

        return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Date date = new Date();

        // With no arguments, the dialog opens on the current date.
        if(getArguments() != null && getArguments().containsKey(KEY_CURRENT_DATE)) {
            date = (Date) getArguments().getSerializable(KEY_CURRENT_DATE);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, which is the form DatePickerDialog expects.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        DatePicker datePicker = dialog.getDatePicker();

		// The upper limit is the moment the dialog is built, so future dates cannot be picked.
		datePicker.setMaxDate(new Date().getTime());
		return dialog;
	}

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        mListener.onDateDialogDismiss();
        super.onDismiss(dialogInterface);
    }

    @Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// The date is only acted on while the picker view is on screen.
		if (view != null && view.isShown()) {
			Calendar c = Calendar.getInstance();

			// LocalDate takes months 1–12 while monthOfYear is 0–11, hence the +1. Picking 5 March
			// 2000 on 4 March 2020 gives 19 years, because yearsBetween counts only whole years.
			LocalDate birthdate = new LocalDate(year,monthOfYear+1,dayOfMonth);
			LocalDate today = new LocalDate();
			Years age = Years.yearsBetween(birthdate, today);

			SharedPreferences preferences = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("age", age.getYears());

			editor.commit();

			// c keeps the current time of day, and only year, month and day are replaced.
			c.set(year, monthOfYear, dayOfMonth);
			mListener.onDateSelected(c.getTime());
		}
	}
	
	public void setOnSelectDateListener(OnSelectDateListener listener) {
		mListener = listener;
	}

	public int getYear() {
		return year;
	}
	public int getMonth() {
		return month;
	}
	public int getDay() {
		return day;
	}


	public interface OnSelectDateListener {
		void onDateSelected(Date date);
		void onDateDialogDismiss();
	}

}
