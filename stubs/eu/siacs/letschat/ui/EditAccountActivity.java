// Stand-in for the chat client's (eu.siacs.letschat) EditAccountActivity, not the real one:
// it records an account for the NEWUSER extra (no XMPP registration) and shows a plain screen.
package eu.siacs.letschat.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import eu.siacs.letschat.entities.Account;
import eu.siacs.letschat.persistance.DatabaseBackend;

import java.util.UUID;

public class EditAccountActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String user = getIntent().getStringExtra("NEWUSER");
		TextView text = new TextView(this);
		if (user == null || user.length() == 0) {
			text.setText("No user name given: nothing registered for chat");
		} else {
			DatabaseBackend db = DatabaseBackend.getInstance(this);
			boolean known = false;
			for (Account a : db.getAccounts()) {
				known |= a.getUsername().equalsIgnoreCase(user);
			}
			if (!known) {
				db.createAccount(new Account(UUID.randomUUID().toString(), user));
			}
			text.setText(user + " is registered for chat");
		}
		setContentView(text);
	}
}
