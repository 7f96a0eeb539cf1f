/*
 * Holds the status string that stands for success.
 */
package dallera.letstalk;

class ResultEnum {

	final static String SUCCESS = "success";
}
