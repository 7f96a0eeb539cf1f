/*
 * Base for callbacks. Every overload is an empty no-op, so a subclass overrides only the signature
 * its caller invokes.
 */
package dallera.letstalk;

import java.util.HashMap;

abstract class DALLERACallback {

	void run() {
	}

	void run(short status) {
	}

	void run(short status, String params) {
	}

	void run(String status) {
	}

	void run(boolean status) {
	}
	
	void terminate() {
	}

	void terminate(int params) {
	}

	void run(int partIndex) {
	}
	
	void run(HashMap<String, String> maps) {
	}
}
