// Stand-in for the chat client's (eu.siacs.letschat) Account class, not the real one:
// only what dallera.letstalk.ChatFragment uses.
package eu.siacs.letschat.entities;

public class Account {

	private final String uuid;
	private final String username;

	public Account(String uuid, String username) {
		this.uuid = uuid;
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public String getUuid() {
		return uuid;
	}
}
