/*
 * Checks the first start with empty preferences, as Robolectric gives each test. The main screen
 * sends the user to the login screen, which shows the account form rather than the progress view,
 * fills in a default server address and shows a welcome toast. The login screen is built from the
 * intent the main screen started during its setup.
 */
package dallera.letstalk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstTimeUserIsSentToTheAccountForm() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.AccountGridLayout).getVisibility());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.ProgressGridLayout).getVisibility());
		assertEquals("confserver.example", ((EditText) login.findViewById(R.id.ServerIPEditText)).getText().toString());
		assertEquals("Welcome! Getting Started...", ShadowToast.getTextOfLatestToast());
	}
}
