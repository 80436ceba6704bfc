/*
 * Drives MainActivity under Robolectric through the SOS flow while a second signed-up user, a
 * Peer, plays the specialist or admin through its calls and socket. The helpers build on one
 * another: sendSos sets master, chat and order, accept needs order's id, and agreeWithSpecialist
 * chains both and then idles five minutes. Every wait goes through await, which repeats a check
 * rather than sleeping a fixed time. Checks read the chat dialog's views by id and find map
 * markers by title.
 */
package com.dordavo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dordavo.client.data.TokenStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** The SOS call and what follows it: the reply, the specialist, the chat, the finish; and the coin rain. */
public class SosTest extends AppTest {
    /**
     * The system line the chat shows once an SOS goes out; waiting for it tells the chat dialog
     * apart from any other dialog.
     */
    private static final String SOS_SENT = "Ваш сигнал SOS отправлен. Ожидайте ответа специалиста в этом чате.";
    /**
     * Set by sendSos; each event string starts with the event name and a space, then the payload,
     * which is why the order is read with a substring.
     */
    private Peer master;
    /**
     * Captured once in sendSos, so title and chatTexts keep reading this dialog even when later
     * dialogs open on top.
     */
    private Dialog chat;
    private JSONObject order;

    /** A guest presses SOS in a category at a location, while a specialist's socket listens and tells where it is. */
    private void sendSos() throws Exception {
        // Listening for private_message as well lets later tests see the client's own messages and
        // the forwarded review among master.events.
        master = signUp(randomPhone(), "Иван").connect("new_order", "private_message");
        // The specialist reports 55.76, 37.62 before any order exists; acceptedSos expects the
        // "Мастер" marker at exactly this point after accept.
        master.socket.emit("locationUpdate", new JSONObject().put("lat", 55.76).put("lon", 37.62));
        launch();
        awaitGuest();
        chooseCategory("Эвакуатор");
        allowLocation(55.75, 37.61);
        // With a category and a location already set, this press sends at once instead of asking
        // for either.
        activity.findViewById(R.id.sos_button_container).performClick();
        await("the chat sheet", () -> latestDialog() != null && texts(latestDialog().getWindow().getDecorView()).contains(SOS_SENT));
        chat = latestDialog();
        await("the new order", () -> !master.events.isEmpty());
        // Taking the order out of the list leaves only later events, such as the client's
        // messages, for the tests to search.
        order = new JSONObject(master.events.remove(0).substring("new_order ".length()));
    }

    private void accept() throws Exception {
        // The specialist accepts over HTTP; the client only learns of it when the chat title names
        // the specialist.
        master.call("POST", "orders/" + order.getLong("id") + "/accept", new JSONObject());
        await("the specialist", () -> "Специалист Иван готов помочь!".equals(title()));
    }

    /** After an accepted SOS, five minutes pass, the client says they agreed, and the finish question shows. */
    private void agreeWithSpecialist() throws Exception {
        sendSos();
        accept();
        // Advances the main looper's clock; the agreement poll only appears after these five
        // minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        chat.findViewById(R.id.btn_poll_yes).performClick();
        await("the finish question", () -> chat.findViewById(R.id.finish_container).getVisibility() == View.VISIBLE);
    }

    private String title() {
        return ((TextView) chat.findViewById(R.id.chat_status_title)).getText().toString();
    }

    private List<String> chatTexts() {
        return texts(chat.findViewById(R.id.chat_messages_container));
    }

    /**
     * Skips overlays that are not markers and returns the first marker with this title, or null.
     */
    private Marker marker(String title) {
        for (Overlay overlay : ((MapView) activity.findViewById(R.id.sos_map)).getOverlays()) {
            if (overlay instanceof Marker && title.equals(((Marker) overlay).getTitle())) return (Marker) overlay;
        }
        return null;
    }

    private void awaitMarker(String title, double lat, double lon) {
        // Looks the marker up afresh on each check and compares with ==, so the position must
        // equal the sent numbers exactly.
        await(title + " at " + lat + "," + lon, () -> marker(title) != null
                && marker(title).getPosition().getLatitude() == lat && marker(title).getPosition().getLongitude() == lon);
    }

    @Test
    public void sosAsksForCategoryThenLocationThenSendsOrder() throws Exception {
        master = signUp(randomPhone(), "Иван").connect("new_order");
        launch();
        awaitGuest();
        // The first press has no category, so the tag list is animated and a snackbar asks for
        // one.
        activity.findViewById(R.id.sos_button_container).performClick();
        assertNotNull(activity.findViewById(R.id.tag_recycler).getAnimation());
        await("the snackbar", () -> withText(activity.getWindow().getDecorView(), "ВЫБЕРИТЕ КАТЕГОРИЮ УСЛУГИ!") != null);

        chooseCategory("Эвакуатор");
        // The second press has a category but no location yet, so it asks for fine location first.
        activity.findViewById(R.id.sos_button_container).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        allowLocation(55.75, 37.61);
        activity.findViewById(R.id.sos_button_container).performClick();
        await("the new order", () -> !master.events.isEmpty());
        JSONObject sent = new JSONObject(master.events.get(0).substring("new_order ".length()));
        assertEquals("Эвакуатор", sent.getString("category"));
        assertEquals(55.75, sent.getDouble("lat"), 0);
        // The guest from awaitGuest already has a user id, and the order must carry it.
        assertEquals(TokenStore.getUserId(app), sent.getLong("client_id"));
        await("the system message", () -> texts(latestDialog().getWindow().getDecorView()).contains(SOS_SENT));
        // The sos_guard preferences count one send.
        assertEquals(1, app.getSharedPreferences("sos_guard", 0).getInt("sos_count", 0));
        awaitMarker("Я", 55.75, 37.61);
    }

    @Test
    public void pollFindsTheReplyToTheSosSignal() throws Exception {
        sendSos();
        JSONArray feed = master.call("GET", "chat/messages?limit=20&offset=0", null).getJSONArray("items");
        // The newest feed item is the client's SOS signal.
        JSONObject signal = feed.getJSONObject(0);
        assertEquals(TokenStore.getUserId(app), signal.getLong("from_user_id"));
        // Instead of accepting, the specialist replies to the signal; the client must find the
        // reply by itself and change its title.
        master.call("POST", "chat/messages", new JSONObject().put("text", "Еду, буду через 20 минут").put("reply_to_id", signal.getLong("id")));
        await("the reply", () -> "Специалист найден!".equals(title()) && chatTexts().contains("Еду, буду через 20 минут"));
    }

    @Test
    public void closingTheScreenStopsThePoll() throws Exception {
        sendSos();
        // The private handler is read before the activity is destroyed, so its queue can still be
        // checked afterwards.
        Field field = MainActivity.class.getDeclaredField("pollHandler");
        field.setAccessible(true);
        Handler poll = (Handler) field.get(activity);
        controller.pause().stop().destroy();
        controller = null;
        for (int period = 0; period < 3; period++) { // each poll period, then time for its answer to land
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // A real sleep, because answers arrive on other threads and do not follow the looper's
            // virtual clock; idle then runs what they posted.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("a poll is still due", poll.hasMessages(0)); // a posted Runnable is a message with what 0
    }

    @Test
    public void acceptedSosShowsSpecialistOnMapThenAsksIfAgreed() throws Exception {
        sendSos();
        accept();
        // The greeting shows in the chat as soon as the accept lands.
        assertTrue(chatTexts().contains("Здравствуйте! Принял ваш вызов. Опишите ситуацию подробнее?"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sos_map_container).getVisibility());
        awaitMarker("Мастер", 55.76, 37.62);
        assertNotNull(marker("Я"));
        // Five minutes after accept the agreement poll becomes visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.poll_container).getVisibility());
    }

    @Test
    public void chatShowsMessagesTypingAndLinkAndSends() throws Exception {
        sendSos();
        accept();
        // The link carries mlat and mlon, and the client moves the specialist's marker to 55.77,
        // 37.63 from it.
        String link = "Я здесь: https://www.openstreetmap.org/?mlat=55.77&mlon=37.63#map=17/55.77/37.63";
        master.call("POST", "chat/private/" + TokenStore.getUserId(app), new JSONObject().put("text", link));
        await("the link", () -> chatTexts().contains(link));
        awaitMarker("Мастер", 55.77, 37.63);

        // The typing event carries the client's user id and shows in the title with the
        // specialist's name.
        master.socket.emit("typing", TokenStore.getUserId(app));
        await("typing", () -> "Иван печатает...".equals(title()));

        // Posting the same link again before a new message: once "Сейчас буду" has arrived, the
        // repeat has had time to arrive too, and the link must still show only once.
        master.call("POST", "chat/private/" + TokenStore.getUserId(app), new JSONObject().put("text", link));
        master.call("POST", "chat/private/" + TokenStore.getUserId(app), new JSONObject().put("text", "Сейчас буду"));
        await("the next message", () -> chatTexts().contains("Сейчас буду"));
        assertEquals(1, chatTexts().stream().filter(link::equals).count());

        ((EditText) chat.findViewById(R.id.chat_input_text)).setText("Синяя машина у въезда");
        chat.findViewById(R.id.chat_send_btn).performClick();
        // The text sent from the input comes back as one of the specialist's socket events.
        await("the sent message", () -> master.events.stream().anyMatch(e -> e.contains("Синяя машина у въезда")));
        assertTrue(chatTexts().contains("Синяя машина у въезда"));
    }

    @Test
    public void specialistLocationMovesMarker() throws Exception {
        sendSos();
        accept();
        // After accept, a location update on the socket moves the marker; no link is needed.
        master.socket.emit("locationUpdate", new JSONObject().put("lat", 55.78).put("lon", 37.64));
        awaitMarker("Мастер", 55.78, 37.64);
    }

    @Test
    public void finishAsksAmountAndReviewThenSendsLowRatingToSpecialist() throws Exception {
        agreeWithSpecialist();
        // Agreeing to finish opens a dialog that asks for the amount.
        chat.findViewById(R.id.btn_finish_yes).performClick();

        AlertDialog amount = (AlertDialog) latestDialog();
        // With the amount empty, the dialog refuses and shows a toast.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast("Введите цену"));
        // The amount dialog's first EditText is the price field.
        first(amount.getWindow().getDecorView(), EditText.class).setText("3000");
        press(AlertDialog.BUTTON_POSITIVE);

        AlertDialog review = (AlertDialog) latestDialog();
        ((RatingBar) review.findViewById(R.id.review_rating_bar)).setRating(2);
        // With rating 2 and no comment, the review is refused.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast("Напишите отзыв"));
        ((EditText) review.findViewById(R.id.review_comment_edit)).setText("Долго ехал");
        press(AlertDialog.BUTTON_POSITIVE);
        awaitToast("Заказ завершен! Благодарим за отзыв.");
        // The review reaches the specialist as a message with the stars and the comment.
        await("the review sent on", () -> master.events.stream().anyMatch(e -> e.contains("🔔 Клиент оставил отзыв 2★: Долго ехал")));
    }

    @Test
    public void finishNoHidesTheQuestion() throws Exception {
        agreeWithSpecialist();
        chat.findViewById(R.id.btn_finish_no).performClick();
        // Checked right after the click with no await, so the question hides at once.
        assertEquals(View.GONE, chat.findViewById(R.id.finish_container).getVisibility());
    }

    @Test
    public void coinRainCoinIsCollectedByTap() throws Exception {
        // Signed up with ADMIN_PHONE, so the coin-rain and coin-list calls are made as admin.
        Peer admin = signUp(ADMIN_PHONE, "Админ");
        launch();
        awaitGuest();
        ShadowChoreographer.setPaused(true); // frames wait for the clock, so the coin falls for seconds
        // One coin is asked for, so exactly one coin view should appear; its id is kept to find
        // its server record later.
        JSONArray coinIds = admin.call("POST", "admin/coin-rain", new JSONObject().put("count", 1)).getJSONArray("coinIds");
        FrameLayout coins = activity.findViewById(R.id.coin_container);
        await("a coin", () -> coins.getChildCount() == 1);
        assertTrue(ShadowToast.showedToast("Золотой дождь! Ловите монеты!"));
        coins.getChildAt(0).performClick();
        assertTrue(ShadowToast.showedToast("+1"));
        // A tap removes the coin view at once, before the server has answered.
        assertEquals(0, coins.getChildCount());
        await("the coin recorded", () -> {
            try {
                JSONArray all = admin.call("GET", "admin/coins", null).getJSONArray("items");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject coin = all.getJSONObject(i);
                    // Finds the tapped coin by id and checks that the server recorded the client
                    // as its collector.
                    if (coin.getLong("id") == coinIds.getLong(0)) return coin.optLong("collected_by") == TokenStore.getUserId(app);
                }
                return false;
            } catch (Exception e) {
                // Any failed call becomes an unchecked AssertionError, which the lambda is allowed
                // to throw.
                throw new AssertionError(e);
            }
        });
    }
}
