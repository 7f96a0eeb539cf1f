/*
 * Holds the string keys and fixed texts shared by the message classes, mainly as user-map keys.
 */
package dallera.letstalk;

class StrEnum
{
  static final String USERID = "userid";
  static final String GROUPID = "groupid";
  static final String USERNAME = "username";
  static final String STATUS = "status";
  static final String CREATEDATE = "create_date";
  static final String ACTIVEINDEX = "activeIndex";
  static final String VERSION = "v";
  static final String DALLERA = "DALLERA";
  /**
   * This is used both as a status value and inside the logout message text.
   */
  static final String LOGOUT = "Logout";
  /**
   * This matches UserStatus.Available.toString(), which is how Available users are recognised.
   */
  static final String AVAILABLE = "Available";
  static final String CONFID = "confid"; 
  static final String CHAIRNAME = "chairman_name";
  static final String MCASTIP = "mcast_ip";
  
}
