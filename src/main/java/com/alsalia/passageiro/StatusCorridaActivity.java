/*
 * Tracks one ride for the passenger: it reads the ride id from the launching Intent, sets up an
 * osmdroid map with origin, destination and driver markers joined by a line, and then polls
 * corrida-status.php every 3 seconds on a main-looper Handler. Each response refreshes the status
 * text and colour, fare, driver and vehicle details and map, and speaks a phrase through
 * TextToSpeech when the status changes or the driver gets near the pickup point. Polling stops
 * when the activity is destroyed or the status reaches a concluded or cancelled state. The cancel
 * button posts to corrida-cancelar.php and closes the screen when that succeeds.
 */
package com.alsalia.passageiro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class StatusCorridaActivity extends AppCompatActivity {
    private TextView txtStatus, txtMotorista, txtVeiculo, txtPlaca, txtValor, txtInfoRota;
    private Button btnChat, btnCancelar;
    private LinearLayout layoutMotoristaInfo;
    private MapView mapView;
    private Marker markerOrigem, markerDestino, markerMotorista;
    private Polyline rotaPolyline;
    /**
     * Ride id taken from the "corrida_id" extra; 0 means the extra was missing, and onCreate then
     * closes the activity.
     */
    private int corridaId;
    private Handler statusHandler;
    private Runnable statusRunnable;
    private String motoristaTelefone = "";
    private double motoristaLat = 0, motoristaLng = 0;
    /**
     * Overwritten on every poll from the response; 0 means the server sent no coordinate, and the
     * map is only redrawn when both latitudes are nonzero.
     */
    private double origemLat = 0, origemLng = 0, destinoLat = 0, destinoLng = 0;
    private String origemEndereco = "", destinoEndereco = "";
    /**
     * Starts empty, so the first response always counts as a change; speech is produced only for
     * the statuses that have a phrase.
     */
    private String lastStatus = "";
    /**
     * Makes the "driver arriving" announcement happen at most once for the life of this activity,
     * even though every poll recomputes the distance.
     */
    private boolean motoristaChegandoFalado = false;
    private TextToSpeech tts;
    /**
     * Set only inside the TextToSpeech init callback, so any phrase requested before the engine is
     * ready is silently dropped.
     */
    private boolean ttsReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Done before setContentView, which inflates the MapView, so the map uses the package name
        // as its user agent and keeps its tiles under the app cache directory.
        Configuration.getInstance().setUserAgentValue(getPackageName());
        Configuration.getInstance().setOsmdroidBasePath(new File(getCacheDir(), "osmdroid"));
        Configuration.getInstance().setOsmdroidTileCache(new File(new File(getCacheDir(), "osmdroid"), "tiles"));
        
        setContentView(R.layout.activity_status_corrida);

        // A missing extra yields 0; the early return skips TTS, view setup and polling entirely.
        corridaId = getIntent().getIntExtra("corrida_id", 0);
        if (corridaId == 0) {
            Toast.makeText(this, "Erro: corrida nao encontrada", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Initialisation is asynchronous: the Brazilian Portuguese locale is applied and ttsReady
        // raised only once the engine reports SUCCESS.
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(new Locale("pt", "BR"));
                ttsReady = true;
            }
        });

        txtStatus = findViewById(R.id.txtStatus);
        txtMotorista = findViewById(R.id.txtMotorista);
        txtVeiculo = findViewById(R.id.txtVeiculo);
        txtPlaca = findViewById(R.id.txtPlaca);
        txtValor = findViewById(R.id.txtValor);
        txtInfoRota = findViewById(R.id.txtInfoRota);
        btnChat = findViewById(R.id.btnChat);
        btnCancelar = findViewById(R.id.btnCancelar);
        layoutMotoristaInfo = findViewById(R.id.layoutMotoristaInfo);
        mapView = findViewById(R.id.mapView);

        // The markers and polyline exist only when the layout has a MapView, which is why the code
        // that updates them checks mapView first.
        if (mapView != null) {
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            mapView.setMultiTouchControls(true);
            mapView.setTilesScaledToDpi(true);
            mapView.getController().setZoom(14.0);
            mapView.setWillNotDraw(false);
            mapView.setWillNotCacheDrawing(false);

            markerOrigem = new Marker(mapView);
            // Centre-bottom anchoring puts the bottom edge of the icon on the coordinate rather
            // than its centre.
            markerOrigem.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            markerOrigem.setTitle("Origem");
            markerOrigem.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_mylocation));
            mapView.getOverlays().add(markerOrigem);

            markerDestino = new Marker(mapView);
            markerDestino.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            markerDestino.setTitle("Destino");
            markerDestino.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_directions));
            mapView.getOverlays().add(markerDestino);

            markerMotorista = new Marker(mapView);
            markerMotorista.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            markerMotorista.setTitle("Motorista");
            markerMotorista.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_myplaces));
            // Kept hidden until a response carries a nonzero driver latitude.
            markerMotorista.setVisible(false);
            mapView.getOverlays().add(markerMotorista);

            // Holds just two points, origin and destination, so it draws a straight line and not a
            // road route.
            rotaPolyline = new Polyline();
            rotaPolyline.setColor(Color.parseColor("#FF6B00"));
            rotaPolyline.setWidth(6f);
            mapView.getOverlays().add(rotaPolyline);

            // Forces one more redraw half a second later, after the view has been laid out.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (mapView != null) mapView.invalidate();
            }, 500);
        }

        btnChat.setOnClickListener(v -> {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("corrida_id", corridaId);
            startActivity(intent);
        });

        btnCancelar.setOnClickListener(v -> cancelarCorrida());

        // The runnable queues its next run 3000 ms after each check whether or not a response has
        // arrived; post() makes the first check immediate, and removeCallbacks is the only way the
        // loop ends.
        statusHandler = new Handler(Looper.getMainLooper());
        statusRunnable = new Runnable() {
            @Override
            public void run() {
                verificarStatus();
                statusHandler.postDelayed(this, 3000);
            }
        };
        statusHandler.post(statusRunnable);
    }

    /**
     * QUEUE_FLUSH makes a new phrase cut off any phrase still being spoken.
     */
    private void falar(String texto) {
        if (ttsReady && tts != null) tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    private void verificarStatus() {
        String endpoint = "corrida-status.php?corrida_id=" + corridaId;
        ApiClient.get(endpoint, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject corrida = response.getJSONObject("corrida");
                    String status = corrida.optString("status", "pendente");

                    // Speech follows transitions only; for example pendente then aceita speaks the
                    // driver's name, or "O motorista" when the name is missing.
                    if (!status.equals(lastStatus)) {
                        lastStatus = status;
                        if (status.equals("aceita")) {
                            String nomeMotorista = corrida.optString("motorista_nome", "O motorista");
                            falar(nomeMotorista + " aceitou sua corrida e esta a caminho!");
                        } else if (status.equals("em_andamento")) {
                            falar("Sua corrida comecou! Boa viagem!");
                        } else if (status.equals("concluida") || status.equals("finalizada")) {
                            falar("Voce chegou ao destino! Obrigado por usar o Pop Vrum!");
                        }
                    }

                    // Gold for pendente, green for aceita or em_andamento, orange for concluida or
                    // finalizada, and red for anything else, cancelada included.
                    txtStatus.setText("Status: " + status.toUpperCase());
                    if (status.equals("pendente")) txtStatus.setTextColor(Color.parseColor("#FFD700"));
                    else if (status.equals("aceita") || status.equals("em_andamento")) txtStatus.setTextColor(Color.parseColor("#39FF14"));
                    else if (status.equals("concluida") || status.equals("finalizada")) txtStatus.setTextColor(Color.parseColor("#FF6B00"));
                    else txtStatus.setTextColor(Color.parseColor("#FF4444"));

                    double valor = corrida.optDouble("valor", 0);
                    // String.format uses the default locale, so 12.5 shows as "12.50" or "12,50"
                    // depending on the device; a missing value shows 0.00.
                    txtValor.setText("Valor: R$ " + String.format("%.2f", valor));

                    origemLat = corrida.optDouble("origem_lat", 0);
                    origemLng = corrida.optDouble("origem_lng", 0);
                    destinoLat = corrida.optDouble("destino_lat", 0);
                    destinoLng = corrida.optDouble("destino_lng", 0);
                    origemEndereco = corrida.optString("origem", "");
                    destinoEndereco = corrida.optString("destino", "");

                    // Only the latitudes are checked, so a point at longitude 0 is still drawn.
                    if (mapView != null && origemLat != 0 && destinoLat != 0) {
                        markerOrigem.setPosition(new GeoPoint(origemLat, origemLng));
                        markerDestino.setPosition(new GeoPoint(destinoLat, destinoLng));
                        List<GeoPoint> pontos = new ArrayList<>();
                        pontos.add(new GeoPoint(origemLat, origemLng));
                        pontos.add(new GeoPoint(destinoLat, destinoLng));
                        rotaPolyline.setPoints(pontos);
                        // The map is centred on the plain average of the two coordinates.
                        double centerLat = (origemLat + destinoLat) / 2;
                        double centerLng = (origemLng + destinoLng) / 2;
                        mapView.getController().setCenter(new GeoPoint(centerLat, centerLng));
                        double distancia = calcularDistanciaHaversine(origemLat, origemLng, destinoLat, destinoLng);
                        // Zoom steps down as the straight-line distance in km grows: 1.5 km stays
                        // at 15, 7 km falls in the over-5 band and gets 13, and 60 km gets 10.
                        double zoom = 15;
                        if (distancia > 50) zoom = 10;
                        else if (distancia > 20) zoom = 11;
                        else if (distancia > 10) zoom = 12;
                        else if (distancia > 5) zoom = 13;
                        else if (distancia > 2) zoom = 14;
                        mapView.getController().setZoom(zoom);
                        mapView.invalidate();
                        txtInfoRota.setText(origemEndereco + " -> " + destinoEndereco);
                    }

                    // Motorista
                    if (corrida.has("motorista_nome") && !corrida.isNull("motorista_nome") && !corrida.getString("motorista_nome").isEmpty()) {
                        String nomeMotorista = corrida.getString("motorista_nome");
                        txtMotorista.setText("Motorista: " + nomeMotorista);
                        txtMotorista.setVisibility(View.VISIBLE);
                        layoutMotoristaInfo.setVisibility(View.VISIBLE);
                        motoristaTelefone = corrida.optString("motorista_telefone", "");
                        double mLat = corrida.optDouble("motorista_lat", 0);
                        double mLng = corrida.optDouble("motorista_lng", 0);

                        // The driver marker is moved only when the driver latitude is nonzero; the
                        // longitude is not checked.
                        if (mLat != 0 && mapView != null) {
                            markerMotorista.setPosition(new GeoPoint(mLat, mLng));
                            markerMotorista.setVisible(true);
                            markerMotorista.setTitle("Motorista: " + nomeMotorista);
                            mapView.invalidate();

                            // Distance is measured from the pickup point to the driver, in km, so
                            // 0.5 means 500 m.
                            double distMotorista = calcularDistanciaHaversine(origemLat, origemLng, mLat, mLng);
                            if (distMotorista < 0.5 && !motoristaChegandoFalado) {
                                motoristaChegandoFalado = true;
                                falar("O motorista esta chegando! Prepare-se!");
                            }
                        }
                    } else {
                        txtMotorista.setText("Buscando motorista...");
                        txtMotorista.setVisibility(View.VISIBLE);
                        layoutMotoristaInfo.setVisibility(View.GONE);
                    }

                    if (corrida.has("tipo_veiculo") && !corrida.isNull("tipo_veiculo") && !corrida.getString("tipo_veiculo").isEmpty()) {
                        txtVeiculo.setText("Veiculo: " + corrida.getString("tipo_veiculo"));
                        txtVeiculo.setVisibility(View.VISIBLE);
                    } else txtVeiculo.setVisibility(View.GONE);

                    if (corrida.has("placa") && !corrida.isNull("placa") && !corrida.getString("placa").isEmpty()) {
                        txtPlaca.setText("Placa: " + corrida.getString("placa"));
                        txtPlaca.setVisibility(View.VISIBLE);
                    } else txtPlaca.setVisibility(View.GONE);

                    // Both terminal branches stop polling. A concluded ride keeps the screen open
                    // and turns the cancel button into a rating button with a new listener, while
                    // a cancelled ride closes the screen.
                    if (status.equals("concluida") || status.equals("finalizada")) {
                        statusHandler.removeCallbacks(statusRunnable);
                        Toast.makeText(StatusCorridaActivity.this, "Corrida concluida!", Toast.LENGTH_LONG).show();
                        btnCancelar.setText("AVALIAR");
                        btnCancelar.setOnClickListener(v -> Toast.makeText(StatusCorridaActivity.this, "Avaliacao em breve", Toast.LENGTH_SHORT).show());
                    } else if (status.equals("cancelada")) {
                        statusHandler.removeCallbacks(statusRunnable);
                        Toast.makeText(StatusCorridaActivity.this, "Corrida cancelada", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
            // Request errors are ignored, and the next scheduled check simply tries again.
            @Override public void onError(String error) {}
        });
    }

    /**
     * Haversine great-circle distance in km on a sphere of radius 6371 km; for example, two points
     * one degree of latitude apart on the same meridian give about 111.2 km.
     */
    private double calcularDistanciaHaversine(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    /**
     * Sends the ride id with the passenger side and a fixed reason; on success the screen closes,
     * and on error it stays open with a toast.
     */
    private void cancelarCorrida() {
        try {
            JSONObject json = new JSONObject();
            json.put("corrida_id", corridaId);
            json.put("tipo", "passageiro");
            json.put("motivo", "Cancelado pelo passageiro");
            ApiClient.post("corrida-cancelar.php", json, new ApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject response) { Toast.makeText(StatusCorridaActivity.this, "Corrida cancelada", Toast.LENGTH_SHORT).show(); finish(); }
                @Override public void onError(String error) { Toast.makeText(StatusCorridaActivity.this, "Erro: " + error, Toast.LENGTH_SHORT).show(); }
            });
        } catch (Exception e) { Toast.makeText(this, "Erro: " + e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Removing the callbacks here stops the poll loop from firing after the activity is gone; the
     * map is then detached and the speech engine stopped and released.
     */
    @Override protected void onDestroy() { super.onDestroy(); if (statusHandler != null) statusHandler.removeCallbacks(statusRunnable); if (mapView != null) mapView.onDetach(); if (tts != null) { tts.stop(); tts.shutdown(); } }
    /**
     * Forwards resume to the map and redraws it; onPause forwards the matching pause.
     */
    @Override protected void onResume() { super.onResume(); if (mapView != null) { mapView.onResume(); mapView.invalidate(); } }
    @Override protected void onPause() { super.onPause(); if (mapView != null) mapView.onPause(); }
}
