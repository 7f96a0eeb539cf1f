// Stand-in for the chat client's (eu.siacs.letschat) DatabaseBackend class, not the real one:
// no SQLite; accounts live in a SharedPreferences file of their own ("letschat_accounts"),
// one entry per account: key = uuid, value = username.
package eu.siacs.letschat.persistance;

import android.content.Context;
import android.content.SharedPreferences;

import eu.siacs.letschat.entities.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseBackend {

	private static final String PREFS_NAME = "letschat_accounts";

	private static DatabaseBackend instance;

	private final Context context;

	private DatabaseBackend(Context context) {
		this.context = context;
	}

	public static synchronized DatabaseBackend getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new DatabaseBackend(app);
		}
		return instance;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public List<Account> getAccounts() {
		List<Account> accounts = new ArrayList<Account>();
		for (Map.Entry<String, ?> e : new TreeMap<String, Object>(prefs().getAll()).entrySet()) {
			if (e.getValue() instanceof String) {
				accounts.add(new Account(e.getKey(), (String) e.getValue()));
			}
		}
		return accounts;
	}

	public void createAccount(Account account) {
		prefs().edit().putString(account.getUuid(), account.getUsername()).commit();
	}
}
