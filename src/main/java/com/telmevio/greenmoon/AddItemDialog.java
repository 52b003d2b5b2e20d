/*
 * Shows an item title and asks for a quantity between min and max, plus a target list when more
 * than one list has a name, then returns the choice to the caller. The incoming extras bundle is
 * kept in a field and echoed back on every exit, so the caller gets its own keys back alongside
 * the results. The positive button adds the number text and the list position under
 * BUNDLE_RETURN_NUMBER and BUNDLE_RETURN_LIST_NUMBER with RESULT_OK. The negative button and the
 * back key both return RESULT_CANCELED, and only the back key adds BUNDLE_RETURN_BACK_BUTTON.
 */
package com.telmevio.greenmoon;

import static com.telmevio.greenmoon.Debug.DEBUG;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AddItemDialog extends Activity {
   private static final String className = "AddItemDialog";
   public static final String BUNDLE_ITEM_TITLE = "com.greenmoon.ITEM_TITLE";
   public static final String BUNDLE_RETURN_NUMBER = "com.greenmoon.NUMBER";
   public static final String BUNDLE_RETURN_LIST_NUMBER = "com.greenmoon.LIST_NUMBER";
   public static final String BUNDLE_RETURN_BACK_BUTTON = "com.greenmoon.BACK_BUTTON";
   private Bundle bundle;
   private Button negativeButton;
   private Button positiveButton;
   /**
    * Bounds the plus and minus buttons keep; a typed value outside them, such as 150, stays until
    * a button moves it: minus gives 149, plus leaves 150.
    */
   public static final int min = 1;
   public static final int max = 99;
   private EditText numberInputEditText;

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Log("onCreate");
      // Holds the caller's extras; every result is written into this same bundle before it is
      // returned.
      bundle = getIntent().getExtras();
      setContentView(R.layout.add_item_dialog);

      ((TextView)findViewById(R.id.add_item_item_title)).setText(bundle.getString(BUNDLE_ITEM_TITLE));
      numberInputEditText = (EditText) findViewById(R.id.add_item_number_input);
      numberInputEditText.setText("1");

      final Spinner listSpinner = (Spinner)findViewById(R.id.add_item_list_spinner);

      // Collects only the non-empty names from the Consts.maxLists slots, so spinner positions
      // index this filtered list, not the slots.
      List<String>listsList = new ArrayList<>();
      for (int l = 0; l < Consts.maxLists; l++) {
         String listname = DataUtil.getListName(this, l);
         if (!listname.isEmpty()) {
            listsList.add(listname);
         }
      }
      String[] lists = new String[listsList.size()];
      for (int l = 0; l < listsList.size(); l++) {
         lists[l] = listsList.get(l);
      }

      // With maxLists at 2, more than one name means both slots are named, so a spinner position
      // equals the slot index. With one name or none the spinner is hidden and gets no adapter.
      if (lists.length > 1) {
         ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lists);
         listSpinner.setAdapter(spinnerAdapter);
      } else {
         listSpinner.setVisibility(View.GONE);
      }

      findViewById(R.id.add_item_increment_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            try {
               // Text that does not parse, such as an empty field, throws and the click changes
               // nothing; otherwise the value is rewritten in plain form, so "05" becomes "6".
               int current = Integer.valueOf(numberInputEditText.getText().toString());
               if (current < max) {
                  current++;
               }
               numberInputEditText.setText(String.valueOf(current));
            } catch (NumberFormatException ignore) {
                //ignore
            }
         }
      });

      findViewById(R.id.add_item_decrement_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            try {
               int current = Integer.valueOf(numberInputEditText.getText().toString());
               if (current > min) {
                  current--;
               }
               numberInputEditText.setText(String.valueOf(current));
            } catch (NumberFormatException ignore) {
                //ignore
            }
         }
      });

      negativeButton = (Button)findViewById(R.id.add_item_negative_button);
      negativeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            AddItemDialog.this.Log("negativeButton");
            Intent i = new Intent();
            i.putExtras(bundle);

            AddItemDialog.this.setResult(Activity.RESULT_CANCELED, i);
            finish();
         }
      });

      positiveButton = (Button)findViewById(R.id.add_item_positive_button);
      positiveButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            AddItemDialog.this.Log("positiveButton");
            Intent i = new Intent();
            // The number goes back as the field's text, not as an int.
            bundle.putString(BUNDLE_RETURN_NUMBER, numberInputEditText.getText().toString());

            int position = listSpinner.getSelectedItemPosition();
            // A hidden spinner without an adapter reports INVALID_POSITION, which is returned as
            // list 0.
            if (position == AdapterView.INVALID_POSITION) {
               position = 0;
            }
            bundle.putInt(BUNDLE_RETURN_LIST_NUMBER, position);
            i.putExtras(bundle);

            AddItemDialog.this.setResult(Activity.RESULT_OK, i);
            finish();
         }
      });
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
   }

   public boolean onKeyDown(int keyCode, KeyEvent msg) {
      boolean result = true;
      Log("onKeyDown: " + String.valueOf(keyCode));
      // Only the back key is consumed and returns true; every other key returns false.
      switch (keyCode) {
         //go back
         case KeyEvent.KEYCODE_BACK: {
            Intent i = new Intent();
            // The flag lets the caller tell the back key from the negative button, which returns
            // the same result code without it.
            bundle.putBoolean(BUNDLE_RETURN_BACK_BUTTON, true);
            i.putExtras(bundle);
            setResult(Activity.RESULT_CANCELED, i);
            finish();
            break;
         }

         default:
            result = false;
            break;
      }

      return result;
   }

   private void Log(String content) {
      Log(DEBUG, content);
   }

   private void Log(int logLevel, String content) {
      Log(logLevel, content, null);
   }

   private void Log(int logLevel, String content, Exception exception) {
      Debug.Log(this, logLevel, className, content, exception, false);
   }
}
