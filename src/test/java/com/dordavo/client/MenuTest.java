/*
 * Tests of MainActivity's start screen, its guest and account sessions, and each drawer menu
 * entry; each test starts a fresh activity against the shared server. Several tests set up state
 * before launch, using a token from a direct HTTP call or a signed-up Peer, so the activity starts
 * as a returning guest, client or admin. Socket delivery is checked by having another account post
 * a private chat message and waiting for its text in the newest dialog. Results are read from
 * preferences, TokenStore, toasts, started intents and view texts.
 */
package com.dordavo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dordavo.client.data.TokenStore;

import java.net.ServerSocket;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The main screen, the session and the menu's entries. */
public class MenuTest extends AppTest {

    @Test
    public void startShowsSosFooterServerCategoriesAndSavesPrices() {
        launch();
        // A non-null animation shows that the SOS container was animated at start.
        assertNotNull(activity.findViewById(R.id.sos_button_container).getAnimation());
        TextView footer = activity.findViewById(R.id.sos_footer);
        // The footer must hold exactly one link span.
        assertEquals(1, ((Spanned) footer.getText()).getSpans(0, footer.length(), URLSpan.class).length);
        // This category name comes from the server, so the test waits for the asynchronous load.
        await("server categories", () -> texts(activity.findViewById(R.id.tag_recycler)).contains("Прикурить авто"));
        // The price list is saved in the "sos_guard" preferences; the empty default keeps the
        // check false until it is written.
        await("the price text", () -> app.getSharedPreferences("sos_guard", 0).getString("price_list_text_raw", "")
                .contains("Прикуривание аккумулятора: от 1500 ₽"));
    }

    @Test
    public void guestSessionSavesTokenAndConnectsSocket() throws Exception {
        launch();
        // Waits until the guest user id is saved and the app's socket has connected.
        awaitGuest();
        assertNotNull(TokenStore.getAccessToken(app));
        Peer master = signUp(randomPhone(), "Иван");
        // Another account posts to the guest's user id; the text can only reach the screen through
        // the app's socket.
        master.call("POST", "chat/private/" + TokenStore.getUserId(app), new JSONObject().put("text", "Проверка связи"));
        // latestDialog stays null until some dialog is shown, so the null check comes first.
        await("the socket's message", () -> latestDialog() != null && texts(latestDialog().getWindow().getDecorView()).contains("Проверка связи"));
    }

    @Test
    public void menuOpensDrawerWithGuestItems() {
        launch();
        openDrawer();
        View items = activity.findViewById(R.id.menu_items_container);
        // A guest sees the account entry but no logout entry.
        assertTrue(texts(items).contains("👤 Личный кабинет"));
        assertFalse(texts(items).contains("🚪 Выйти"));
        assertTrue(texts(items).contains("🔧 Услуги и цены"));
    }

    @Test
    public void laterLaunchWithSavedGuestTokenShowsGuestMenu() throws Exception {
        // A guest token fetched directly from the server, read from its "token" key, is saved
        // before launch, so the app starts as a returning guest.
        TokenStore.saveAccessToken(app, call("POST", "auth/guest-token", null, new JSONObject()).getString("token"));
        String url = System.getProperty("dordavo.api.url");
        // The socket listens but never answers, so the app's requests hang; the menu must be built
        // from the saved token alone.
        try (ServerSocket silent = new ServerSocket(0)) { // the profile's answer has not come yet
            System.setProperty("dordavo.api.url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            launch();
            View items = activity.findViewById(R.id.menu_items_container);
            assertTrue(texts(items).contains("👤 Личный кабинет"));
            assertFalse(texts(items).contains("🚪 Выйти"));
        } finally {
            // The property is global to the JVM, so it is restored even on failure to keep later
            // tests on the real server.
            System.setProperty("dordavo.api.url", url);
        }
    }

    @Test
    public void loginSavesTokenLoadsProfileAndShowsAccountMenu() throws Exception {
        String phone = randomPhone();
        // The account exists before launch; the app then logs in to it through the UI.
        Peer account = signUp(phone, "Клиент");
        launch();
        awaitGuest();
        tapMenu("👤 Личный кабинет");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_login).getVisibility());
        EditText phoneField = activity.findViewById(R.id.login_phone);
        // Dropping "+7" leaves ten digits, which the mask formats; "+79123456789" gives
        // "9123456789" and then "+7(912) 345-67-89".
        phoneField.setText(phone.substring(2));
        assertEquals("+7(" + phone.substring(2, 5) + ") " + phone.substring(5, 8) + "-" + phone.substring(8, 10) + "-" + phone.substring(10),
                phoneField.getText().toString());
        ((EditText) activity.findViewById(R.id.login_password)).setText(PASSWORD);
        activity.findViewById(R.id.btn_login_submit).performClick();
        awaitToast("Успешный вход");
        // The saved token and id must equal those the sign-up returned for this phone.
        assertEquals(account.token, TokenStore.getAccessToken(app));
        assertEquals(account.id, TokenStore.getUserId(app));
        // Waits for the profile load that follows login to show the full phone.
        await("the profile", () -> phone.equals(((TextView) activity.findViewById(R.id.user_phone)).getText().toString()));
        assertEquals("КЛИЕНТ", ((TextView) activity.findViewById(R.id.client_status)).getText().toString());
        assertTrue(texts(activity.findViewById(R.id.menu_items_container)).contains("🚪 Выйти"));
        // A new account messages the logged-in account's id, and the dialog must show that text
        // after login.
        signUp(randomPhone(), "Иван").call("POST", "chat/private/" + account.id, new JSONObject().put("text", "Вы на связи?"));
        await("the account's socket", () -> latestDialog() != null && texts(latestDialog().getWindow().getDecorView()).contains("Вы на связи?"));
    }

    @Test
    public void registerCreatesTheAccount() throws Exception {
        String phone = randomPhone();
        launch();
        tapMenu("👤 Личный кабинет");
        // Switches from the login panel to the register panel.
        activity.findViewById(R.id.btn_goto_register).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_register).getVisibility());
        ((EditText) activity.findViewById(R.id.reg_phone)).setText(phone.substring(2));
        ((EditText) activity.findViewById(R.id.reg_password)).setText(PASSWORD);
        activity.findViewById(R.id.btn_register_submit).performClick();
        awaitToast("Регистрация успешна");
        await("the profile", () -> phone.equals(((TextView) activity.findViewById(R.id.user_phone)).getText().toString()));
        // A direct login with the same phone and password must return the token and id that
        // registration saved in the app.
        JSONObject login = call("POST", "client/auth/login", null, new JSONObject().put("phone", phone).put("password", PASSWORD));
        assertEquals(login.getString("access_token"), TokenStore.getAccessToken(app));
        assertEquals(login.getJSONObject("user").getLong("id"), TokenStore.getUserId(app));
    }

    @Test
    public void adminProfileShowsRoleToastAndReferralLinkInShare() throws Exception {
        // signUp falls back to login if this admin account already exists.
        Peer admin = signUp(ADMIN_PHONE, "Админ");
        // Saved before launch, so the app starts with the admin's token and loads that profile.
        TokenStore.saveAccessToken(app, admin.token);
        launch();
        awaitToast("Режим администратора активен");
        assertEquals("АДМИНИСТРАТОР", ((TextView) activity.findViewById(R.id.client_status)).getText().toString());
        assertEquals(ADMIN_PHONE, ((TextView) activity.findViewById(R.id.user_phone)).getText().toString());
        tapMenu(activity.getString(R.string.share_sos_button));
        // The chooser intent carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The expected text is share_sos_message formatted with a referral link that ends in the
        // admin's user id.
        assertEquals(activity.getString(R.string.share_sos_message, "https://sos-service.example/r/" + admin.id),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A signed-up client opens the app, and the account menu shows. */
    private void launchSignedIn() throws Exception {
        // Saves a fresh client's token and launches; the logout entry appearing shows that the
        // profile has loaded.
        TokenStore.saveAccessToken(app, signUp(randomPhone(), "Клиент").token);
        launch();
        await("the account menu", () -> texts(activity.findViewById(R.id.menu_items_container)).contains("🚪 Выйти"));
    }

    @Test
    public void logoutDropsTokenAndBringsBackGuestMenu() throws Exception {
        launchSignedIn();
        tapMenu("🚪 Выйти");
        assertEquals(null, TokenStore.getAccessToken(app));
        assertTrue(texts(activity.findViewById(R.id.menu_items_container)).contains("👤 Личный кабинет"));
        assertTrue(ShadowToast.showedToast("Вышли из аккаунта"));
    }

    @Test
    public void servicesCatalogueListsAllThenFiltersByChip() {
        launch();
        tapMenu("🔧 Услуги и цены");
        // The catalogue opens as the newest dialog, so its rows are searched in that dialog's
        // window.
        View sheet = latestDialog().getWindow().getDecorView();
        await("all services", () -> texts(sheet.findViewById(R.id.services_recycler)).contains("Прикуривание аккумулятора"));
        // The first card gives name, price and lead in that order, as ServiceAdapter binds them.
        assertEquals(List.of("Прикуривание аккумулятора", "1500 ₽", "Запустим двигатель за 15 минут"),
                texts(sheet.findViewById(R.id.services_recycler)).subList(0, 3));
        await("the chips", () -> withText(sheet.findViewById(R.id.category_chips), "Эвакуатор") != null);
        withText(sheet.findViewById(R.id.category_chips), "Эвакуатор").performClick();
        // After the chip is clicked, exactly one card's three texts must remain.
        await("the filtered list", () -> texts(sheet.findViewById(R.id.services_recycler))
                .equals(List.of("Эвакуация легкового авто", "4500 ₽", "По городу, до 3,5 т")));
    }

    @Test
    public void unlockRequestIsSent() {
        launch();
        tapMenu("🔓 Разблокировать SOS");
        // Confirming the dialog sends the unlock request.
        press(AlertDialog.BUTTON_POSITIVE);
        awaitToast("Запрос отправлен. Ожидайте решения администратора.");
    }

    @Test
    public void callOperatorDialsAndBecomeSpecialistOpensPage() {
        launch();
        tapMenu("📞 Позвонить оператору");
        // getNextStartedActivity returns started intents in order, so the second call gets the
        // page intent.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+70000000000", dial.getDataString());
        tapMenu("🛠️ Стать специалистом");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://sos-service.example/masters", view.getDataString());
    }

    @Test
    public void settingsRefuseShortPasswordAndAcceptLongerOne() throws Exception {
        launchSignedIn();
        // Tries a three-letter password and then a four-letter one; the test then expects one
        // refusal toast and one success toast.
        for (String password : new String[]{"abc", "abcd"}) {
            tapMenu("⚙️ Настройки");
            AlertDialog dialog = (AlertDialog) latestDialog();
            // The password goes into the first EditText in the settings dialog.
            first(dialog.getWindow().getDecorView(), EditText.class).setText(password);
            press(AlertDialog.BUTTON_POSITIVE);
        }
        assertTrue(ShadowToast.showedToast("Пароль слишком короткий"));
        assertTrue(ShadowToast.showedToast("Пароль успешно изменен"));
    }

    @Test
    public void historyMastersAndCarSayInDevelopment() throws Exception {
        launchSignedIn();
        // Each of the three entries must show its own toast, checked after all three taps.
        tapMenu("🕒 История заказов");
        tapMenu("👨‍🔧 Мои мастера");
        tapMenu("🚗 Моя машина");
        assertTrue(ShadowToast.showedToast("История заказов в разработке"));
        assertTrue(ShadowToast.showedToast("Мои мастера в разработке"));
        assertTrue(ShadowToast.showedToast("Моя машина в разработке"));
    }
}
