/*
 * Gives a simple command console. Each tap on the execute button passes the typed text to
 * Console.execute, replaces the view's text with the returned output, and scrolls to the bottom.
 * One Console instance serves every command for the life of the activity.
 */
package org.dalmevex.dicompasscamera.activity;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.dalmevex.dicompasscamera.R;
import org.dalmevex.dicompasscamera.impl.Console;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_console)
public class ConsoleActivity extends BaseActivity {
	
	@InjectView(R.id.cmd)
	EditText cmd;
	
	@InjectView(R.id.console)
	TextView consoleView;
	
	@InjectView(R.id.console_scroll)
	ScrollView consoleScroll;
	
	@InjectView(R.id.exec_btn)
	Button execBtn;
	
	private Console console;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		consoleView.setMovementMethod(new ScrollingMovementMethod());
		
		console = new Console();
		
		execBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				consoleView.setText(console.execute(ConsoleActivity.this, cmd.getText().toString()));
				// The scroll is posted so it runs after the new text has been laid out; scrolling
				// at once would stop at the old bottom.
				consoleScroll.post(new Runnable() {
			        @Override
			        public void run() {
			            consoleScroll.fullScroll(View.FOCUS_DOWN);
			        }
			    });
			}
		});
	}

}
