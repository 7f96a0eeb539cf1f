/*
 * Keys for stored user preferences, each paired with the string that value() returns.
 */
package dallera.letstalk;

enum PreferenceEnum {

	NATED("NATed"), SERVERIP("NewServerIP"), SERVERPORT("ServerPort"), USERNAME(
			"Username"), PASSWORD("Password");

	private String value;

	PreferenceEnum(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

}
