/*
 * Sends JSON requests to one fixed base URL and hands the parsed reply to an ApiCallback. get and
 * post only choose the method and the body, and both go through requisitar. A reply counts as an
 * error when the request throws, when the body is not a JSON object, or when it carries sucesso
 * set to false.
 */
package com.alsalia.passageiro;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ApiClient {

    /**
     * Each endpoint is appended to this string as it is; for example "passageiro-cadastro.php" is
     * requested at this base followed by that name.
     */
    private static final String API_URL = "https://app.rideapp.example/api/";

    public interface ApiCallback {
        void onSuccess(JSONObject response);
        void onError(String erro);
    }

    public static void get(String endpoint, ApiCallback callback) {
        requisitar("GET", endpoint, null, callback);
    }

    public static void post(String endpoint, JSONObject body, ApiCallback callback) {
        requisitar("POST", endpoint, body, callback);
    }

    // A requisicao roda numa thread propria; os callbacks voltam para a thread principal.
    private static void requisitar(String metodo, String endpoint, JSONObject body, ApiCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                URL url = new URL(API_URL + endpoint);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod(metodo);
                // Both timeouts are 10 seconds. Hitting either one throws, and the catch below
                // reports it through onError.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                if (body != null) {
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);
                    OutputStream os = conn.getOutputStream();
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    os.close();
                }

                // HttpURLConnection throws here for HTTP error statuses such as 404 or 500. Those
                // replies therefore arrive as onError with the exception message, not with the
                // body.
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, which does not affect the JSON that is
                    // parsed.
                    response.append(line);
                }
                reader.close();

                JSONObject resp = new JSONObject(response.toString());
                handler.post(() -> {
                    // A reply with no sucesso field counts as success. Only an explicit false
                    // becomes onError, carrying the erro text or the default message.
                    if (resp.optBoolean("sucesso", true)) {
                        callback.onSuccess(resp);
                    } else {
                        callback.onError(resp.optString("erro", "Erro no servidor"));
                    }
                });
            } catch (Exception e) {
                handler.post(() -> callback.onError(e.getMessage()));
            }
        }).start();
    }
}
