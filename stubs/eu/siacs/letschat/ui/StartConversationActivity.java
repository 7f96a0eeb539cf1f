// Stand-in for the chat client's (eu.siacs.letschat) StartConversationActivity, not the real one:
// a plain screen naming the contact from the USERNAME extra.
package eu.siacs.letschat.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class StartConversationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Conversation with " + getIntent().getStringExtra("USERNAME"));
		setContentView(text);
	}
}
