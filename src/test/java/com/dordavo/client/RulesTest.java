/*
 * Tests of MainActivity's input rules, failure paths and hidden admin entrance. Spam-guard tests
 * write the "sos_guard" preferences directly (sos_count, last_sos_time, spam_protection_enabled)
 * before pressing the SOS button. They then read back toasts, the last requested permission or the
 * preferences. One test points the API property at a loopback port where calls fail, to check the
 * built-in categories and the error toasts. The admin tests reach the admin zone as the last child
 * of the activity's content view.
 */
package com.dordavo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.dordavo.client.data.TokenStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths that the jobs rest on, and the admin entrance. */
public class RulesTest extends AppTest {

    @Test
    public void phoneMaskDropsLeadingSevenAndExtraDigitsAndShortNumberIsRefused() {
        launch();
        EditText login = activity.findViewById(R.id.login_phone);
        // The empty login field already shows the mask's prefix.
        assertEquals("+7(", login.getText().toString());
        // The leading 7 is dropped and only ten digits are kept: "7916123456789" leaves
        // "9161234567", which becomes "+7(916) 123-45-67".
        login.setText("7916123456789");
        assertEquals("+7(916) 123-45-67", login.getText().toString());
        // Five digits are too few, so login refuses them with a toast; the three-digit register
        // phone below is refused the same way.
        login.setText("+7(916) 12");
        activity.findViewById(R.id.btn_login_submit).performClick();
        ((EditText) activity.findViewById(R.id.reg_phone)).setText("916");
        activity.findViewById(R.id.btn_register_submit).performClick();
        // Exactly two toasts, one per refused submit, and the newest is the invalid-number
        // message.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Введите корректный номер", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedLoginSaysSoAndKeepsGuestToken() throws Exception {
        String phone = randomPhone();
        signUp(phone, "Клиент");
        launch();
        awaitGuest();
        // The guest token is recorded once the guest session is ready, to compare after the failed
        // login.
        String guestToken = TokenStore.getAccessToken(app);
        ((EditText) activity.findViewById(R.id.login_phone)).setText(phone.substring(2));
        ((EditText) activity.findViewById(R.id.login_password)).setText("wrong");
        activity.findViewById(R.id.btn_login_submit).performClick();
        awaitToast("Ошибка входа");
        // A refused login must leave the guest token in place.
        assertEquals(guestToken, TokenStore.getAccessToken(app));
    }

    @Test
    public void spamGuardLocksOutInStepsUnlessSwitchedOff() throws Exception {
        launch();
        chooseCategory("Эвакуатор");
        SharedPreferences guard = app.getSharedPreferences("sos_guard", 0);
        String[] expected = {"Защита от спама! Попробуйте через 29 мин.", "Защита от спама! Попробуйте через 1 час.",
                "Защита от спама! Попробуйте через 23 час.", "Вы заблокированы за спам на год!"};
        for (int count = 1; count <= 4; count++) {
            // commit writes synchronously, so the click reads this count and a last call made 1 s
            // ago.
            guard.edit().putInt("sos_count", count).putLong("last_sos_time", System.currentTimeMillis() - 1000).commit();
            activity.findViewById(R.id.sos_button_container).performClick();
            // Counts 1 to 4 must each give the toast at the same index of expected.
            assertEquals(expected[count - 1], ShadowToast.getTextOfLatestToast());
        }
        // No locked press asked for location permission, so the guard stops before that step.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // 361 days is 31,190,400,000 ms; the L keeps the product in long, since it exceeds the int
        // maximum of 2,147,483,647. With that much time passed, even count 4 gets through to the
        // permission request.
        guard.edit().putLong("last_sos_time", System.currentTimeMillis() - 361L * 24 * 3600 * 1000).commit();
        activity.findViewById(R.id.sos_button_container).performClick();
        assertTrue(shadowOf(activity).getLastRequestedPermission() != null);

        // A call made just now would be locked, but with protection off, no toast must appear.
        guard.edit().putLong("last_sos_time", System.currentTimeMillis()).putBoolean("spam_protection_enabled", false).commit();
        // Clears the toast record so the count below covers only the next click.
        ShadowToast.reset();
        activity.findViewById(R.id.sos_button_container).performClick();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void sosCallsAMonthApartAreNotLockedOut() throws Exception {
        launch();
        awaitGuest();
        chooseCategory("Эвакуатор");
        allowLocation(55.75, 37.61);
        SharedPreferences guard = app.getSharedPreferences("sos_guard", 0);
        // Counts three earlier calls before the first press.
        guard.edit().putInt("sos_count", 3).commit(); // three earlier calls
        for (int call = 4; call <= 5; call++) {
            // 30 days is 2,592,000,000 ms, again above the int maximum, hence 30L.
            long monthAgo = System.currentTimeMillis() - 30L * 24 * 3600 * 1000;
            guard.edit().putLong("last_sos_time", monthAgo).commit();
            activity.findViewById(R.id.sos_button_container).performClick();
            // A sent call stores a newer last_sos_time; seeing that for calls 4 and 5 shows
            // neither was locked out.
            await("call " + call + " sent", () -> guard.getLong("last_sos_time", 0) > monthAgo);
        }
    }

    @Test
    public void serverDownGivesBuiltInCategoriesSosErrorAndLoadError() throws Exception {
        String url = System.getProperty("dordavo.api.url");
        // Every API call goes to port 9 on the loopback address, where the test expects it to
        // fail.
        System.setProperty("dordavo.api.url", "http://127.0.0.1:9/");
        try {
            launch();
            // The built-in list must appear when the server cannot be reached.
            await("the built-in categories", () -> texts(activity.findViewById(R.id.tag_recycler)).contains("Запуск двигателя"));
            chooseCategory("Эвакуатор");
            allowLocation(55.75, 37.61);
            activity.findViewById(R.id.sos_button_container).performClick();
            awaitToast(activity.getString(R.string.sos_error));
            // A failed send must not raise the SOS count.
            assertEquals(0, app.getSharedPreferences("sos_guard", 0).getInt("sos_count", 0));
            tapMenu("🔧 Услуги и цены");
            awaitToast("Ошибка загрузки");
        } finally {
            System.setProperty("dordavo.api.url", url);
        }
    }

    private View adminZone() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The admin zone is taken as the last child added to the content view.
        return content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void sevenQuickTapsAskForAdminCodeAndRefuseAWrongOne() throws Exception {
        launch();
        // Six taps with no clock advance give no dialog; the seventh opens the code prompt.
        for (int i = 0; i < 6; i++) adminZone().performClick();
        assertNull(latestDialog());
        adminZone().performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        // "1234" must be refused as the admin code.
        first(dialog.getWindow().getDecorView(), EditText.class).setText("1234");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Неверный код", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adminUserGetsPanelAndProtectionSettings() throws Exception {
        TokenStore.saveAccessToken(app, signUp(ADMIN_PHONE, "Админ").token);
        SharedPreferences guard = app.getSharedPreferences("sos_guard", 0);
        // Set before launch so the admin panel reports three presses.
        guard.edit().putInt("sos_count", 3).commit();
        launch();
        awaitToast("Режим администратора активен");
        adminZone().performClick();
        String panel = texts(latestDialog().getWindow().getDecorView()).toString();
        // List.toString joins texts with ", ", so the device id and press count must sit in one
        // TextView, on lines separated by a newline.
        assertTrue(panel, panel.contains("Device ID: a1b2c3d4e5f60718\nНажатий SOS: 3"));
        // The negative button opens the protection settings, which show the status as on.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Текущий статус: ВКЛ"));
        press(AlertDialog.BUTTON_NEUTRAL);
        // The default of true means a false result can only come from a written value.
        assertFalse(guard.getBoolean("spam_protection_enabled", true));
        assertEquals("Защита выключена", ShadowToast.getTextOfLatestToast());

        adminZone().performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Текущий статус: ВЫКЛ"));
        // In the settings dialog, the negative button resets the counter; the default of -1 tells
        // a missing key apart from zero.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, guard.getInt("sos_count", -1));
        assertEquals("Счетчик сброшен", ShadowToast.getTextOfLatestToast());
    }
}
