/*
 * Runs the client's single screen for asking roadside help, from the first request to the closing
 * review. The user picks a category, presses SOS and sends the current location to create an
 * order; a chat bottom sheet then opens and waits for a specialist. A specialist is found by
 * socket events or by polling the chat history every 5 seconds. The polling looks for a reply to
 * the SOS message and stops once masterId is positive. After that the sheet carries the chat, the
 * map markers, an agreement poll, a finish poll, an amount dialog and a review, all keyed by
 * currentOrderId and masterId. Around this flow sit guest-token setup, login and registration
 * panels in a drawer menu, a lockout kept in the "sos_guard" preferences, and a hidden admin
 * panel.
 */
package com.dordavo.client;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dordavo.client.data.TokenStore;
import com.dordavo.client.network.ApiClient;
import com.dordavo.client.network.ServiceItemDto;
import com.dordavo.client.network.SosCategoryDto;
import com.dordavo.client.network.model.AuthResponse;
import com.dordavo.client.network.model.LoginRequest;
import com.dordavo.client.network.model.PostChatMessageRequest;
import com.dordavo.client.network.model.RegisterRequest;
import com.dordavo.client.network.model.UserProfileResponse;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen state lives in plain fields shared by the socket listeners, Retrofit callbacks and
 * handler runnables. Retrofit on Android delivers enqueue callbacks on the main thread. The socket
 * listeners below hop there with runOnUiThread, so every read and write of these fields happens on
 * the UI thread.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Holds the id of the "SOS: category" chat message once postSosSignal stores it. The polling
     * loop accepts only history messages whose metadata reply_to_id equals this value, so while it
     * is -1 no reply can match.
     */
    private long lastSosMessageId = -1;
    /**
     * It is -1 until the create-order response or an sos_accepted event sets it. The poll and
     * finish requests narrow it to int before sending.
     */
    private long currentOrderId = -1; // ID текущего заказа клиента
    /**
     * The value -1 means no specialist is known yet. Any positive value stops the polling loop,
     * lets the send button post messages and lets low reviews be forwarded.
     */
    private long masterId = -1;
    /**
     * One handler on the main looper serves both the 5-second polling runnable and the delayed
     * agreement poll. sos_accepted clears all of its callbacks, which also cancels a pending
     * polling run.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    private MaterialButton sosButton;
    private View sosButtonContainer;
    private ProgressBar progressBar;
    private RecyclerView tagRecycler;
    private TagAdapter tagAdapter;
    private TextView footerText;

    private FusedLocationProviderClient fusedLocationClient;
    /**
     * A new dialog is built only when none is showing. Code that touches chat views therefore
     * checks isShowing first or calls showChatBottomSheet.
     */
    private BottomSheetDialog bottomSheetDialog;
    /**
     * It is looked up again from the current dialog on every addMessageToChat call, so it always
     * points into the sheet that is on screen.
     */
    private ViewGroup chatContainer;

    /**
     * This default is what the share text uses until loadUserProfile replaces it with the
     * account's referral link.
     */
    private String referralLink = "https://sos-service.example";
    /**
     * Set from the profile response. When true, a tap on the hidden corner zone opens the admin
     * panel at once instead of counting taps.
     */
    private boolean isAdminUser = false;

    // Элементы меню и карты
    private DrawerLayout drawerLayout;
    private MaterialButton menuButton;
    private NavigationView navView;
    private View mapContainer;
    private MapView sosMap;
    private Marker masterMarker;
    private Marker clientMarker;

    private View panelMainMenu;
    private View panelLogin;
    private View panelRegister;
    private LinearLayout menuItemsContainer;

    // --- WebSocket ---
    private Socket mSocket;

    /**
     * Moves the specialist marker only when the event's userId is the current masterId and a
     * specialist is known. Updates from anyone else are dropped.
     */
    private final Emitter.Listener onLocationUpdate = args -> {
        runOnUiThread(() -> {
            try {
                JSONObject data = (JSONObject) args[0];
                long senderId = data.optLong("userId", -1);

                if (senderId == masterId && masterId != -1) {
                    double lat = data.optDouble("lat", 0);
                    double lon = data.optDouble("lon", 0);
                    // A coordinate of exactly 0 is treated as absent, because optDouble falls back
                    // to 0 when the key is missing.
                    if (lat != 0 && lon != 0) {
                        updateMasterMarker(lat, lon);
                    }
                }
            } catch (Exception e) {
            }
        });
    };


    /**
     * Handles a specialist taking the order. It records the specialist and the order, writes a
     * greeting into the chat, places the map marker if coordinates came along, and schedules the
     * agreement poll.
     */
    private final Emitter.Listener onSosAccepted = args -> runOnUiThread(() -> {
        try {
            JSONObject data = (JSONObject) args[0];
            long mId = data.optLong("masterId", -1);
            // This is assigned before the masterId check, so an event without orderId leaves
            // currentOrderId at -1.
            currentOrderId = data.optLong("orderId", -1);
            String mName = data.optString("masterName", "Специалист");

            if (mId > 0) {
                masterId = mId;
                // If the sheet is not showing, this status update is skipped. The addMessageToChat
                // call on the next line then opens the sheet.
                updateBottomSheetStatus("Специалист " + mName + " готов помочь!");
                addMessageToChat(mName, "Здравствуйте! Принял ваш вызов. Опишите ситуацию подробнее?", mId);

                // Координаты если пришли сразу
                double mLat = data.optDouble("lat", 0);
                double mLon = data.optDouble("lon", 0);
                if (mLat != 0 && mLon != 0) {
                    updateMasterMarker(mLat, mLon);
                }

                // Clearing every pending callback here also stops the history polling loop from
                // running again. Only the poll below then remains scheduled.
                pollHandler.removeCallbacksAndMessages(null);
                // 5 * 60 * 1000 = 300000 ms, so the "did you agree" poll appears five minutes
                // after acceptance, provided the sheet is still open then.
                pollHandler.postDelayed(this::showAgreedPoll, 5 * 60 * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    });

    /**
     * Ignores a message with no sender or one whose sender is the stored user id, so the socket
     * echo of our own messages does not show up twice. Any other sender becomes the current
     * specialist, even when polling has not found one.
     */
    private final Emitter.Listener onNewPrivateMessage = args -> runOnUiThread(() -> {
        try {
            JSONObject data = (JSONObject) args[0];
            String text = data.optString("text", "");
            long fromId = data.optLong("from_user_id", -1);
            if (fromId == -1 || fromId == TokenStore.getUserId(MainActivity.this)) return;

            masterId = fromId;
            addMessageToChat("Специалист", text, fromId);

            // Парсим координаты из ссылки мастера (формат: ...mlat=LAT&mlon=LON#...)
            if (text.contains("openstreetmap.org")) {
                try {
                    String[] parts = text.split("mlat=");
                    String[] lonParts = parts[1].split("&mlon=");
                    double lat = Double.parseDouble(lonParts[0]);
                    double lon = Double.parseDouble(lonParts[1].split("#")[0]);
                    
                    updateMasterMarker(lat, lon);
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    });

    /**
     * Swaps the sheet title to "<name> typing" for 3 seconds and keeps the previous title in the
     * view's tag to restore it afterwards. The check that the title does not already contain the
     * typing word stops a second event from saving the typing text as the title to restore.
     */
    private final Emitter.Listener onTyping = args -> runOnUiThread(() -> {
        try {
            JSONObject data = (JSONObject) args[0];
            String name = data.optString("name", "Специалист");
            if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
                TextView title = bottomSheetDialog.findViewById(R.id.chat_status_title);
                if (title != null) {
                    String currentText = title.getText().toString();
                    if (!currentText.contains("печатает")) {
                        title.setText(name + " печатает...");
                        title.setTag(currentText);
                        title.postDelayed(() -> {
                            Object original = title.getTag();
                            if (original != null) title.setText(original.toString());
                        }, 3000);
                    }
                }
            }
        } catch (Exception ignored) {}
    });

    /**
     * Each id in the event's coinIds array becomes one falling coin. A malformed payload is
     * dropped without any coins.
     */
    private final Emitter.Listener onCoinRain = args -> runOnUiThread(() -> {
        try {
            JSONArray coinIds = ((JSONObject) args[0]).getJSONArray("coinIds");
            Toast.makeText(this, "Золотой дождь! Ловите монеты!", Toast.LENGTH_LONG).show();
            for (int i = 0; i < coinIds.length(); i++) {
                spawnCoin(coinIds.getInt(i));
            }
        } catch (Exception ignored) {}
    });

    /**
     * off() removes every listener from the old socket before it is discarded. Setting the field
     * to null makes the next initSocket build a fresh connection instead of returning early.
     */
    private void closeSocket() {
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket.off();
            mSocket = null;
        }
    }

    /**
     * Set while a private message request is in flight. Both sendMessageToMaster and the send
     * button check it, so only one message is posted at a time.
     */
    private boolean isMessageSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // osmdroid reads its configuration from the default preferences. This is done before
        // setContentView inflates the MapView.
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));
        setContentView(R.layout.activity_main);

        sosButtonContainer = findViewById(R.id.sos_button_container);
        progressBar = findViewById(R.id.sos_progress);
        tagRecycler = findViewById(R.id.tag_recycler);
        footerText = findViewById(R.id.sos_footer);
        mapContainer = findViewById(R.id.sos_map_container);
        sosMap = findViewById(R.id.sos_map);
        menuButton = findViewById(R.id.menu_button);
        panelMainMenu = findViewById(R.id.panel_main_menu);
        panelLogin = findViewById(R.id.panel_login);
        panelRegister = findViewById(R.id.panel_register);
        menuItemsContainer = findViewById(R.id.menu_items_container);

        // The masks are attached before setupMultiLevelMenu so both phone fields already start
        // with the +7( prefix when the panels first appear.
        setupPhoneMask(findViewById(R.id.login_phone));
        setupPhoneMask(findViewById(R.id.reg_phone));
        // This needs menuItemsContainer and the login and register panels, so it must stay after
        // the findViewById calls above.
        setupMultiLevelMenu();

        if (footerText != null) {
            footerText.setText(Html.fromHtml(getString(R.string.sos_footer_text), Html.FROM_HTML_MODE_COMPACT));
            footerText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The adapter must exist before loadCategories, whose callback fills it.
        setupTagRecycler();
        // The first ApiClient request in this method comes after this init. Moving an ApiClient
        // call above this line would use the client before it is initialised.
        ApiClient.init(this);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        if (sosButtonContainer != null) {
            sosButtonContainer.setOnClickListener(v -> handleSosClick());
            Animation pulse = AnimationUtils.loadAnimation(this, R.anim.pulse);
            sosButtonContainer.startAnimation(pulse);
        }

        drawerLayout = findViewById(R.id.drawer_layout);

        // Кнопка вызова меню
        if (menuButton != null) {
            menuButton.setOnClickListener(v -> {
                if (drawerLayout != null) {
                    showMainMenu(); // Используем плавное многоуровневое меню
                }
            });
        }

        // Categories load whether or not a token exists yet. ensureAuthenticated only starts a
        // guest-token request when no token is stored. The profile is requested only if a token
        // was already stored at this moment, so a brand-new guest gets no profile call here.
        loadCategories();
        ensureAuthenticated();
        if (TokenStore.getAccessToken(this) != null) {
            loadUserProfile();
        }
        // The transparent tap zone is added on top of the content view, so it sits above the
        // layout inflated earlier.
        setupAdminEntrance();
        loadPricesFromServer();
    }

    /**
     * Connects the socket on every return to the foreground, but only with a stored token. A
     * first-run guest is connected later, from the callback in ensureAuthenticated.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (TokenStore.getAccessToken(this) != null) {
            initSocket();
        }
    }

    /**
     * The socket is closed whenever the screen is no longer visible. No socket events reach the
     * chat while the app is in the background.
     */
    @Override
    protected void onStop() {
        super.onStop();
        closeSocket();
    }

    /**
     * Fills the referral link, admin flag, drawer header and signed-in menu from the server
     * profile. Any non-success reply or network failure rebuilds the guest menu instead.
     */
    private void loadUserProfile() {
        ApiClient.auth().getProfile().enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    AuthResponse auth = response.body();
                    if (auth.getUser() != null) {
                        referralLink = auth.getUser().getReferralLink();
                        isAdminUser = auth.getUser().isAdmin();
                        updateNavHeader(auth.getUser());
                        updateMenuItems(true); // Пользователь авторизован

                        if (isAdminUser) {
                            Toast.makeText(MainActivity.this, "Режим администратора активен", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    updateMenuItems(false);
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                updateMenuItems(false);
            }
        });
    }

    /**
     * A non-null profile shows the phone and a role label in the header and hides the guest logo.
     * A null profile swaps the two groups back.
     */
    private void updateNavHeader(UserProfileResponse user) {
        ImageView logoGuest = findViewById(R.id.logo_guest);
        View profileGroup = findViewById(R.id.profile_group);
        TextView phoneTxt = findViewById(R.id.user_phone);
        TextView statusTxt = findViewById(R.id.client_status);

        if (user != null) {
            // Авторизован
            if (logoGuest != null) logoGuest.setVisibility(View.GONE);
            if (profileGroup != null) profileGroup.setVisibility(View.VISIBLE);
            
            if (phoneTxt != null) phoneTxt.setText(user.getPhone());
            if (statusTxt != null) statusTxt.setText(user.isAdmin() ? "АДМИНИСТРАТОР" : "КЛИЕНТ");
        } else {
            // Гость
            if (logoGuest != null) logoGuest.setVisibility(View.VISIBLE);
            if (profileGroup != null) profileGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the whole list each time. removeAllViews first keeps repeated calls, from startup,
     * profile loads, login and logout, from stacking duplicate items. Signed-in items come first,
     * guest items otherwise, then the shared items in a fixed order.
     */
    private void updateMenuItems(boolean isAuthenticated) {
        menuItemsContainer.removeAllViews();

        if (isAuthenticated) {
            // Пункты для авторизованных пользователей
            addMenuItem("🕒 История заказов", 0, v -> showOrderHistory());
            addMenuItem("👨‍🔧 Мои мастера", 0, v -> showMyMasters());
            addMenuItem("🚗 Моя машина", 0, v -> showMyCar());
            addMenuItem("⚙️ Настройки", 0, v -> showSettings());
            addMenuItem("🚪 Выйти", 0, v -> performLogout());
        } else {
            // Пункты для гостей (Личный кабинет)
            addMenuItem("👤 Личный кабинет", 0, v -> {
                Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
                panelLogin.startAnimation(slideIn);
                panelLogin.setVisibility(View.VISIBLE);
            });
        }

        // Общие пункты (доступны всем)
        addMenuItem("🔧 Услуги и цены", 0, v -> showServicesCatalog());
        addMenuItem("📞 Позвонить оператору", 0, v -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+70000000000"))));
        addMenuItem("🛠️ Стать специалистом", 0, v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sos-service.example/masters"))));
        addMenuItem("🔓 Разблокировать SOS", 0, v -> showUnlockDialog());
        addMenuItem(getString(R.string.share_sos_button), R.drawable.ic_sos_launcher, v -> shareAppWithFriend());
    }

    /**
     * Clears the stored token and shows the guest menu and an empty phone placeholder. With no
     * token, the next onStart will not connect the socket, and the next onCreate asks for a guest
     * token.
     */
    private void performLogout() {
        TokenStore.saveAccessToken(this, null);
        updateMenuItems(false);
        TextView phoneTxt = findViewById(R.id.user_phone);
        if (phoneTxt != null) phoneTxt.setText("+7 (___) ___-__-__");
        Toast.makeText(this, "Вышли из аккаунта", Toast.LENGTH_SHORT).show();
    }

    private void showOrderHistory() { Toast.makeText(this, "История заказов в разработке", Toast.LENGTH_SHORT).show(); }
    private void showMyMasters() { Toast.makeText(this, "Мои мастера в разработке", Toast.LENGTH_SHORT).show(); }
    private void showMyCar() { Toast.makeText(this, "Моя машина в разработке", Toast.LENGTH_SHORT).show(); }

    /**
     * Checks only that the new password has at least 4 characters and then shows a success toast.
     * No request is made from this dialog.
     */
    private void showSettings() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint("Новый пароль");

        new AlertDialog.Builder(this)
                .setTitle("Смена пароля")
                .setView(input)
                .setPositiveButton("Сохранить", (d, w) -> {
                    String newPass = input.getText().toString();
                    if (newPass.length() < 4) {
                        Toast.makeText(this, "Пароль слишком короткий", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(this, "Пароль успешно изменен", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Stores the server's price_text string as is under a key in the "sos_guard" preferences. A
     * body without that field throws inside the try and nothing is saved.
     */
    private void loadPricesFromServer() {
        ApiClient.services().getPrices().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String priceText = response.body().get("price_text").getAsString();
                        // Сохраняем сырой текст прайса
                        getSharedPreferences("sos_guard", MODE_PRIVATE).edit().putString("price_list_text_raw", priceText).apply();
                    } catch (Exception ignored) {}
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    /**
     * Returns at once if a socket is already connected, so calling it again is harmless. A socket
     * that exists but is not connected is replaced by a new one.
     */
    private void initSocket() {
        if (mSocket != null && mSocket.connected()) return;

        String token = TokenStore.getAccessToken(this);
        if (token == null) return;

        try {
            IO.Options options = new IO.Options();
            // The access token travels as a URL query parameter, and only the websocket transport
            // is allowed, with no polling fallback.
            options.query = "token=" + token;
            options.transports = new String[]{"websocket"};
            // A JVM system property, if set, overrides the socket URL from the build config. A
            // malformed URL leaves mSocket null and the screen runs without live events.
            mSocket = IO.socket(System.getProperty("dordavo.socket.url", BuildConfig.SOCKET_URL), options);
        } catch (URISyntaxException e) {
            return;
        }

        // Strips any listeners already on this socket object for these events before adding them.
        // Each handler is then registered once, even if the object arrives with listeners
        // attached.
        mSocket.off("connect");
        mSocket.off("sos_accepted");
        mSocket.off("private_message");
        mSocket.off("typing");
        mSocket.off("locationUpdate");
        mSocket.off("COIN_RAIN_STARTED");

        mSocket.on("connect", args -> Log.d("SOS_CLIENT", "CONNECTED TO SERVER"));
        mSocket.on("sos_accepted", onSosAccepted);
        mSocket.on("private_message", onNewPrivateMessage);
        mSocket.on("typing", onTyping);
        mSocket.on("locationUpdate", onLocationUpdate);
        mSocket.on("COIN_RAIN_STARTED", onCoinRain);

        // The listeners are in place before connect, so no early event is missed.
        mSocket.connect();
    }


    /**
     * The specialist marker is created once and then only moved. The map is centred on it only the
     * first time the map container is made visible; later updates move the marker without taking
     * the camera away from where the user has panned.
     */
    private void updateMasterMarker(double lat, double lon) {
        if (sosMap == null) return;
        GeoPoint point = new GeoPoint(lat, lon);

        if (masterMarker == null) {
            masterMarker = new Marker(sosMap);
            masterMarker.setTitle("Мастер");
            masterMarker.setIcon(getResources().getDrawable(R.drawable.ic_car));
            masterMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            sosMap.getOverlays().add(masterMarker);
        }
        masterMarker.setPosition(point);

        if (mapContainer.getVisibility() != View.VISIBLE) {
            mapContainer.setVisibility(View.VISIBLE);
            sosMap.getController().setCenter(point);
        }
        sosMap.invalidate();
    }

    /**
     * The "me" marker is also created once. Unlike the specialist marker, every call re-centres
     * the map on the client, but it does not make the map container visible.
     */
    private void updateClientMarker(double lat, double lon) {
        if (sosMap == null) return;
        if (clientMarker == null) {
            clientMarker = new Marker(sosMap);
            clientMarker.setTitle("Я");
            sosMap.getOverlays().add(clientMarker);
        }
        clientMarker.setPosition(new GeoPoint(lat, lon));
        sosMap.getController().setCenter(new GeoPoint(lat, lon));
        sosMap.invalidate();
    }

    /**
     * Runs from the 5-minute delay set in onSosAccepted. It is skipped if the sheet is gone by
     * then, and the poll buttons are wired each time it is shown.
     */
    private void showAgreedPoll() {
        if (bottomSheetDialog == null || !bottomSheetDialog.isShowing()) return;
        View poll = bottomSheetDialog.findViewById(R.id.poll_container);
        if (poll != null) {
            poll.setVisibility(View.VISIBLE);
            bottomSheetDialog.findViewById(R.id.btn_poll_yes).setOnClickListener(v -> handlePollResponse(true));
            bottomSheetDialog.findViewById(R.id.btn_poll_no).setOnClickListener(v -> handlePollResponse(false));
        }
    }

    /**
     * "No" only hides the poll. "Yes" posts status "agreed" for the current order, and the finish
     * poll appears only after a successful reply; a failure shows nothing.
     */
    private void handlePollResponse(boolean agreed) {
        View poll = bottomSheetDialog.findViewById(R.id.poll_container);
        if (poll != null) poll.setVisibility(View.GONE);
        if (agreed) {
            JsonObject body = new JsonObject();
            body.addProperty("status", "agreed");
            ApiClient.services().updateOrderStatus((int)currentOrderId, body).enqueue(new Callback<JsonObject>() {
                @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (response.isSuccessful()) showFinishPoll();
                }
                @Override public void onFailure(Call<JsonObject> call, Throwable t) {}
            });
        }
    }

    /**
     * Shows the "is the help finished" question in the sheet. Both answers lead to finishOrder
     * with the matching flag.
     */
    private void showFinishPoll() {
        if (bottomSheetDialog == null || !bottomSheetDialog.isShowing()) return;
        View finishPoll = bottomSheetDialog.findViewById(R.id.finish_container);
        if (finishPoll == null) return;
        finishPoll.setVisibility(View.VISIBLE);

        bottomSheetDialog.findViewById(R.id.btn_finish_yes).setOnClickListener(v -> {
            finishOrder(true);
        });

        bottomSheetDialog.findViewById(R.id.btn_finish_no).setOnClickListener(v -> {
            finishOrder(false);
        });
    }

    /**
     * Starts the closing chain: amount dialog, then review dialog, then sendFinishOrder. A "not
     * finished" answer only hides the question, so nothing is sent.
     */
    private void finishOrder(boolean successful) {
        if (!successful) {
            // Помощь не завершена - просто скрываем вопрос
            View finishPoll = bottomSheetDialog.findViewById(R.id.finish_container);
            if (finishPoll != null) finishPoll.setVisibility(View.GONE);
            return;
        }

        // Помощь завершена - просим ввести сумму
        EditText amountInput = new EditText(this);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Nine digits at most means 999,999,999 is the largest value, below int's 2,147,483,647,
        // so parseInt below cannot overflow. The numeric input type keeps signs and other
        // characters out.
        amountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)}); // сумма умещается в int
        amountInput.setHint("Сумма в рублях");
        amountInput.setPadding(60, 40, 60, 40);

        AlertDialog amountDialog = new AlertDialog.Builder(this)
                .setTitle("Итоговая сумма")
                .setMessage("Введите сумму, которую вы заплатили специалисту")
                .setView(amountInput)
                .setCancelable(false)
                .setPositiveButton("ДАЛЕЕ", null) // Ставим null, чтобы не закрыть сразу
                .setNegativeButton("ОТМЕНА", null)
                .create();

        amountDialog.show();

        // getButton returns the button only after show(). Replacing its listener here swaps out
        // the default close-on-click, so an empty amount shows a toast while the dialog stays
        // open.
        amountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String amountStr = amountInput.getText().toString().trim();
            if (amountStr.isEmpty()) {
                Toast.makeText(this, "Введите цену", Toast.LENGTH_SHORT).show();
                return;
            }
            amountDialog.dismiss();
            showReviewDialog(Integer.parseInt(amountStr));
        });
    }

    /**
     * Same pattern as the amount dialog: the dialog cannot be cancelled, and the positive button
     * closes it only once the comment has text.
     */
    private void showReviewDialog(int amount) {
        View v = getLayoutInflater().inflate(R.layout.dialog_review, null);
        RatingBar ratingBar = v.findViewById(R.id.review_rating_bar);
        EditText commentEdit = v.findViewById(R.id.review_comment_edit);

        AlertDialog reviewDialog = new AlertDialog.Builder(this)
                .setTitle("Ваш отзыв")
                .setView(v)
                .setCancelable(false)
                .setPositiveButton("ЗАВЕРШИТЬ", null)
                .create();

        reviewDialog.show();
        Button btn = reviewDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setOnClickListener(view -> {
            // The cast truncates, so a 3.5-star rating is sent as 3.
            int rating = (int) ratingBar.getRating();
            String comment = commentEdit.getText().toString().trim();

            if (comment.isEmpty()) {
                Toast.makeText(this, "Напишите отзыв", Toast.LENGTH_SHORT).show();
                return;
            }
            reviewDialog.dismiss();
            sendFinishOrder(amount, rating, comment);
        });
    }

    /**
     * Posts the amount, rating and comment for currentOrderId and closes the sheet on success. A
     * rating of 3 or less is also sent to the specialist as a chat message; a 4 or 5 is not.
     */
    private void sendFinishOrder(int amount, int rating, String comment) {
        JsonObject body = new JsonObject();
        body.addProperty("isHelpSuccessful", true);
        body.addProperty("orderAmount", amount);
        body.addProperty("rating", rating);
        if (!comment.isEmpty()) body.addProperty("comment", comment);

        ApiClient.services().finishOrder((int)currentOrderId, body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(MainActivity.this, "Заказ завершен! Благодарим за отзыв.", Toast.LENGTH_LONG).show();
                    if (bottomSheetDialog != null) bottomSheetDialog.dismiss();

                    // Пересылаем отзыв мастеру ТОЛЬКО ЕСЛИ ОН НИЗКИЙ (3 ИЛИ МЕНЬШЕ)
                    if (masterId > 0 && rating <= 3) {
                        String mirroredMsg = "🔔 Клиент оставил отзыв " + rating + "★: " + (comment.isEmpty() ? "(без текста)" : comment);
                        sendMessageToMaster(mirroredMsg);
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Ошибка при закрытии заказа", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(MainActivity.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Adds one tappable coin that falls through the coin container. A tap removes it, shows "+1"
     * and reports the coin id over the socket; otherwise it is removed when the animation ends.
     */
    private void spawnCoin(int coinId) {
        FrameLayout container = findViewById(R.id.coin_container);
        if (container == null) return;

        final ImageView coin = new ImageView(this);
        coin.setImageResource(R.drawable.ic_coin);
        // 48 dp in pixels. For example, at density 2.0 the coin is 96 px square.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        // The left margin is chosen at random in [0, width - size), so the coin always fits
        // horizontally. Starting at -size places it just above the visible area.
        lp.leftMargin = (int) (Math.random() * (container.getWidth() - size));
        lp.topMargin = -size;
        coin.setLayoutParams(lp);

        container.addView(coin);

        coin.setOnClickListener(v -> {
            container.removeView(coin);
            Toast.makeText(this, "+1", Toast.LENGTH_SHORT).show();
            if (mSocket != null) mSocket.emit("coin_collected", coinId);
        });

        // It falls container height + size, so it leaves the bottom edge completely. The duration
        // is chosen at random between 3000 and 5000 ms.
        coin.animate()
            .translationY(container.getHeight() + size)
            .setDuration(3000 + (long)(Math.random() * 2000))
            .setInterpolator(new LinearInterpolator())
            .withEndAction(() -> container.removeView(coin))
            .start();
    }

    /**
     * Sets the sheet title, hides its spinner and shows the message input, so the user can type
     * once a search or a specialist is announced. It does nothing when the sheet is not showing.
     */
    private void updateBottomSheetStatus(String status) {
        if (bottomSheetDialog == null || !bottomSheetDialog.isShowing()) return;
        TextView title = bottomSheetDialog.findViewById(R.id.chat_status_title);
        ProgressBar pb = bottomSheetDialog.findViewById(R.id.chat_progress);
        if (title != null) title.setText(status);
        if (pb != null) pb.setVisibility(View.GONE);
        View input = bottomSheetDialog.findViewById(R.id.chat_input_container);
        if (input != null) input.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the sheet if needed, skips exact repeats, then adds a bubble styled by who sent it.
     * Everything runs through runOnUiThread, so it can also be called from non-UI threads.
     */
    private void addMessageToChat(String author, String text, long senderId) {
        runOnUiThread(() -> {
            if (bottomSheetDialog == null || !bottomSheetDialog.isShowing()) showChatBottomSheet();
            chatContainer = bottomSheetDialog.findViewById(R.id.chat_messages_container);
            if (chatContainer == null) return;

            String cleanNewText = text.trim();

            // Проверка на полные дубли (ТЕКСТ + ИМЯ)
            for (int i = 0; i < chatContainer.getChildCount(); i++) {
                View child = chatContainer.getChildAt(i);
                TextView existingText = child.findViewById(R.id.message_text);
                TextView existingAuthor = child.findViewById(R.id.message_author);

                // Texts are compared after trimming and ignoring case, so " Hello " matches
                // "hello". A repeat is dropped only when both bubbles are ours (our bubbles hide
                // the author) or the visible author name is identical.
                if (existingText != null && cleanNewText.equalsIgnoreCase(existingText.getText().toString().trim())) {
                    // Оба сообщения мои: в моих пузырях имя скрыто
                    boolean bothMe = senderId == TokenStore.getUserId(MainActivity.this)
                            && existingAuthor.getVisibility() == View.GONE;
                    // В пузыре показано то же имя автора
                    boolean sameAuthor = existingAuthor.getVisibility() == View.VISIBLE
                            && author.equals(existingAuthor.getText().toString());

                    if (bothMe || sameAuthor) {
                        return; // ПОЛНЫЙ ДУБЛЬ
                    }
                }
            }

            // Passing the container with attachToRoot false gives the card LinearLayout params,
            // which the cast below relies on to set left or right gravity.
            View bubbleView = getLayoutInflater().inflate(R.layout.item_chat_message, chatContainer, false);
            MaterialCardView card = bubbleView.findViewById(R.id.message_card);
            TextView authorText = bubbleView.findViewById(R.id.message_author);
            TextView textView = bubbleView.findViewById(R.id.message_text);
            TextView timeText = bubbleView.findViewById(R.id.message_time);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) card.getLayoutParams();
            // Our own messages are right-aligned and blue with no name. Everything else, including
            // system messages sent with id 0, is left-aligned and dark with the author in red.
            boolean isMe = (senderId == TokenStore.getUserId(MainActivity.this));

            if (isMe) {
                lp.gravity = Gravity.END;
                card.setCardBackgroundColor(Color.parseColor("#1976D2"));
                textView.setTextColor(Color.WHITE);
                authorText.setVisibility(View.GONE);
            } else {
                lp.gravity = Gravity.START;
                card.setCardBackgroundColor(Color.parseColor("#2A2A2A"));
                authorText.setVisibility(View.VISIBLE);
                authorText.setText(author);
                authorText.setTextColor(Color.parseColor("#FF0000"));
                textView.setTextColor(Color.WHITE);
            }

            textView.setText(text);
            // Only phone numbers become tappable. Links in the text stay plain text.
            Linkify.addLinks(textView, Linkify.PHONE_NUMBERS);
            // The time shown is the local time the bubble was added, not a server timestamp.
            timeText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));

            chatContainer.addView(bubbleView);
            ScrollView sv = bottomSheetDialog.findViewById(R.id.chat_messages_scroll);
            // Posting the scroll lets the new bubble be laid out first; without that, fullScroll
            // would stop one message short.
            if (sv != null) sv.post(() -> sv.fullScroll(View.FOCUS_DOWN));
        });
    }

    /**
     * Called for each new sheet. Sending requires a non-empty trimmed text and a known specialist;
     * otherwise the text stays in the field.
     */
    private void setupSendButton() {
        if (bottomSheetDialog == null) return;
        View sendBtn = bottomSheetDialog.findViewById(R.id.chat_send_btn);
        EditText editText = bottomSheetDialog.findViewById(R.id.chat_input_text);

        if (sendBtn != null) {
            sendBtn.setOnClickListener(v -> {
                if (isMessageSending) return; // текст остаётся в поле, пока уходит предыдущее сообщение
                String reply = editText.getText().toString().trim();
                if (!reply.isEmpty() && masterId > 0) {
                    sendMessageToMaster(reply);
                    editText.setText("");
                }
            });
        }

        if (editText != null) {
            // A typing event is sent to the specialist at most once every 2000 ms while text
            // changes, and only over a connected socket.
            editText.addTextChangedListener(new TextWatcher() {
                private long lastSent = 0;
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    long now = System.currentTimeMillis();
                    if (now - lastSent > 2000 && mSocket != null && mSocket.connected()) {
                        mSocket.emit("typing", masterId);
                        lastSent = now;
                    }
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }
    }

    /**
     * The message appears in the chat before the request finishes. After the server accepts it,
     * the same message is also emitted over the socket with the server id, or 0 if the reply has
     * none. A failure is logged for the admin panel and the flag is released either way.
     */
    private void sendMessageToMaster(String text) {
        if (masterId <= 0 || isMessageSending) return;
        isMessageSending = true;
        addMessageToChat("Я", text, TokenStore.getUserId(MainActivity.this));

        PostChatMessageRequest req = new PostChatMessageRequest(text);
        ApiClient.chat().postPrivateMessage(masterId, req).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                isMessageSending = false;
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        if (mSocket != null && mSocket.connected()) {
                            // ФОРМИРУЕМ ПРАВИЛЬНЫЙ ОБЪЕКТ ДЛЯ СОКЕТА
                            JSONObject socketMsg = new JSONObject();
                            socketMsg.put("id", response.body().has("id") ? response.body().get("id").getAsLong() : 0);
                            socketMsg.put("text", text);
                            socketMsg.put("from_user_id", TokenStore.getUserId(MainActivity.this));
                            socketMsg.put("to_user_id", masterId);
                            
                            mSocket.emit("private_message", socketMsg);
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                isMessageSending = false;
                Toast.makeText(MainActivity.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
                logNetworkError("postPrivateMessage", t.getMessage());
            }
        });
    }

    /**
     * Three horizontal rows that scroll sideways, filled with category chips by loadCategories.
     */
    private void setupTagRecycler() {
        tagAdapter = new TagAdapter();
        tagRecycler.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.HORIZONTAL));
        tagRecycler.setAdapter(tagAdapter);
    }

    /**
     * Keeps only non-blank names, trimmed. An empty list, an error reply or a network failure all
     * fall back to the five built-in categories.
     */
    private void loadCategories() {
        ApiClient.services().getSosCategories().enqueue(new Callback<List<SosCategoryDto>>() {
            @Override public void onResponse(Call<List<SosCategoryDto>> call, Response<List<SosCategoryDto>> response) {
                List<String> names = new ArrayList<>();
                if (response.isSuccessful() && response.body() != null) {
                    for (SosCategoryDto c : response.body()) {
                        if (c != null && c.name != null && !c.name.trim().isEmpty()) names.add(c.name.trim());
                    }
                }
                if (names.isEmpty()) addDefaultCategories(); else tagAdapter.setTags(names);
            }
            @Override public void onFailure(Call<List<SosCategoryDto>> call, Throwable t) { addDefaultCategories(); }
        });
    }

    private void addDefaultCategories() {
        tagAdapter.setTags(Arrays.asList("Запуск двигателя", "Замена колеса", "Подвоз топлива", "Эвакуатор", "Вскрытие авто"));
    }

    /**
     * Returns true, with a toast, while the last recorded SOS is still inside the lockout for the
     * current count. Lockouts are 30 min for 1, 2 h for 2, 24 h for 3 and 360 days for 4 or more.
     * The admin settings can switch the check off.
     */
    private boolean checkSosSpam() {
        SharedPreferences preferences = getSharedPreferences("sos_guard", MODE_PRIVATE);
        boolean isProtectionEnabled = preferences.getBoolean("spam_protection_enabled", true);
        if (!isProtectionEnabled) return false;

        long lastClickTime = preferences.getLong("last_sos_time", 0);
        int clicksCount = preferences.getInt("sos_count", 0);
        long currentTime = System.currentTimeMillis();
        long lockoutTime = 0;
        if (clicksCount == 0)
            return false;
        else if (clicksCount == 1)
            lockoutTime = 30 * 60 * 1000;
        else if (clicksCount == 2)
            lockoutTime = 2 * 60 * 60 * 1000;
        else if (clicksCount == 3)
            lockoutTime = 24 * 60 * 60 * 1000;
        else if (clicksCount >= 4)
            lockoutTime = 360L * 24 * 60 * 60 * 1000;
        // Пауза вдвое дольше блокировки обнуляет счетчик: редкие вызовы не копятся до блокировки на год
        if (currentTime - lastClickTime >= 2 * lockoutTime) {
            preferences.edit().putInt("sos_count", 0).apply();
            return false;
        }

        if (currentTime - lastClickTime < lockoutTime) {
            long diff = lockoutTime - (currentTime - lastClickTime);
            String timeMsg;
            // Integer division rounds down. For example, 5,400,000 ms left (1.5 h) is shown as 1
            // hour, and 90,000 ms as 1 minute.
            if (diff >= 24 * 3600 * 1000) timeMsg = (diff / (24 * 3600 * 1000)) + " дн.";
            else if (diff >= 3600 * 1000) timeMsg = (diff / (3600 * 1000)) + " час.";
            else timeMsg = (diff / (60 * 1000)) + " мин.";
            String msg = (clicksCount >= 4) ? "Вы заблокированы за спам на год!" : "Защита от спама! Попробуйте через " + timeMsg;
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * Stamps the time and adds one to the counter. It is called only after the server has created
     * an order, so failed attempts do not count towards a lockout.
     */
    private void recordSosClick() {
        SharedPreferences prefs = getSharedPreferences("sos_guard", MODE_PRIVATE);
        int count = prefs.getInt("sos_count", 0);
        prefs.edit().putLong("last_sos_time", System.currentTimeMillis()).putInt("sos_count", count + 1).apply();
    }

    /**
     * The checks run in a fixed order: a category must be chosen, the spam check must pass, and
     * fine location must be granted. Without the permission, it is requested with code 1001 and
     * this click sends nothing.
     */
    private void handleSosClick() {
        if (tagAdapter.getSelectedTag() == null) {
            if (tagRecycler != null) {
                tagRecycler.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                Snackbar snackbar = Snackbar.make(tagRecycler, "ВЫБЕРИТЕ КАТЕГОРИЮ УСЛУГИ!", Snackbar.LENGTH_LONG);
                View snackBarView = snackbar.getView();
                snackBarView.setBackgroundColor(Color.RED);
                // The Snackbar's own text view is restyled to large, bold, centred white text on
                // red.
                TextView textView = snackBarView.findViewById(com.google.android.material.R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(18);
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                snackbar.show();
            }
            return;
        }
        if (checkSosSpam()) return;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
            return;
        }
        sendSosRequest();
    }

    /**
     * Shows the spinner and disables the button until the outcome is known. Every failure path
     * below turns them back. The permission is checked again because the location calls need it at
     * the point of the call.
     */
    private void sendSosRequest() {
        progressBar.setVisibility(View.VISIBLE);
        if (sosButtonContainer != null) sosButtonContainer.setEnabled(false);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            progressBar.setVisibility(View.GONE);
            if (sosButtonContainer != null) sosButtonContainer.setEnabled(true);
            return;
        }

        // A fresh high-accuracy fix is tried first. If it comes back null, the last known location
        // is used, and only if that is also null does the user see an error.
        fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).addOnSuccessListener(location -> {
            if (location != null) performSosWithLocation(location.getLatitude(), location.getLongitude());
            else {
                fusedLocationClient.getLastLocation().addOnSuccessListener(lastLoc -> {
                    if (lastLoc != null) performSosWithLocation(lastLoc.getLatitude(), lastLoc.getLongitude());
                    else {
                        progressBar.setVisibility(View.GONE);
                        if (sosButtonContainer != null) sosButtonContainer.setEnabled(true);
                        Toast.makeText(this, "Не удалось определить местоположение", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).addOnFailureListener(e -> {
            progressBar.setVisibility(View.GONE);
            if (sosButtonContainer != null) sosButtonContainer.setEnabled(true);
            Toast.makeText(this, "Ошибка GPS: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Opens the chat sheet and marks the client on the map before the server answers. On success
     * it records the click, keeps the order id, announces the search and posts the SOS chat
     * message that polling will watch.
     */
    private void performSosWithLocation(double lat, double lon) {
        String tag = tagAdapter.getSelectedTag();
        JsonObject sosBody = new JsonObject();
        sosBody.addProperty("lat", lat);
        sosBody.addProperty("lon", lon);
        sosBody.addProperty("category", tag);
        sosBody.addProperty("addressText", "Уточняется...");
        // The sheet opens before the request. The updateBottomSheetStatus call in the callback
        // needs it to be showing.
        showChatBottomSheet();
        updateClientMarker(lat, lon);

        ApiClient.services().createSosOrder(sosBody).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                progressBar.setVisibility(View.GONE);
                if (sosButtonContainer != null) sosButtonContainer.setEnabled(true);
                if (response.isSuccessful() && response.body() != null) {
                    recordSosClick();
                    currentOrderId = response.body().get("id").getAsLong();
                    updateBottomSheetStatus("Ищем свободного специалиста...");
                    addMessageToChat("Система", "Ваш сигнал SOS отправлен. Ожидайте ответа специалиста в этом чате.", 0);
                    postSosSignal(tag);
                } else Toast.makeText(MainActivity.this, R.string.sos_error, Toast.LENGTH_SHORT).show();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                if (sosButtonContainer != null) sosButtonContainer.setEnabled(true);
                Toast.makeText(MainActivity.this, R.string.sos_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Polling starts whether this post succeeds or fails. On failure lastSosMessageId keeps its
     * old value, so no reply can match a new request.
     */
    private void postSosSignal(String tag) {
        ApiClient.chat().postSosSignal(new PostChatMessageRequest("SOS: " + tag)).enqueue(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) lastSosMessageId = response.body().get("id").getAsLong();
                startPollingResponses();
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) { startPollingResponses(); }
        });
    }

    /**
     * Sheets are not stacked: an open sheet is reused. A new one gets a fresh send button and is
     * forced to 80% of the screen height, both as the peek and as the sheet height. For example, a
     * 2400 px screen gives 1920 px.
     */
    private void showChatBottomSheet() {
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing())
            return;
        bottomSheetDialog = new BottomSheetDialog(this);
        View v = getLayoutInflater().inflate(R.layout.layout_sos_chat, null);
        bottomSheetDialog.setContentView(v);
        chatContainer = v.findViewById(R.id.chat_messages_container);
        setupSendButton();
        View bs = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bs != null) {
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bs);
            behavior.setPeekHeight((int) (getResources().getDisplayMetrics().heightPixels * 0.80));
            bs.getLayoutParams().height = (int) (getResources().getDisplayMetrics().heightPixels * 0.80);
        }
        bottomSheetDialog.show();
    }

    /**
     * Checks the latest chat history every 5000 ms, with arguments 20 and 0, for a message whose
     * reply_to_id is the SOS message and whose sender is not us. It stops once a specialist is
     * known, from here or from a socket event, or once the activity is destroyed.
     */
    private void startPollingResponses() {
        // Массив нужен, чтобы повторно запланировать этот же Runnable из колбэка
        Runnable[] pollRunnable = new Runnable[1];
        pollRunnable[0] = new Runnable() {
            @Override
            public void run() {
                if (masterId > 0) {
                    return;
                }
                if (isDestroyed()) return; // экран закрыт: опрос прекращается
                ApiClient.chat().getDialogueHistory(20, 0).enqueue(new Callback<List<JsonObject>>() {
                    @Override
                    public void onResponse(Call<List<JsonObject>> call, Response<List<JsonObject>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            try {
                                List<JsonObject> messages = response.body();
                                for (JsonObject m : messages) {
                                    if (m.has("metadata") && !m.get("metadata").isJsonNull()) {
                                        JsonObject meta = m.getAsJsonObject("metadata");
                                        if (meta.has("reply_to_id") && meta.get("reply_to_id").getAsLong() == lastSosMessageId) {
                                            long mId = m.get("from_user_id").getAsLong();
                                            if (mId != TokenStore.getUserId(MainActivity.this)) {
                                                masterId = mId;
                                                updateBottomSheetStatus("Специалист найден!");
                                                addMessageToChat("Специалист", m.get("text").getAsString(), mId);
                                                // Returning here skips the reschedule below, so the
                                                // loop ends on the first match.
                                                return;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // Checked again because a socket event may have set masterId while this
                        // request was in flight.
                        if (masterId <= 0) {
                            pollHandler.postDelayed(pollRunnable[0], 5000);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<JsonObject>> call, Throwable t) {
                        // Network failures keep retrying every 5 seconds, with no limit on the
                        // number of tries.
                        pollHandler.postDelayed(pollRunnable[0], 5000);
                    }
                });
            }
        };
        pollHandler.postDelayed(pollRunnable[0], 5000);
    }

    /**
     * Gets a guest token only when none is stored. It saves the token and, if present, the user
     * id, then connects the socket straight away, since onStart ran before a token existed.
     */
    private void ensureAuthenticated() {
        if (TokenStore.getAccessToken(this) == null) {
            ApiClient.auth().getGuestToken().enqueue(new Callback<AuthResponse>() {
                @Override
                public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        TokenStore.saveAccessToken(MainActivity.this, response.body().getToken());
                        if (response.body().getUser() != null) {
                            TokenStore.saveUserId(MainActivity.this, response.body().getUser().getId());
                        }
                        initSocket();
                    }
                }
                @Override public void onFailure(Call<AuthResponse> call, Throwable t) {}
            });
        }
    }

    /**
     * Adds an invisible 200 x 200 px view in the top-right corner over the content. Admins open
     * the panel with one tap; others need 7 taps, each within 500 ms of the last, before the code
     * prompt appears.
     */
    private void setupAdminEntrance() {
        View adminZone = new View(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(200, 200);
        lp.gravity = Gravity.END | Gravity.TOP;
        adminZone.setLayoutParams(lp);
        adminZone.setBackgroundColor(Color.TRANSPARENT);
        ((ViewGroup) findViewById(android.R.id.content)).addView(adminZone);

        adminZone.setOnClickListener(v -> {
            if (isAdminUser) {
                showAdminPanel();
            } else {
                long now = System.currentTimeMillis();
                // A gap of more than 500 ms restarts the count, so only a quick burst of taps
                // reaches 7.
                if (now - lastAdminTapTime > 500) adminTapCount = 0;
                adminTapCount++;
                lastAdminTapTime = now;
                if (adminTapCount >= 7) {
                    adminTapCount = 0;
                    showAdminLogin();
                }
            }
        });
    }

    /**
     * Opens the admin panel when the entered text equals the fixed code string in the comparison
     * below; any other input gives an error toast.
     */
    private void showAdminLogin() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle("Вход для Администратора").setMessage("Введите секретный код").setView(input)
            .setPositiveButton("Войти", (dialog, which) -> {
                if (input.getText().toString().equals("ADMIN_CODE_PLACEHOLDER")) showAdminPanel();
                else Toast.makeText(this, "Неверный код", Toast.LENGTH_SHORT).show();
            }).show();
    }

    private int adminTapCount = 0;
    private long lastAdminTapTime = 0;

    /**
     * Newest entries go first, and the list is capped at 20 by dropping the oldest. The only
     * caller is the chat message failure handler.
     */
    private final List<String> networkLogs = new ArrayList<>();
    private void logNetworkError(String api, String error) {
        String time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        networkLogs.add(0, "[" + time + "] " + api + ": " + error);
        if (networkLogs.size() > 20) networkLogs.remove(networkLogs.size() - 1);
    }

    /**
     * Maps navigation item ids to the same actions the custom menu offers, such as the catalog,
     * dialer, specialist page and unlock dialog.
     */
    private void handleNavigation(int itemId) {
        if (itemId == R.id.nav_profile) Toast.makeText(this, "Профиль в разработке", Toast.LENGTH_SHORT).show();
        else if (itemId == R.id.nav_history) Toast.makeText(this, "История в разработке", Toast.LENGTH_SHORT).show();
        else if (itemId == R.id.nav_price) showServicesCatalog();
        else if (itemId == R.id.nav_call) startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+70000000000")));
        else if (itemId == R.id.nav_be_master) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sos-service.example/be-master")));
        else if (itemId == R.id.nav_unlock) showUnlockDialog();
        else if (itemId == R.id.nav_feedback) Toast.makeText(this, "Отзывы в разработке", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the device id, the stored SOS counter and the collected network errors. "No logs yet"
     * appears when there are none.
     */
    private void showAdminPanel() {
        SharedPreferences prefs = getSharedPreferences("sos_guard", MODE_PRIVATE);
        int count = prefs.getInt("sos_count", 0);
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        boolean spamEnabled = prefs.getBoolean("spam_protection_enabled", true);
        StringBuilder logs = new StringBuilder();
        for (String log : networkLogs) logs.append(log).append("\n");
        if (logs.length() == 0) logs.append("Логов пока нет.");
        new AlertDialog.Builder(this).setTitle("🛡️ Админ-панель")
            .setMessage("Device ID: " + deviceId + "\nНажатий SOS: " + count + "\n\nПоследние ошибки:\n" + logs.toString())
            .setNegativeButton("Настройки защиты", (d, w) -> showProtectionSettings())
            .setPositiveButton("Закрыть", null).show();
    }

    /**
     * The neutral button flips the spam-protection flag that checkSosSpam reads. The reset button
     * zeroes both the counter and the last time, so the next SOS is never blocked.
     */
    private void showProtectionSettings() {
        SharedPreferences prefs = getSharedPreferences("sos_guard", MODE_PRIVATE);
        boolean isEnabled = prefs.getBoolean("spam_protection_enabled", true);
        new AlertDialog.Builder(this).setTitle("Защита от спама").setMessage("Текущий статус: " + (isEnabled ? "ВКЛ" : "ВЫКЛ"))
            .setNeutralButton(isEnabled ? "ВЫКЛ Защиту" : "ВКЛ Защиту", (d, w) -> {
                prefs.edit().putBoolean("spam_protection_enabled", !isEnabled).apply();
                Toast.makeText(this, "Защита " + (!isEnabled ? "включена" : "выключена"), Toast.LENGTH_SHORT).show();
            }).setNegativeButton("Сбросить мой счетчик", (d, w) -> {
                prefs.edit().putInt("sos_count", 0).putLong("last_sos_time", 0).apply();
                Toast.makeText(this, "Счетчик сброшен", Toast.LENGTH_SHORT).show();
            }).setPositiveButton("Назад", (d, w) -> showAdminPanel()).show();
    }

    private void setupMultiLevelMenu() {
        updateMenuItems(false); // сохранённый токен может быть гостевым: вход подтверждает loadUserProfile
        
        // The back buttons only hide the sliding panels; the drawer with the menu list stays open
        // underneath.
        findViewById(R.id.btn_back_to_menu).setOnClickListener(v -> panelLogin.setVisibility(View.GONE));
        findViewById(R.id.btn_back_to_login).setOnClickListener(v -> panelRegister.setVisibility(View.GONE));
        
        findViewById(R.id.btn_goto_register).setOnClickListener(v -> {
            Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            panelRegister.startAnimation(slideIn);
            panelRegister.setVisibility(View.VISIBLE);
        });
        
        findViewById(R.id.btn_login_submit).setOnClickListener(v -> performLogin());
        findViewById(R.id.btn_register_submit).setOnClickListener(v -> performRegister());
    }

    /**
     * Sends the phone as digits with a leading plus, plus the password. On success it stores the
     * account token, switches the user id and socket to the account, closes the login panel and
     * reloads the profile.
     */
    private void performLogin() {
        EditText phoneField = findViewById(R.id.login_phone);
        EditText passField = findViewById(R.id.login_password);
        
        String phoneRaw = phoneField.getText().toString();
        String password = passField.getText().toString();
        
        // A full mask such as "+7(900) 123-45-67" is 17 characters, so this check rejects a number
        // that is still mostly empty.
        if (phoneRaw.length() < 16) { // Проверка длины маски
            Toast.makeText(this, "Введите корректный номер", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Очищаем номер от скобок и пробелов для отправки на сервер
        // Оставляем только цифры и +
        String cleanPhone = phoneRaw.replaceAll("[^\\d+]", "");

        LoginRequest loginReq = new LoginRequest(cleanPhone, password);
        
        ApiClient.auth().login(loginReq).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The login reply's access token is stored before useAccount runs, so the
                    // reconnecting socket and the profile request use the account token, not the
                    // guest one.
                    TokenStore.saveAccessToken(MainActivity.this, response.body().getAccessToken());
                    useAccount(response.body());
                    panelLogin.setVisibility(View.GONE);
                    showMainMenu();
                    loadUserProfile();
                    updateMenuItems(true);
                    Toast.makeText(MainActivity.this, "Успешный вход", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "Ошибка входа", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                Toast.makeText(MainActivity.this, "Ошибка сети: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Аккаунт заменяет гостя: его id для своих сообщений, сокет переподключается с новым токеном
    private void useAccount(AuthResponse auth) {
        if (auth.getUser() != null) TokenStore.saveUserId(this, auth.getUser().getId());
        // The old socket is closed first, because initSocket returns early while a socket is still
        // connected and would keep the guest token.
        closeSocket();
        initSocket();
    }

    /**
     * Same flow as performLogin against the register endpoint. It closes both the register panel
     * and the login panel below it.
     */
    private void performRegister() {
        EditText phoneField = findViewById(R.id.reg_phone);
        EditText passField = findViewById(R.id.reg_password);
        
        String phoneRaw = phoneField.getText().toString();
        String password = passField.getText().toString();
        
        if (phoneRaw.length() < 16) {
            Toast.makeText(this, "Введите корректный номер", Toast.LENGTH_SHORT).show();
            return;
        }

        String cleanPhone = phoneRaw.replaceAll("[^\\d+]", "");

        RegisterRequest regReq = new RegisterRequest(cleanPhone, password);

        ApiClient.auth().register(regReq).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    TokenStore.saveAccessToken(MainActivity.this, response.body().getAccessToken());
                    useAccount(response.body());
                    panelRegister.setVisibility(View.GONE);
                    panelLogin.setVisibility(View.GONE);
                    showMainMenu();
                    loadUserProfile();
                    updateMenuItems(true);
                    Toast.makeText(MainActivity.this, "Регистрация успешна", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "Ошибка регистрации", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                Toast.makeText(MainActivity.this, "Ошибка сети: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Keeps the field in the form "+7(XXX) XXX-XX-XX" by rebuilding the text from its digits after
     * every edit. The caret always goes back to the end.
     */
    private void setupPhoneMask(EditText editText) {
        if (editText == null) return;
        editText.setText("+7(");
        editText.setSelection(editText.getText().length());

        editText.addTextChangedListener(new TextWatcher() {
            private boolean isUpdating = false;
            private final String mask = "+7(###) ###-##-##";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // setText below fires this watcher again. The flag turns that nested call into a
                // no-op instead of endless recursion.
                if (isUpdating) return;
                isUpdating = true;

                String digits = s.toString().replaceAll("[^\\d]", "");
                // Removes the country-code 7 that the prefix itself adds. For example, "+7(9001"
                // gives digits "79001", then "9001", and the text becomes "+7(900) 1". Digits past
                // the tenth are dropped.
                if (digits.startsWith("7")) digits = digits.substring(1);
                
                StringBuilder formatted = new StringBuilder("+7(");
                for (int i = 0; i < digits.length() && i < 10; i++) {
                    if (i == 3) formatted.append(") ");
                    if (i == 6) formatted.append("-");
                    if (i == 8) formatted.append("-");
                    formatted.append(digits.charAt(i));
                }

                editText.setText(formatted.toString());
                editText.setSelection(formatted.length());
                isUpdating = false;
            }
        });
    }

    /**
     * An icon resource of 0 hides the icon view, so only items with a real drawable show one.
     */
    private void addMenuItem(String title, int iconRes, View.OnClickListener listener) {
        View itemView = getLayoutInflater().inflate(R.layout.menu_item_custom, menuItemsContainer, false);
        TextView text = itemView.findViewById(R.id.menu_item_text);
        ImageView icon = itemView.findViewById(R.id.menu_item_icon);

        text.setText(title);
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }

        itemView.setOnClickListener(listener);
        menuItemsContainer.addView(itemView);
    }

    /**
     * Always opens the drawer at its top level, with the login and register panels hidden,
     * whatever state it was left in.
     */
    private void showMainMenu() {
        drawerLayout.openDrawer(Gravity.END);
        panelLogin.setVisibility(View.GONE);
        panelRegister.setVisibility(View.GONE);
    }

    // Показать каталог услуг с ценами
    private void showServicesCatalog() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_services_catalog, null);
        dialog.setContentView(view);

        RecyclerView recyclerView = view.findViewById(R.id.services_recycler);
        ProgressBar loader = view.findViewById(R.id.services_loader);
        ChipGroup filterGroup = view.findViewById(R.id.category_chips);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ServiceAdapter adapter = new ServiceAdapter(new ArrayList<>());
        recyclerView.setAdapter(adapter);

        // Загружаем все услуги по умолчанию
        loadServices(null, adapter, loader);

        // Настраиваем фильтры по категориям
        ApiClient.services().getSosCategories().enqueue(new Callback<List<SosCategoryDto>>() {
            @Override
            public void onResponse(Call<List<SosCategoryDto>> call, Response<List<SosCategoryDto>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    filterGroup.removeAllViews();

                    Chip allChip = new Chip(MainActivity.this);
                    allChip.setText("Все");
                    allChip.setCheckable(true);
                    allChip.setChecked(true);
                    allChip.setOnClickListener(v -> loadServices(null, adapter, loader));
                    filterGroup.addView(allChip);

                    for (SosCategoryDto cat : response.body()) {
                        Chip chip = new Chip(MainActivity.this);
                        chip.setText(cat.name);
                        chip.setCheckable(true);
                        chip.setTextColor(Color.WHITE);
                        chip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor("#333333")));
                        chip.setOnClickListener(v -> loadServices(cat.name, adapter, loader));
                        filterGroup.addView(chip);
                    }
                }
            }
            @Override public void onFailure(Call<List<SosCategoryDto>> call, Throwable t) {}
        });

        dialog.show();
    }

    /**
     * Accepts either a top-level JSON array or an object holding a "services" array. Any other
     * shape leaves the list unchanged, and the spinner is hidden whether the call succeeds or
     * fails.
     */
    private void loadServices(String category, ServiceAdapter adapter, ProgressBar loader) {
        loader.setVisibility(View.VISIBLE);
        ApiClient.services().getServices(category).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                loader.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null) {
                    JsonElement element = response.body();
                    JsonArray arr = null;
                    
                    if (element.isJsonArray()) {
                        arr = element.getAsJsonArray();
                    } else if (element.isJsonObject()) {
                        JsonObject obj = element.getAsJsonObject();
                        if (obj.has("services")) {
                            arr = obj.getAsJsonArray("services");
                        }
                    }

                    if (arr != null) {
                        // Конвертируем через Gson в список DTO
                        List<ServiceItemDto> list = new Gson().fromJson(arr, new TypeToken<List<ServiceItemDto>>(){}.getType());
                        adapter.updateData(list);
                    }
                }
            }
            @Override public void onFailure(Call<JsonElement> call, Throwable t) {
                loader.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, "Ошибка загрузки", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Диалог разблокировки при спаме
    private void showUnlockDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Разблокировка SOS")
                .setMessage("Если вы заблокированы за частые нажатия, вы можете отправить запрос на разблокировку. Администратор проверит ваш профиль и примет решение.")
                .setPositiveButton("Отправить запрос", (d, w) -> sendUnlockRequest())
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Sends the device's ANDROID_ID with a fixed reason text. The result is shown only as a toast;
     * no local counter is reset here.
     */
    private void sendUnlockRequest() {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        JsonObject body = new JsonObject();
        body.addProperty("device_id", deviceId);
        body.addProperty("reason", "Запрос на разблокировку из приложения");

        ApiClient.services().sendUnlockRequest(body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(MainActivity.this, "Запрос отправлен. Ожидайте решения администратора.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, "Ошибка отправки запроса", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(MainActivity.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * share_sos_message is used as a format string with the link as its argument. The default link
     * stands in when the profile gave a null or empty referral link.
     */
    private void shareAppWithFriend() {
        String shareLink = (referralLink == null || referralLink.isEmpty()) ? "https://sos-service.example" : referralLink;
        String shareMessage = String.format(getString(R.string.share_sos_message), shareLink);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_sos_button)));
    }
}
