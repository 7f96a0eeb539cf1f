/*
 * Maps the one-byte user status codes in server messages to named states, with Undefined as the
 * fallback.
 */
package dallera.letstalk;

enum UserStatus
{
  Available((byte)80),  Busy((byte)81),  Conference((byte)82),  Away((byte)83),  Undefined((byte)-1);
  
  private byte value;

  private UserStatus(byte value)
  {
    this.value = value;
  }

  public byte value()
  {
    return this.value;
  }

  /**
   * Scans every constant in turn. Any id without a match, such as 84, returns Undefined.
   */
  public static UserStatus GetValue(int _id)
  {
    for (UserStatus us : values())
    {
      if (us.value() == _id) {
        return us;
      }
    }
    return Undefined;
  }
}
