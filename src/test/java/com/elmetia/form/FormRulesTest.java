/*
 * Exercises FormValidator on plain views. Fields carrying rules join a form tied to a button, and
 * the button's enabled state follows every text change. form() builds a log-in style form from a
 * username field and a password field, then calls refreshState. The tests cover inclusive length
 * bounds, a rule added and removed at run time, and a condition that holds the button off until
 * refreshed and no longer counts after release.
 */
package com.elmetia.form;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the account pages' submit buttons rest on: password length, phone length by country, conditions. */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {
	Context context;
	Button submit;
	FormValidator form;
	EditText name;
	EditText password;

	@Before
	public void form() {
		context = RuntimeEnvironment.getApplication();
		submit = new Button(context);
		form = new FormValidator(submit);
		name = new EditText(context);
		password = new EditText(context);
		FieldValidator n = new FieldValidator(name);
		n.addRule(RuleFactory.usernameRule());
		// the password rule of the log-in pages (PageUtils.addPasswordRules): not empty, 6 to 18 characters
		FieldValidator p = new FieldValidator(password);
		p.addRule(RuleFactory.notEmptyRule());
		p.addRule(new LengthRule(6, 18));
		form.addField(n);
		form.addField(p);
		// Sets the button's state from the empty fields, which the first assertion expects to be
		// off.
		form.refreshState();
	}

	@Test
	public void passwordOfSixToEighteenCharacters() {
		assertFalse(submit.isEnabled());
		name.setText("ann@example.org");
		password.setText("12345");
		// 5 characters fail. The next checks show that 6 and 18 pass and 19 fails, so both bounds
		// are inclusive.
		assertFalse(submit.isEnabled());
		password.setText("123456");
		assertTrue(submit.isEnabled());
		password.setText("123456789012345678");
		assertTrue(submit.isEnabled());
		password.setText("1234567890123456789");
		assertFalse(submit.isEnabled());
		password.setText("123456");
		// Spaces only fail the username rule, even with a valid password.
		name.setText("   ");
		assertFalse(submit.isEnabled());
	}

	@Test
	public void phoneLengthRuleComesAndGoesWithTheCountry() {
		EditText phone = new EditText(context);
		FieldValidator f = new FieldValidator(phone);
		// At least 2 characters, so the 7 digits below pass.
		f.addRule(new MinLengthRule(2));
		Button send = new Button(context);
		FormValidator sendForm = new FormValidator(send);
		sendForm.addField(f);
		phone.setText("5551234");
		assertTrue(send.isEnabled());
		// China: 11 digits
		LengthRule cn = new LengthRule(11);
		f.addRule(cn);
		// Adding a rule doesn't re-check by itself. revalidate applies it to the current 7 digits,
		// which fail the 11-character rule.
		f.revalidate();
		assertFalse(send.isEnabled());
		phone.setText("13800138000");
		assertTrue(send.isEnabled());
		// With the rule removed, 7 digits pass again.
		f.removeRule(cn);
		phone.setText("5551234");
		assertTrue(send.isEnabled());
	}

	@Test
	public void conditionDisablesUntilRefreshedAndReleaseStopsFollowing() {
		// A one-element array, so the anonymous condition can read a flag the test changes.
		final boolean[] countdownRunning = { true };
		VisibilityCondition notCounting = new VisibilityCondition() {
			@Override
			public boolean isSatisfied() {
				return !countdownRunning[0];
			}
		};
		form.addCondition(notCounting);
		name.setText("ann");
		password.setText("secret1");
		assertFalse(submit.isEnabled());
		countdownRunning[0] = false;
		// The form reads the condition only on refresh, so changing the flag alone leaves the
		// button off.
		notCounting.refresh();
		assertTrue(submit.isEnabled());

		// After release the form no longer follows edits: a 1-character password leaves the button
		// on.
		form.release();
		password.setText("1");
		assertTrue(submit.isEnabled());
	}
}
