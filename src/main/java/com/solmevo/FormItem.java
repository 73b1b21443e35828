/*
 * Builds one row of a data-driven form: a title above a single input widget whose kind is chosen
 * by a type string, with choices taken either from a three-number range array or from a
 * key-to-label JSON object. The constructor stores the definition, sorts the object's keys,
 * derives the display list, and then builds the widget, so the choice widgets always see a
 * finished value list. Image, video and audio rows open a picker through the fragment given to
 * setFragment, using itemIndex as the request code; the result is handed back through setPath,
 * which fills sFilePath and the preview. Afterwards formItemValidate and getFormItemJson read back
 * whichever widget field the type populated.
 */
package com.solmevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Thumbnails;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.VideoView;

import com.solmevo.Other.AudioRecorder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A vertical TableRow holding the inflated title and one input. Only the fields for its own type
 * are filled: editText for text, url, number, textarea and hidden; date for date, datetime and
 * time; checkBoxes or radioButtons for the choice types; and imageView, filePath and videoView for
 * media.
 */
public class FormItem extends TableRow {
	
	private Activity activity;
	private String itemKey;
	/**
	 * Used for value lists only when it has exactly three entries, read as first, last and
	 * increment; setValuesList ignores any other length.
	 */
	private JSONArray itemArrayValues;
	/**
	 * itemHashValues maps each submitted key to its displayed label; itemStyleColor is only passed
	 * on to Utilities.setFont for the title.
	 */
	private JSONObject itemHashValues, itemStyleColor;
	/**
	 * Keys of itemHashValues in sorted order; itemValuesList, the radio and checkbox builders and
	 * the select listener all walk it by index, so position n means the same entry everywhere.
	 */
	private List<String> itemHashValuesList;
	private View viewItem;
	/**
	 * tmpData and tmpOra hold the date and time halves of a datetime row between its two dialogs;
	 * itemSelectValue is the value a select row reports.
	 */
	private String itemType, itemTitle, itemName, itemValueDefault, itemSelectValue, tmpData, tmpOra;
	private EditText editText;
	private TextView date, filePath;
	/**
	 * Both arrays are sized from itemValuesList, so a choice row with an empty value list gets
	 * zero-length arrays.
	 */
	private ABCheckBox[] checkBoxes;
	private ABRadioButton[] radioButtons;
	private ImageView imageView;
	private Fragment fragment;
	private VideoView videoView;
	/**
	 * Set only in showFileChooser for image rows, to a new timestamped file URI, and read back
	 * through getFormItemMediaUri.
	 */
	private Uri mediaUri;
	/**
	 * Null until setPath accepts a file, and an empty string after deleteMedia; validation and
	 * JSON output both read it.
	 */
	private String sFilePath;
	private boolean itemRequired;
	private ArrayList<String> itemValuesList;
	/**
	 * Passed as the request code to startActivityForResult, so the picker's result can be matched
	 * back to this row.
	 */
	private int itemIndex;

    /**
     * Inflates no layout and builds no widget, so every field keeps its default, including a null
     * itemType.
     */
    public FormItem(Context context) {
        super(context);
    }

	/**
	 * customKey becomes itemKey, which only date rows read, as their date format. The steps run in
	 * a fixed order: sort keys, inflate and title, setValuesList, then setItem.
	 */
	public FormItem(Activity activity, String itemType, String itemTitle,
					String itemName, String itemValueDefault, JSONArray itemArrayValues,
					JSONObject itemHashValues, boolean itemRequired, JSONObject itemStyleColor, int index, String customKey) {
		super(activity);
		
		this.activity = activity;
		this.itemType = itemType;
		this.itemTitle = itemTitle;
		this.itemName = itemName;
		this.itemRequired = itemRequired;
		this.itemValueDefault = itemValueDefault;
		this.itemArrayValues = itemArrayValues;
		this.itemHashValues = itemHashValues;
		this.itemStyleColor = itemStyleColor;
		this.itemKey = customKey;

		if (this.itemHashValues != null) {
			this.itemHashValuesList = new ArrayList<String>();
			// JSONObject.keys() gives keys in no set order, so they are collected here and sorted
			// below to get a stable order.
			Iterator<?> itr = this.itemHashValues.keys();
			while ( itr.hasNext() ) {
	            String key = (String) itr.next();
	            this.itemHashValuesList.add(key);
			 }
			
			// The comparator returns the sign of lhs.compareTo(rhs), so this is plain ascending
			// string order; for example, keys 9, 10 and 2 sort as 10, 2, 9, not numerically.
			Collections.sort(this.itemHashValuesList, new Comparator<String>() {
	            @Override
	            public int compare(final String lhs, String rhs) {
	                return  rhs.compareTo(lhs) > 0 ? -1 : (rhs.compareTo(lhs) < 0 ? 1 : 0);
	            }
	        });
		}
		
		this.itemIndex = index;
		
		LayoutInflater inflater = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		
		// With attachToRoot false, the layout params are still resolved against this row, but the
		// view is attached explicitly by the addView that follows.
		viewItem = inflater.inflate(R.layout.formitem, this, false);
		addView(viewItem);
		
		// Title
		TextView tv = (TextView) viewItem.findViewById(R.id.title);
		tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tv.setText(this.itemTitle);
		// The style object is keyed by role; here it is the title role.
		Utilities.setFont(activity, tv, this.itemStyleColor, "title");
			
		// Must run before setItem, because the select, radio and checkbox builders size and fill
		// themselves from itemValuesList.
		setValuesList();

        // Vertical orientation stacks the title above the widget instead of beside it.
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        this.setOrientation(TableRow.VERTICAL);
		
		setItem();
	}
	
	/**
	 * The type checks are separate ifs, but the type strings are mutually exclusive, so at most
	 * one builder runs. Every check ignores case except number, so a type of Number gets no
	 * widget. An unknown type leaves view null, and the row shows only its title.
	 */
	private void setItem() {
        View view = null;	
		
		if (this.itemType.equalsIgnoreCase("text") || this.itemType.equalsIgnoreCase("url"))
			view = addTextItem();	
		
		if (this.itemType.equals("number"))
			view = addNumberItem();
		
		if (this.itemType.equalsIgnoreCase("textarea"))
			view = addTextAreaItem();
		
		if (this.itemType.equalsIgnoreCase("date"))
			view = addDateItem();
		
		if (this.itemType.equalsIgnoreCase("hidden"))
			view = addHiddenItem();
		
		if (this.itemType.equalsIgnoreCase("datetime"))
			view = addDateTimeItem();
		
		if (this.itemType.equalsIgnoreCase("time"))
			view = addTimeItem();
		
		if (this.itemType.equalsIgnoreCase("checkbox"))
			view = addCheckboxItem();
		
		if (this.itemType.equalsIgnoreCase("radio"))
			view = addRadioItem();
		
		if (this.itemType.equalsIgnoreCase("select"))
			view = addSelectItem();
		
		if (this.itemType.equalsIgnoreCase("image"))
			view = addImageItem();
		
		if (this.itemType.equalsIgnoreCase("video"))
			view = addVideoItem();
		
		if (this.itemType.equalsIgnoreCase("audio"))
			view = addAudioItem();
		
		if (view != null) {
			// Every builder sets layout params on the view it returns, so getLayoutParams is
			// non-null here. The width is the screen width minus 100 raw pixels, not dips; for
			// example, a 1080-pixel-wide screen gives a 980-pixel widget.
			DisplayMetrics displayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			
			// R.id.form_item is the container in the inflated layout that receives the widget.
			LinearLayout ll = (LinearLayout) viewItem.findViewById(R.id.form_item);
			ll.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
			view.getLayoutParams().width = displayMetrics.widthPixels - 100;
			ll.addView(view);
		}
	}
	
	/**
	 * Builds the shared media block: a 180 by 120 dip preview above a one-line name label. A tap
	 * on either opens the picker and a long press asks to remove the file. It assigns the filePath
	 * and imageView fields, which setPath and deleteMedia update later.
	 */
	private LinearLayout prepareMediaView() {
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// The label doubles as a button: it shows the chosen file's name, or a placeholder, and
		// scrolls horizontally instead of wrapping long names.
		filePath = new TextView(activity);
		filePath.setMaxLines(1);
		filePath.setHorizontallyScrolling(true);
		filePath.setGravity(Gravity.CENTER_VERTICAL);
		filePath.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFileChooser(itemIndex);
			}
		});
		
		filePath.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				deleteMedia();
				return true;
			}
		});
		
		// When Utilities.hasJellyBean() is true, setBackground is used; otherwise the older
		// setBackgroundDrawable takes the same shape drawable.
		if (Utilities.hasJellyBean())
			filePath.setBackground(getResources().getDrawable(R.drawable.edittext_shape));
		else
			filePath.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_shape));
		filePath.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		filePath.setTextColor(Color.BLACK);
		filePath.setTextSize(18);
		
		imageView = new ImageView(activity);
		imageView.setLayoutParams(new LayoutParams(Utilities.getPixelsFromDips(activity, 180), Utilities.getPixelsFromDips(activity, 120)));
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFileChooser(itemIndex);
			}
		});
		
		
		imageView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				deleteMedia();
				return true;
			}
		});
		
		ll.addView(imageView);
		ll.addView(filePath);
		return ll;
	}
	
	/**
	 * The preview image stays empty until setPath gives it the play icon and a play/pause
	 * listener.
	 */
	private View addAudioItem() {
		LinearLayout ll = prepareMediaView();
		
		// A non-empty default is shown as the label text as it is, without trimming it to a file
		// name.
		if (itemValueDefault != null && itemValueDefault.length() > 0) 
			filePath.setText(itemValueDefault);
		else 
			filePath.setText("No audio chosen");
		
		return ll;
	}
	
	/**
	 * The VideoView is added below the label but starts GONE; setPath's preview listener swaps it
	 * in for the thumbnail when playback starts.
	 */
	private View addVideoItem() {
		LinearLayout ll = prepareMediaView();
		
		if (itemValueDefault != null && itemValueDefault.length() > 0) 
			filePath.setText(itemValueDefault);
		else 
			filePath.setText("No video chosen");
		
		videoView = new VideoView(activity);
		videoView.setLayoutParams(new LayoutParams(Utilities.getPixelsFromDips(activity, 180), Utilities.getPixelsFromDips(activity, 120)));
		videoView.setVisibility(View.GONE);
		
		// Only a long press is wired here, because starting playback is handled by the thumbnail's
		// listener in setPath.
		videoView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				deleteMedia();
				return true;
			}
		});
		
		ll.addView(videoView);
		return ll;
	}
	
	/**
	 * Same block as audio, with no extra view; setPath later draws the decoded image into
	 * imageView.
	 */
	private View addImageItem() {
		LinearLayout ll = prepareMediaView();
		
		if (itemValueDefault != null && itemValueDefault.length() > 0) 
			filePath.setText(itemValueDefault);
		else 
			filePath.setText("No image chosen");
		
		return ll;
	}
	
	/**
	 * A Spinner over itemValuesList; itemSelectValue tracks the displayed text for array rows and
	 * the key for object rows.
	 */
	private View addSelectItem() {
		final Spinner spinner= new Spinner(activity);
		if (Utilities.hasJellyBean())
			spinner.setBackground(getResources().getDrawable(R.drawable.edittext_shape));
		else
			spinner.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_shape));
		
		// An empty list gets a single empty entry so the spinner has something to show; that entry
		// reports as an empty value and fails required validation.
		if (this.itemValuesList.size() <= 0) this.itemValuesList.add("");

		spinner.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));	
		
		// getView styles only the closed spinner face, black at 18sp; the dropdown rows keep the
		// stock style.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item , this.itemValuesList) {
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            View v = super.getView(position, convertView, parent);
	            ((TextView) v).setTextColor(Color.BLACK);
	            ((TextView) v).setTextSize(18);
	            return v;
	        }

	        @Override
	        public View getDropDownView(int position, View convertView, ViewGroup parent) {
	            View v = super.getDropDownView(position, convertView, parent);
	            return v;
	        }
	    };

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		int position = 0;
		// The default is matched first against the shown text and then against the object keys.
		// The key index is usable because itemValuesList was built in key order. For example, with
		// {a: Red, b: Blue} and default b, no label matches, b is at index 1, and Blue is
		// selected.
		if (adapter.getPosition(itemValueDefault) != -1) position = adapter.getPosition(itemValueDefault);
		else if (itemHashValuesList != null && itemHashValuesList.indexOf(itemValueDefault) != -1) position = itemHashValuesList.indexOf(itemValueDefault);
		spinner.setSelection(position);
		// This starts as the raw default, even if that default was a key or a label, and is
		// replaced once onItemSelected runs.
		itemSelectValue = itemValueDefault;
		final int spinnerPosition = position;
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
				// Array rows store the shown text; object rows store the key at the same position.
				// With neither source, the value is left unchanged.
				String text = spinner.getSelectedItem().toString();
				if (itemArrayValues != null) itemSelectValue = text;
				else if (itemHashValues != null) itemSelectValue = itemHashValuesList.get(pos); 
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				// Falls back to the initial position computed from the default.
				spinner.setSelection(spinnerPosition);
			}
		});
		
		return spinner;
	}
	
	
	/**
	 * In object mode each button shows the label but carries the key, and the default may match
	 * either one. In array mode the text is both label and value. The default is applied only
	 * after every button is in the group.
	 */
	private View addRadioItem() {
		radioButtons = new ABRadioButton[this.itemValuesList.size()];
		int i = 0;
		int check = -1;
		RadioGroup radioGroup = new RadioGroup(activity);
		radioGroup.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// The object branch comes first, so when both sources are set the buttons come from the
		// object keys.
		if (itemHashValues != null) {
			for (int x = 0; x < this.itemHashValuesList.size(); x++) {
				String key = this.itemHashValuesList.get(x);
				ABRadioButton radio = new ABRadioButton(activity, key);
				String text = this.itemHashValues.optString(key, "");
				if (text.equals(itemValueDefault) || key.equals(itemValueDefault)) 
					check = i; 
				radio.setText(text);
				radio.setTextColor(Color.BLACK);
				radio.setTextSize(18);
				radioGroup.addView(radio);
				radioButtons[i] = radio;
				i++;
			}
		} else if (itemArrayValues != null) {
		
			for(i=0; i < this.itemValuesList.size(); i++) {
				String text = this.itemValuesList.get(i);
				ABRadioButton radio = new ABRadioButton(activity, text);
				if (text.equals(itemValueDefault)) 
					check = i; 
				radio.setText(text);
				radio.setTextColor(Color.BLACK);
				radio.setTextSize(18);
				radioButtons[i] = radio;
				radioGroup.addView(radio);
			}
		}
		
		if (check != -1) {
			// Buttons are the group's only children and are added in the same order as i counts,
			// so child index check is the matching button; toggle on an unchecked radio button
			// checks it.
			ABRadioButton btn = (ABRadioButton) radioGroup.getChildAt(check);
			btn.toggle();
		}
		
		return radioGroup;
	}
	
	/**
	 * Built like addRadioItem, with the same key or text values and the same precedence of the
	 * object over the array. i ends as the number of boxes created, which bounds the layout loop
	 * below.
	 */
	private View addCheckboxItem() {
		int i = 0;
		checkBoxes = new ABCheckBox[this.itemValuesList.size()];
		
		if (itemHashValues != null) {
			for (int x = 0; x < this.itemHashValuesList.size(); x++) {
				String key = this.itemHashValuesList.get(x);
				ABCheckBox nCheck = new ABCheckBox(activity, key);
				String text = this.itemHashValues.optString(key, "");
				nCheck.setText(text);
				nCheck.setTextColor(Color.BLACK);
				if (Utilities.hasJellyBean())
					nCheck.setBackground(getResources().getDrawable(R.drawable.edittext_shape));
				else
					nCheck.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_shape));
				nCheck.setTextSize(18);
				checkBoxes[i] = nCheck;
				i++;
			}
		} else if (itemArrayValues != null) {
			for(int x = 0; x < this.itemValuesList.size(); x++) {
				String text = this.itemValuesList.get(x);
				ABCheckBox nCheck = new ABCheckBox(activity, text);
				nCheck.setText(text);
				nCheck.setTextColor(Color.BLACK);
				if (Utilities.hasJellyBean())
					nCheck.setBackground(getResources().getDrawable(R.drawable.edittext_shape));
				else
					nCheck.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_shape));
				nCheck.setTextSize(18);
				checkBoxes[i] = nCheck;
				i++;
			}
		}
		
		LinearLayout ll = new LinearLayout(activity);
		ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		
		for (int x=0; x < i; x++) {
			ll.addView(checkBoxes[x]);
			// A separator follows each box, including the last one.
			ll.addView(getLineSeparator());
		}
		
		try {
			// The default must be a JSON array of values. For example, a default listing a and c
			// checks the boxes whose values are a and c. Any text that is not a JSON array throws,
			// is logged, and leaves every box unchecked.
			JSONArray valuesDefault = new JSONArray(this.itemValueDefault);
			List<String> valuesList = new ArrayList<String>();
			for (int j = 0; j< valuesDefault.length(); j++) {
				try {
					// Entries that cannot be read as strings are logged and skipped, so the other
					// entries still apply.
					valuesList.add(valuesDefault.getString(j));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			toggleCheckbox(valuesList);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return ll;
	}
	
	/**
	 * A 1-pixel light gray rule with 15 dip left, 20 dip right and 3 dip bottom margins.
	 */
	private View getLineSeparator() {
        View v = new View(activity);
        TableRow.LayoutParams viewLp = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        viewLp.setMargins(Utilities.getPixelsFromDips(activity, 15), 0, Utilities.getPixelsFromDips(activity, 20), Utilities.getPixelsFromDips(activity, 3));
        v.setLayoutParams(viewLp);
        v.setBackgroundColor(Color.LTGRAY);
        return v;
	}
	
	/**
	 * Shows time as zero-padded 24-hour HH:mm; for example, hour 9 and minute 5 give 09:05. An
	 * empty or now default shows the current time; any other default is shown as it is.
	 */
	private View addTimeItem() {
		date = new TextView(activity);
		final Calendar c = Calendar.getInstance();
		final int hour = c.get(Calendar.HOUR_OF_DAY);
        final int minute = c.get(Calendar.MINUTE);
        
        if (this.itemValueDefault.length() == 0 || this.itemValueDefault.equals("now")) {
			date.setText(new StringBuilder().append("")
	        		  .append(hour > 9 ? "" : "0").append(hour).append(":")
	        		  .append(minute > 9 ? "" : "0").append(minute));
        } else {
        	date.setText(this.itemValueDefault);
        }

        // Keeps the field at least five ems wide, which fits HH:mm.
        date.setMinEms(5);
		
		date.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
	        	// The dialog always opens at the time captured when the row was built, not at the
	        	// time shown. The 24-hour flag from the system affects only the dialog; the text
	        	// stays 24-hour.
	        	Dialog dialog = new TimePickerDialog(activity,
	        		    new TimePickerDialog.OnTimeSetListener() {

	        		        @Override
	        		        public void onTimeSet(TimePicker view, int hourOfDay,
	        		                int minute) {
	        		        	date.setText(new StringBuilder().append("")
	        		              		  .append(hourOfDay > 9 ? "" : "0").append(hourOfDay).append(":")
	        		              		  .append(minute > 9 ? "" : "0").append(minute));
	        		        }
	        		    }, hour, minute, DateFormat.is24HourFormat(activity));
	        		dialog.show();
			}
		});

		date.setTextColor(Color.BLACK);
		date.setTextSize(18);
		if (Utilities.hasJellyBean())
			date.setBackground(getResources().getDrawable(R.drawable.edittext_shape));
		else
			date.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_shape));
		
		date.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return date;
	}
	
	/**
	 * Text is year/month/day then HH:mm. Month and day are not padded and the month is one-based;
	 * for example, month index 2 and day 7 give .../3/7 09:05.
	 */
	private View addDateTimeItem() {
		date = new TextView(activity);
		final Calendar c = Calendar.getInstance();
		final int hour = c.get(Calendar.HOUR_OF_DAY);
        final int minute = c.get(Calendar.MINUTE);
        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);
        
        // When a non-empty default is shown, tmpData and tmpOra stay null until the user picks.
        if (this.itemValueDefault.length() == 0 || this.itemValueDefault.equals("now")) {
        	tmpData = year+"/"+ (month+1) + "/" + day;
        	tmpOra = new StringBuilder().append(hour > 9 ? "" : "0").append(hour).append(":")
	        		  .append(minute > 9 ? "" : "0").append(minute).toString();
        	date.setText(tmpData + " " + tmpOra);
		} else {
			date.setText(this.itemValueDefault);
		}
		
		date.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Tapping opens the date dialog first, and only a chosen date opens this time
				// dialog, so tmpData is always set by the time onTimeSet joins the two halves.
				final Dialog timeDialog = new TimePickerDialog(activity,
	        		    new TimePickerDialog.OnTimeSetListener() {
	        		        @Override
	        		        public void onTimeSet(TimePicker view, int hourOfDay,
	        		                int minute) {
	        		        	tmpOra = new StringBuilder().append(hourOfDay > 9 ? "" : "0").append(hourOfDay).append(":")
		        		              		  .append(minute > 9 ? "" : "0").append(minute).toString();
	        		        	date.setText(tmpData + " " + tmpOra);
	        		        }
	        		    }, hour, minute, DateFormat.is24HourFormat(activity));
				
	        		// The back key and touches outside do not dismiss the time step once the date
	        		// is chosen.
	        		timeDialog.setCancelable(false);
	        		
	        		Dialog dateDialog = new DatePickerDialog(activity,
	        			    new DatePickerDialog.OnDateSetListener() {
	        			        @Override
	        			        public void onDateSet(DatePicker view, int year, int monthOfYear,
	        			                int dayOfMonth) {
	        			        	tmpData = year+"/"+ (monthOfYear+1) + "/" + dayOfMonth;
	        			        	// The previously chosen time, if any, is kept next to the new
	        			        	// date while the time dialog is open.
	        			        	date.setText(tmpData + (tmpOra != null ? " " + tmpOra : ""));
		        		        	timeDialog.show();
	        			        }
	        			}, year, month, day);

	        			dateDialog.show();
			}
		});

		date.setTextColor(Color.BLACK);
		date.setTextSize(18);
		if (Utilities.hasJellyBean())
			date.setBackground(getResources().getDrawable(R.drawable.edittext_shape));
		else
			date.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_shape));
		
		date.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return date;
	}
	
	/**
	 * itemKey serves as a display format, and an empty key falls back to yyyy-mm-dd. Nine formats
	 * are recognized without regard to case; any other key produces an empty text, both here and
	 * in the picker.
	 */
	private View addDateItem() {
		/*
		 * custom key
		 */
		if (TextUtils.isEmpty(this.itemKey)) {
			this.itemKey = "yyyy-mm-dd";
		}
		
		// These flags decide which dialog parts stay visible; yyyy also contains yy. For example,
		// mm-yy shows the year and month and hides the day.
		boolean yEnabled = (this.itemKey.contains("yy")) ? true : false;
		boolean mEnabled = (this.itemKey.contains("mm")) ? true : false;
		boolean dEnabled = (this.itemKey.contains("dd")) ? true : false;
		
		date = new TextView(activity);
		final Calendar c = Calendar.getInstance();
        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);
		
        if (this.itemValueDefault.length() == 0 || this.itemValueDefault.equals("now")) {
        	String d = "";
        	
        	// Calendar.MONTH is zero-based, hence month+1; for example, index 0 prints as 01. The
        	// yy forms print year % 100 without padding, so a year ending in 05 prints as 5.
        	if (this.itemKey.equalsIgnoreCase("yyyy-mm-dd"))
        		d = new StringBuilder().append(year).append("-").append(month+1 > 9 ? "" : "0").append(month+1).append("-").append(day > 9 ? "" : "0").append(day).toString();
        	else if (this.itemKey.equalsIgnoreCase("yy-mm-dd"))
        		d = new StringBuilder().append(year % 100).append("-").append(month+1 > 9 ? "" : "0").append(month+1).append("-").append(day > 9 ? "" : "0").append(day).toString();		
			else if (this.itemKey.equalsIgnoreCase("dd-mm-yyyy"))
        		d = new StringBuilder().append(day > 9 ? "" : "0").append(day).append("-").append(month+1 > 9 ? "" : "0").append(month+1).append("-").append(year).toString();
        	else if (this.itemKey.equalsIgnoreCase("dd-mm-yy"))
        		d = new StringBuilder().append(day > 9 ? "" : "0").append(day).append("-").append(month+1 > 9 ? "" : "0").append(month+1).append("-").append(year % 100).toString();
        	else if (this.itemKey.equalsIgnoreCase("mm-dd-yyyy"))
        		d = new StringBuilder().append(month+1 > 9 ? "" : "0").append(month+1).append("-").append(day > 9 ? "" : "0").append(day).append("-").append(year).toString();
        	else if (this.itemKey.equalsIgnoreCase("mm-dd-yy"))
        		d = new StringBuilder().append(month+1 > 9 ? "" : "0").append(month+1).append("-").append(day > 9 ? "" : "0").append(day).append("-").append(year % 100).toString();
        	else if (this.itemKey.equalsIgnoreCase("mm-dd"))
        		d = new StringBuilder().append(month+1 > 9 ? "" : "0").append(month+1).append("-").append(day > 9 ? "" : "0").append(day).toString();
        	else if (this.itemKey.equalsIgnoreCase("mm-yyyy"))
        		d = new StringBuilder().append(month+1 > 9 ? "" : "0").append(month+1).append("-").append(year).toString();		
        	else if (this.itemKey.equalsIgnoreCase("mm-yy"))
        		d = new StringBuilder().append(month+1 > 9 ? "" : "0").append(month+1).append("-").append(year % 100).toString();
			date.setText(d);
        	
		} else {
			date.setText(this.itemValueDefault);
		}
		
		date.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker result is formatted with the same itemKey rules as the initial text.
				Dialog dialog = getCustomDatePicker(activity, new DatePickerDialog.OnDateSetListener() {
        			    @Override
        			        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        				    	String d = "";
        				    	
        				    	if (itemKey.equalsIgnoreCase("yyyy-mm-dd"))
        				    		d = new StringBuilder().append(year).append("-").append(monthOfYear+1 > 9 ? "" : "0").append(monthOfYear+1).append("-").append(dayOfMonth > 9 ? "" : "0").append(dayOfMonth).toString();
        			        	else if (itemKey.equalsIgnoreCase("yy-mm-dd"))
        			        		d = new StringBuilder().append(year % 100).append("-").append(monthOfYear+1 > 9 ? "" : "0").append(monthOfYear+1).append("-").append(dayOfMonth > 9 ? "" : "0").append(dayOfMonth).toString();		
        						else if (itemKey.equalsIgnoreCase("dd-mm-yyyy"))
        			        		d = new StringBuilder().append(dayOfMonth > 9 ? "" : "0").append(dayOfMonth).append("-").append(monthOfYear+1 > 9 ? "" : "0").append(monthOfYear+1).append("-").append(year).toString();
        			        	else if (itemKey.equalsIgnoreCase("dd-mm-yy"))
        			        		d = new StringBuilder().append(dayOfMonth > 9 ? "" : "0").append(dayOfMonth).append("-").append(monthOfYear+1 > 9 ? "" : "0").append(monthOfYear+1).append("-").append(year % 100).toString();
        			        	else if (itemKey.equalsIgnoreCase("mm-dd-yyyy"))
        			        		d = new StringBuilder().append(monthOfYear+1 > 9 ? "" : "0").append(monthOfYear+1).append("-").append(dayOfMonth > 9 ? "" : "0").append(dayOfMonth).append("-").append(year).toString();
        			        	else if (itemKey.equalsIgnoreCase("mm-dd-yy"))
        			        		d = new StringBuilder().append(monthOfYear+1 > 9 ? "" : "0").append(monthOfYear+1).append("-").append(dayOfMonth > 9 ? "" : "0").append(dayOfMonth).append("-").append(year % 100).toString();
        			        	else if (itemKey.equalsIgnoreCase("mm-dd"))
        			        		d = new StringBuilder().append(monthOfYear+1 > 9 ? "" : "0").append(monthOfYear+1).append("-").append(dayOfMonth > 9 ? "" : "0").append(dayOfMonth).toString();
        			        	else if (itemKey.equalsIgnoreCase("mm-yyyy"))
        			        		d = new StringBuilder().append(monthOfYear+1 > 9 ? "" : "0").append(monthOfYear+1).append("-").append(year).toString();		
	        			        else if (itemKey.equalsIgnoreCase("mm-yy"))
	        			        	d = new StringBuilder().append(monthOfYear+1 > 9 ? "" : "0").append(monthOfYear+1).append("-").append(year % 100).toString();
	        				    date.setText(d);
        			        }
        			}, year, month, day, yEnabled, mEnabled, dEnabled);
				
					dialog.show();
			}
		});

		date.setTextColor(Color.BLACK);
		date.setTextSize(18);
		if (Utilities.hasJellyBean())
			date.setBackground(getResources().getDrawable(R.drawable.edittext_shape));
		else
			date.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_shape));
		
		date.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return date;
	}
	

	
	/**
	 * Builds a normal DatePickerDialog, then uses reflection to hide the parts whose flag is
	 * false. It looks for a field named mDatePicker among the dialog's own declared fields, then
	 * among the DatePicker's declared fields for the year, month or day picker or spinner, and
	 * sets them GONE. Every exception is swallowed; if the fields are absent, the dialog simply
	 * shows all parts.
	 */
	private DatePickerDialog getCustomDatePicker(Activity activity, DatePickerDialog.OnDateSetListener onDateSetListener, int year, int month, int day, boolean enabledYear, boolean enabledMonth, boolean enabledDay) {
	    DatePickerDialog dpd = new DatePickerDialog(activity, onDateSetListener, year, month, day);
	    dpd.setTitle("Choose date");

	    // hides the year, month or day spinners of the dialog through reflection
	    try {
	        java.lang.reflect.Field[] datePickerDialogFields = dpd.getClass().getDeclaredFields();
	        for (java.lang.reflect.Field datePickerDialogField : datePickerDialogFields) {
	            if (datePickerDialogField.getName().equals("mDatePicker")) {
	                datePickerDialogField.setAccessible(true);
	                DatePicker datePicker = (DatePicker) datePickerDialogField.get(dpd);
	                datePickerDialogField.getType().getDeclaredFields();
	                try {
				        java.lang.reflect.Field[] f = datePicker.getClass().getDeclaredFields();
			            for (Field field : f) {
	                    	if(!enabledYear && (field.getName().equals("mYearPicker") || field.getName().equals("mYearSpinner"))){
				                field.setAccessible(true);
				                Object dayPicker = new Object();
				                dayPicker = field.get(datePicker);
				                ((View)dayPicker).setVisibility(View.GONE);
	                    	}
	                    	if(!enabledMonth && (field.getName().equals("mMonthPicker") || field.getName().equals("mMonthSpinner"))){
				                field.setAccessible(true);
				                Object dayPicker = new Object();
				                dayPicker = field.get(datePicker);
				                ((View)dayPicker).setVisibility(View.GONE);
	                    	}
	                    	if(!enabledDay && (field.getName().equals("mDayPicker") || field.getName().equals("mDaySpinner"))){
				                field.setAccessible(true);
				                Object dayPicker = new Object();
				                dayPicker = field.get(datePicker);
				                ((View)dayPicker).setVisibility(View.GONE);
	                    	}
	                    }
	                }
	                catch (Exception ex) {
	                }
	            }
	        }
	    }
	    catch (Exception ex) {
	    }
	    return dpd;
	}
	

	/**
	 * Shows at most three lines in a fixed 100 dip high box.
	 */
	private View addTextAreaItem() {
		editText = new EditText(activity);
		editText.setMaxLines(3);
		editText.setText(this.itemValueDefault);
		editText.setTextColor(Color.BLACK);
		editText.setTextSize(18);
		if (Utilities.hasJellyBean())
			editText.setBackground(getResources().getDrawable(R.drawable.edittext_shape));
		else
			editText.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_shape));
		
		editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Utilities.getPixelsFromDips(activity, 100)));
		
		
		return editText;	
	}
	
	/**
	 * A zero-size EditText inside a GONE row. It still holds the default, and getFormItemJson
	 * reports it, but formItemValidate has no rule for hidden rows.
	 */
	private View addHiddenItem() {
		editText = new EditText(activity);
		editText.setText(this.itemValueDefault);
		editText.setLayoutParams(new LayoutParams(0, 0));
		this.setVisibility(View.GONE);
		return editText;	
	}
	
	private View addNumberItem() {
		editText = new EditText(activity);
		editText.setMaxLines(1);
		editText.setText(this.itemValueDefault);
		// TYPE_CLASS_NUMBER with no extra flags gives a digits-only keyboard, with no sign or
		// decimal point.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setTextColor(Color.BLACK);
		editText.setTextSize(18);
		if (Utilities.hasJellyBean())
			editText.setBackground(getResources().getDrawable(R.drawable.edittext_shape));
		else
			editText.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_shape));
		
		editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		
		return editText;	
	}
	
	/**
	 * Shared by the text and url types; both are single-line plain EditTexts.
	 */
	private View addTextItem() {
		editText = new EditText(activity);
		editText.setMaxLines(1);
		editText.setText(this.itemValueDefault);
		editText.setTextColor(Color.BLACK);
		editText.setTextSize(18);
		if (Utilities.hasJellyBean())
			editText.setBackground(getResources().getDrawable(R.drawable.edittext_shape));
		else
			editText.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_shape));
		
		editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		
		return editText;
	}
	
	/**
	 * Fills itemValuesList, the labels every choice widget shows. Array input yields a numeric
	 * range; object input yields labels in sorted key order. Any exception is logged, and the list
	 * keeps whatever was added before it.
	 */
	private void setValuesList() {
		try {
			this.itemValuesList = new ArrayList<String>();
			
			if (this.itemArrayValues != null) {
				// three values: first, last and increment of a numeric range
				if (this.itemArrayValues.length() == 3) {
					String firstValueString = this.itemArrayValues.get(0).toString(); 
					String lastValueString = this.itemArrayValues.get(1).toString(); 
					String incrementValueString = this.itemArrayValues.get(2).toString(); 
				
					
					// Any dot or comma in the three strings switches to the decimal loop.
					// Double.parseDouble does not accept a comma, so a value such as 0,5 throws,
					// and the list stays empty.
					if (incrementValueString.contains(".") || incrementValueString.contains(",") || firstValueString.contains(".") || firstValueString.contains(",") || lastValueString.contains(".") || lastValueString.contains(",")) { 
						double firstValue = Double.parseDouble(firstValueString);
						double lastValue = Double.parseDouble(lastValueString);
						double increment = Double.parseDouble(incrementValueString);
						
						// Values are added as Double strings; for example, first 0, last 1 and
						// increment 0.5 give 0.0, 0.5 and 1.0.
						for (double i = firstValue; i<=lastValue; i+=increment) {
							double intero = Math.floor(i);
							double d = i - intero;
							this.itemValuesList.add(String.valueOf(i));
						}
						
					} else {		
						int firstValue = Integer.parseInt(firstValueString);
						int lastValue = Integer.parseInt(lastValueString); 
						int increment = Integer.parseInt(incrementValueString); 
						
						// The last value is included when the step lands on it; for example, 1, 5
						// and 2 give 1, 3 and 5, while 1, 6 and 2 give 1, 3 and 5.
						for (int i = firstValue; i<=lastValue; i+=increment) {
							this.itemValuesList.add(String.valueOf(i));
						}
					}
				}
			} else if (this.itemHashValues != null) { 
				for (int x = 0; x < this.itemHashValuesList.size(); x++) {
					String key = this.itemHashValuesList.get(x);
					this.itemValuesList.add(this.itemHashValues.optString(key, ""));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens a picker for the row's media type; types are compared case-sensitively here. The
	 * itemIndex parameter shadows the field, and callers pass the field's value.
	 */
	private void showFileChooser(final int itemIndex) {
		String mediaStorageDir = Environment.getExternalStorageDirectory() + "/" + activity.getString(R.string.app_name) + "/";
		List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		String descrizione = "Choose a file to upload";
		
		// For images the app's images folder is created and a timestamped jpg URI is stored in
		// mediaUri. cameraIntents stays empty, so the chooser lists only content pickers.
		if (this.itemType.equals("image")) {
			intent.setType("image/*");
			File path = new File(mediaStorageDir + "images");
			if (!path.exists()) 
				path.mkdirs();
			
			File file = new File(path, "Captured_"+System.currentTimeMillis()+".jpg");
			mediaUri = Uri.fromFile(file);
			
			startChooser(intent, descrizione, cameraIntents, itemIndex);
		}
		
		if (this.itemType.equals("video")) {
			intent.setType("video/*");
			startChooser(intent, descrizione, cameraIntents, itemIndex);
		}
		
		// Audio rows first ask whether to pick an existing file or record one. Recording starts
		// AudioRecorder through the fragment with the same request code, so both paths return to
		// the same result handler.
		if (this.itemType.equals("audio")) {
			intent.setType("audio/*");
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			String[] choose = {"Choose an existing audio file", "Record new audio file"};
	        builder.setSingleChoiceItems(choose, -1, new DialogInterface.OnClickListener() {   
	        	@Override
	            public void onClick(DialogInterface dialog, int which) {
	                // The 'which' argument contains the index position
	            	if (which == 0) {
						startChooser(intent, "Choose an audio file to upload", new ArrayList<Intent>(), itemIndex);
	            	} else if (which == 1) {
	    				Intent captureIntent = new Intent(getContext(), AudioRecorder.class);
						fragment.startActivityForResult(captureIntent, itemIndex);
	            	}
	           dialog.dismiss();
	            }
	        }).show();
		}
		
	}
	
	/**
	 * After confirmation, sFilePath becomes an empty string, so a required row fails validation
	 * again and the JSON reports an empty path. The preview is cleared and the label reset. A
	 * video also stops, hides and drops its URI. For audio, the preview tap is rebound to the
	 * picker, replacing the play/pause listener that setPath installed.
	 */
	private void deleteMedia() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle("Do you want remove the file?");
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {     
		    public void onClick(DialogInterface dialog, int which) { 
		    	sFilePath = new String();
		    	if (imageView != null) {
		    		imageView.setVisibility(View.VISIBLE);
		    		imageView.setImageDrawable(null);
		    		imageView.destroyDrawingCache();
		    	}
		    	if (itemType.equalsIgnoreCase("image")) filePath.setText("No image file chosen");
		    	else if (itemType.equalsIgnoreCase("video")) {
		    		videoView.stopPlayback();
		    		videoView.setVisibility(View.GONE);
		    		videoView.setVideoURI(null);
		    		filePath.setText("No video file chosen");
		    	} else if (itemType.equalsIgnoreCase("audio")) {
		    		filePath.setText("No audio file chosen");
		    		imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showFileChooser(itemIndex);
						}
					});
		    	}
		    } 
		});
		alert.setNegativeButton("Cancel", null);
		alert.show();
	}

	/**
	 * Wraps the request in a system chooser and starts it from the fragment, so the result arrives
	 * in the fragment's onActivityResult with index as the request code. The fragment must already
	 * be set through setFragment. If no app can handle the intent, the application object's
	 * message bar shows a notice.
	 */
	private void startChooser(Intent intent, String descrizione, List<Intent> cameraIntents, int index) {
		try {
			Intent chooserIntent = Intent.createChooser(intent, descrizione);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
			fragment.startActivityForResult(chooserIntent, index);
		} catch (ActivityNotFoundException e) {
			AppsBuilderApplication application =((AppsBuilderApplication)activity.getApplication());
			application.getAbMessageBar(activity,true).show("File manager not found. Please Install a file manager and try again","OK", -1, null);
		}
	}
	
	/**
	 * Needed before any media tap, because startChooser and the audio recorder both start through
	 * this fragment.
	 */
	public void setFragment(Fragment f) {
		fragment = f;
	}
	
	/**
	 * Takes a picked or cached media URI and fills the row. With cacheMode the path is
	 * uri.getPath() and the extension check is skipped. Otherwise getUriPath resolves it, and the
	 * lowercased path must end in a known extension for the row's type; for example, /a/IMG.JPG
	 * passes for an image. A null path does nothing. A rejected file shows an alert whose OK
	 * reopens the picker.
	 */
	public void setPath(Uri uri, boolean cacheMode) {
		String path;
		
		if (cacheMode) path = uri.getPath();
		else path = getUriPath(uri);
		
		String[] acceptedImageExtensions = {".jpg", ".png", ".gif", ".jpeg", ".bmp", ".tiff", ".tif"};
		// .3gp appears in both the video and audio lists, so such a file is accepted by either row
		// type.
		String[] acceptedVideoExtensions = {".3gp", ".3gpp", ".3g2", ".3gpp2", ".mp4", ".avi", ".mpg", ".mpeg", ".h246", ".mkv", ".flv", ".mov"};
		String[] acceptedAudioExtensions = {".3gp", ".m4a", ".m4b", ".m4p", ".mp3", ".mp2", ".wav", ".aif", ".aiff", ".aifc", ".mpa", ".mid", ".rmi", ".ra", ".ram", ".kar", ".midi"};
		
		if (path != null) {
			if (this.itemType.equalsIgnoreCase("image")) {
				boolean accepted = false;
					
				if (!cacheMode) {
					for (int i = 0; i < acceptedImageExtensions.length; i++) {
						if (path.toLowerCase().endsWith(acceptedImageExtensions[i])) {
							accepted = true;
							break;
						}
					}
				} else accepted = true;
	
				if (accepted) {
					sFilePath = path;
					String[] splitted = path.split("/");
					String mediaName = splitted[splitted.length-1];
					filePath.setText(mediaName);
					Bitmap bitmap = null;
					try {
						// The image is read through the content resolver from the URI itself, not
						// from the resolved path. An IOException leaves bitmap null for the resize
						// call.
						InputStream is = activity.getContentResolver().openInputStream(uri);
						bitmap = BitmapFactory.decodeStream(is);
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// The resized copy is taken before the full bitmap is recycled, so only the
					// small version stays in memory.
					Bitmap b = Utilities.resizeBitmap(bitmap, Utilities.getPixelsFromDips(activity, 180), Utilities.getPixelsFromDips(activity, 120));
					if (bitmap != null) {
						bitmap.recycle();
					}
					imageView.setImageBitmap(b);	
				} else if (!cacheMode) {
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					alert.setTitle("No image file found");
					alert.setMessage("Please choose an image file");
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {     
					    public void onClick(DialogInterface dialog, int which) { 
					    	showFileChooser(itemIndex);
					    } 
					});
					alert.show();	
				}
			}
			
			else if (this.itemType.equalsIgnoreCase("video")) {
				boolean accepted = false;
				
				if (!cacheMode) {
					for (int i = 0; i < acceptedVideoExtensions.length; i++) {
						if (path.toLowerCase().endsWith(acceptedVideoExtensions[i])) {
							accepted = true;
							break;
						}
					}
				} else accepted = true;
				
				if (accepted) {
					sFilePath = path;
					String[] splitted;

					// In cacheMode the label uses the last segment of the row's default value
					// rather than the cached file's path.
					if (cacheMode) splitted = this.itemValueDefault.split("/");
					else splitted = path.split("/");
					
					String mediaName = splitted[splitted.length-1];
					filePath.setText(mediaName);

					// Drops the first three segments of the URI path and re-roots the rest at
					// external storage. For example, /a/b/Movies/x.mp4 splits into an empty first
					// entry, a, b, Movies and x.mp4, which gives /Movies/x.mp4. The result is used
					// only for the MediaStore id lookup below.
					String[] uriPathParts = uri.getPath().split("/");
					String storagePath = new String();
					for (int i=3; i < uriPathParts.length; i++) {
						storagePath += "/" + uriPathParts[i];
					}
					Uri storageUri = Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath() + storagePath);
					
					Bitmap bitmap;
					// When Utilities.hasFroyo() is true and not in cacheMode, the thumbnail is
					// built from the file path; otherwise it comes from MediaStore by id, where an
					// id of 0 means no row matched.
					if (Utilities.hasFroyo() && !cacheMode) 
						bitmap = ThumbnailUtils.createVideoThumbnail(path, Thumbnails.MINI_KIND);
					else {
						long fileId = getIdFromUriPath(storageUri);
						bitmap = Thumbnails.getThumbnail(activity.getContentResolver(), fileId, Thumbnails.MINI_KIND, null);
					}

					Bitmap b = Utilities.resizeBitmap(bitmap, Utilities.getPixelsFromDips(activity, 80), Utilities.getPixelsFromDips(activity, 150));
					if (bitmap != null) bitmap.recycle();
					imageView.setImageBitmap(b);
					imageView.setVisibility(View.VISIBLE);
					videoView.setVisibility(View.GONE);
					videoView.setVideoURI(uri);
					final MediaController mediaController = new MediaController(activity);
					mediaController.setMediaPlayer(videoView);
					mediaController.setAnchorView(videoView);
					videoView.setMediaController(mediaController);
					// The thumbnail acts as a play button: a tap starts playback and swaps the
					// VideoView in with its controller shown.
					imageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							videoView.start();
							imageView.setVisibility(View.GONE);
							videoView.setVisibility(View.VISIBLE);
							mediaController.show();
						}
					});
				} else if (!cacheMode) {
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					alert.setTitle("No video file found");
					alert.setMessage("Please choose a video file");
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {     
					    public void onClick(DialogInterface dialog, int which) { 
				    		showFileChooser(itemIndex);
					    } 
					});
					alert.show();	
				}
			}
			
			else if (this.itemType.equalsIgnoreCase("audio")) {
				boolean accepted = false;
				
				if (!cacheMode) {
					for (int i = 0; i < acceptedAudioExtensions.length; i++) {
						if (path.toLowerCase().endsWith(acceptedAudioExtensions[i])) {
							accepted = true;
							break;
						}
					}
				} else accepted = true;
				
				if (accepted) {
					sFilePath = path;
					String[] splitted;
					if (cacheMode) splitted = this.itemValueDefault.split("/");
					else splitted = path.split("/");
					
					String mediaName = splitted[splitted.length-1];
					
					filePath.setText(mediaName);
					// The player is prepared synchronously from sFilePath. A failure is logged and
					// leaves the player unprepared, while the play/pause listener is still
					// installed.
					final MediaPlayer player = new MediaPlayer();
					File file = new File(sFilePath);
					try
					{
					      player.setDataSource(file.getAbsolutePath());
					      player.prepare();
					}
					catch (Exception e) { e.printStackTrace(); }
					
					// When playback completes, the icon returns to play; otherwise the tap
					// listener flips the icon to match the player state.
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							imageView.setImageResource(android.R.drawable.ic_media_play);
						}
					});
					
					imageView.setImageResource(android.R.drawable.ic_media_play);
					imageView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (player.isPlaying()) {
								imageView.setImageResource(android.R.drawable.ic_media_play);
								player.pause();
							} else {
								imageView.setImageResource(android.R.drawable.ic_media_pause);
								player.start();
							}
						}
					});
					
				} else if (!cacheMode) {
					AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					alert.setTitle("No audio file found");
					alert.setMessage("Please choose an audio file");
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {     
					    public void onClick(DialogInterface dialog, int which) { 
				    			showFileChooser(itemIndex);
					    } 
					});
					
					alert.show();	
				}
			}
		}
		
	}
	
	/**
	 * Maps a URI to a filesystem path. For the content scheme it reads the MediaStore DATA column,
	 * a column shared by the media tables, so the query also serves video and audio URIs. For the
	 * file scheme it uses the URI path. Any other scheme, an empty cursor or an error gives null.
	 */
	private String getUriPath(Uri uri) {
        try {
                String filePath = null;

                if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme()))
                {
                	String[] projection = { MediaStore.Images.Media.DATA };
                    try
                    {
                            Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            if (cursor.moveToFirst()) {
                                    filePath = cursor.getString(column_index);
                            }
                            cursor.close();
                    }
                    catch (Exception e) {
                            e.printStackTrace();
                    }

                }
                else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
                	filePath = uri.getPath();
                }

                return filePath;
        }
        catch (Exception e) {
                e.printStackTrace();
                return null;
        }
	}
	
	/**
	 * Null until an image row's picker has been opened at least once.
	 */
	public Uri getFormItemMediaUri() {
		return this.mediaUri;
	}
	
	/**
	 * Looks up the external video table row whose DATA equals the URI's path and returns its _ID,
	 * or 0 when no row matches.
	 */
	private long getIdFromUriPath(Uri uri) {
		ContentResolver cr=activity.getContentResolver();
		String[] proj = new String[] { MediaStore.Video.Media._ID };
		Cursor c = cr.query(
		      MediaStore.Video.Media.EXTERNAL_CONTENT_URI,proj, MediaStore.Video.Media.DATA + " = ?", new String[] { uri.getPath() }, null);
		long id;
		if (c.moveToNext()) {
			id = c.getInt(0);
		} else {
			id = 0;
		}
		c.close();
		return id;
	}
	
	
	/**
	 * Only required rows can fail. Text-like rows need non-empty text, media rows a non-empty
	 * sFilePath, date rows non-empty text, checkbox rows at least one checked box, radio rows a
	 * checked button, and select rows a non-empty itemSelectValue. Hidden or unknown types always
	 * pass, and type names are compared case-sensitively.
	 */
	public  boolean formItemValidate() {
		boolean valid = true;
		
		if (this.itemRequired) {
			if ((this.itemType.equals("text") || this.itemType.equals("url") || this.itemType.equals("number") || this.itemType.equals("textarea"))) {
				if (this.editText.getText() == null || this.editText.getText().length() <= 0) valid = false; 
			}
			else if ((this.itemType.equals("image") || this.itemType.equals("video") || this.itemType.equals("audio"))) {
				if (this.sFilePath == null || this.sFilePath.length() <= 0) valid = false; 
			}
			else if ((this.itemType.equals("date") || this.itemType.equals("datetime") || this.itemType.equals("time"))) {
				if (this.date.getText() == null || this.date.getText().length() <= 0) valid = false; 
			}
			else if (this.itemType.equals("checkbox")) {
				int i;
				// If no box is checked, the loop runs to the end and leaves i equal to the length,
				// which marks the row invalid; zero boxes also count as invalid.
				for (i=0; i < this.checkBoxes.length; i++) {
					if (checkBoxes[i].isChecked()) break;
				}
				if (i >= this.checkBoxes.length) valid = false;
			}
			else if (this.itemType.equals("radio")) {
				int i;
				for (i=0; i < this.radioButtons.length; i++) {
					if (this.radioButtons[i].isChecked()) break;
				}
				if (i >= this.radioButtons.length) valid = false;
			}
			else if (this.itemType.equals("select")) {
				if (this.itemSelectValue == null || this.itemSelectValue.length() <= 0) valid = false; 
			}
		}
		
		return valid;
	}
	
	public String getFormItemName() {
		return this.itemName;
	}
	
	/**
	 * Returns the last segment of sFilePath, or an empty string when no file was chosen; for
	 * example, /a/b/x.jpg gives x.jpg.
	 */
	public String getFormItemMultimediaName() {
		String mediaName = new String(); 
		if (this.sFilePath != null) {
			String[] splitted = this.sFilePath.split("/");
			mediaName = splitted[splitted.length-1];
		}
		return mediaName;
	}
	
	public String getFormItemTitle() {
		return this.itemTitle;
	}
	
	public String getFormItemType() {
		return this.itemType;
	}
	
	public String getFormItemFilePath() {
		return this.sFilePath;
	}
	
	/**
	 * Returns a one-key object mapping itemName to the row's current value. Checkbox rows give an
	 * array of the checked values, which are keys in object mode. Radio rows give the checked
	 * value or an empty string. Any exception makes the method return null, so callers must handle
	 * null.
	 */
	public JSONObject getFormItemJson() {	
		JSONObject data = new JSONObject();
		
		try {	
			if (this.itemType.equals("text") || this.itemType.equals("url") || this.itemType.equals("number") || this.itemType.equals("textarea") || this.itemType.equals("hidden")) {
				data.put(this.itemName, this.editText.getText());
			}
			
			if (this.itemType.equals("image") || this.itemType.equals("video") || this.itemType.equals("audio")) {
				// org.json removes the key when the value is null, so a media row with no chosen
				// file produces an empty object.
				data.put(this.itemName, this.sFilePath);
			}
			
			if (this.itemType.equals("date") || this.itemType.equals("datetime") || this.itemType.equals("time")) {
				data.put(this.itemName, this.date.getText());
			}
			
			if (this.itemType.equals("checkbox")) {
				JSONArray cArray = new JSONArray();
				for (int i=0; i < this.checkBoxes.length; i++) {
					if (checkBoxes[i].isChecked()) {
						cArray.put(checkBoxes[i].getValue());
					}
				}
				data.put(this.itemName, cArray);
			}
			
			if (this.itemType.equals("radio")) {
				// An empty string is stored first, so the key is present even when no button is
				// checked.
				data.put(this.itemName, new String());
				for (int i=0; i < this.radioButtons.length; i++) {
					if (this.radioButtons[i].isChecked()) {
						data.put(this.itemName, this.radioButtons[i].getValue());
					}
				}
			}
			
			if (this.itemType.equals("select")) {
				data.put(this.itemName, itemSelectValue);
			}
			
		} catch (Exception e) {
			data = null;
	    }
		return data;
	}
	
	/**
	 * Toggles, not sets, each box whose value appears in the list, so calling twice with the same
	 * list restores the original state. The break makes each box toggle at most once per call,
	 * even if its value is listed twice. A null or empty list changes nothing.
	 */
	public void toggleCheckbox(List<String> values) {
		for (int i=0; i < this.checkBoxes.length; i++) {
			if (values != null && values.size() > 0) {
				for (int j=0;j < values.size(); j++) {
					if (this.checkBoxes[i].getValue().equals(values.get(j))) {
						this.checkBoxes[i].toggle();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * A checkbox that carries its submitted value separately from its label.
	 */
	private class ABCheckBox extends CheckBox {
		private String value;
		
    	public ABCheckBox(Context activity, String value) {
			super(activity);
			this.value = value;
		}

		public String getValue() {
    		return this.value;
    	}
		
		/**
		 * When Utilities.hasKitKat() is true, 10 dip of extra left padding is added, rounded to
		 * the nearest pixel; for example, a density of 2.0 gives 10 × 2 + 0.5, or 20 pixels.
		 */
		@Override
		public int getCompoundPaddingLeft() {
			int paddingLeft;
			if (Utilities.hasKitKat()) {
				final float scale = getResources().getDisplayMetrics().density;
				paddingLeft = super.getCompoundPaddingLeft() + (int) (10.0f * scale + 0.5f);
			} else {
				paddingLeft = super.getCompoundPaddingLeft();
			}
			return paddingLeft;
		}
    	
    }
	
	/**
	 * A radio button that carries its submitted value, an object key or the list text, separately
	 * from its label.
	 */
	private class ABRadioButton extends RadioButton {
		private String value; 
		
		public ABRadioButton(Context activity, String value) {
			super(activity);
			this.value = value;
		}
		
		public String getValue() {
    		return this.value;
		}
	}

}
