/*
 * Lets the user edit the chat settings that live in static fields of UserChatService. onCreate
 * copies the current values into the form. The save button writes them back, clears the chat
 * presence status when chat is turned off, has MainActivity.uiController persist the preferences,
 * and closes the activity.
 */
package de.galraro.smartwomo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		CheckBox b = findViewById(R.id.useChatButton);
		b.setChecked(UserChatService.useChat);
		EditText f = findViewById(R.id.chatUser);
		f.setText(UserChatService.myChatUser);
		f = findViewById(R.id.chatPassword);
		f.setText(UserChatService.myChatPassword);
		f = findViewById(R.id.chatBuddy);
		f.setText(UserChatService.chatBuddy);

	}

	public void onSaveSettingsButtonClicked(View view) {
		CheckBox b = findViewById(R.id.useChatButton);
		UserChatService.useChat=b.isChecked();
		// Clearing the status needs a service instance, which exists only once UserChatService has
		// been constructed, since its constructor sets Singleton.
		if( ! UserChatService.useChat && UserChatService.Singleton != null)
			UserChatService.Singleton.clearChatStatus();
		EditText f = findViewById(R.id.chatUser);
		UserChatService.myChatUser = f.getText().toString(); 
		f = findViewById(R.id.chatPassword);
		UserChatService.myChatPassword = f.getText().toString();
		f = findViewById(R.id.chatBuddy);
		UserChatService.chatBuddy = f.getText().toString();
		MainActivity.uiController.updateSharedPreferences();
		finish();
	}

}
