/*
 * Main passenger screen: an osmdroid map that follows the device location, the current street
 * address, markers for online drivers and buttons to the other screens. The first location fix or
 * a tap on fabLocalizacao calls atualizarEndereco, which stores the coordinates at once and the
 * geocoded address later on the main thread. The ride button reads those four fields and passes
 * them to PedirCorridaActivity. Driver markers come from a Runnable that reposts itself every 5
 * seconds on a main-looper Handler; onResume restarts that chain and onPause and onDestroy remove
 * it.
 */
package com.alsalia.passageiro;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class PainelActivity extends AppCompatActivity {

    /**
     * Request code sent with the location permission request.
     */
    private static final int PERMISSION_LOCATION = 100;
    private MapView mapView;
    private TextView txtEndereco, txtNomeUsuario;
    private Button fabLocalizacao, btnPedirCorrida, btnHistorico, btnPerfil, btnPagamento;
    private SharedPreferences prefs;
    private MyLocationNewOverlay locationOverlay;
    /**
     * Stays empty until geocoding succeeds; the ride button refuses to continue while it is empty.
     */
    private String enderecoAtual = "";
    private String numeroAtual = "";
    /**
     * 0 means no location has been taken yet; atualizarEndereco sets these before geocoding
     * starts.
     */
    private double latAtual = 0, lngAtual = 0;
    private Handler motoristaHandler;
    private Runnable motoristaRunnable;
    private AtualizacaoChecker atualizacaoChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        prefs = getSharedPreferences("alsalia_passageiro", MODE_PRIVATE);
        
        // osmdroid sends this user agent with its tile requests, so it is set before
        // setContentView creates the MapView.
        Configuration.getInstance().setUserAgentValue(getPackageName());
        
        setContentView(R.layout.activity_painel);
        
        txtEndereco = findViewById(R.id.txtEndereco);
        txtNomeUsuario = findViewById(R.id.txtNomeUsuario);
        mapView = findViewById(R.id.mapView);
        fabLocalizacao = findViewById(R.id.fabLocalizacao);
        btnPedirCorrida = findViewById(R.id.btnPedirCorrida);
        btnHistorico = findViewById(R.id.btnHistorico);
        btnPerfil = findViewById(R.id.btnPerfil);
        btnPagamento = findViewById(R.id.btnPagamento);
        
        String nome = prefs.getString("nome", "Passageiro");
        txtNomeUsuario.setText("Ola, " + nome + "!");
        
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(16.0);
        
        // Added before any driver marker; the marker clean-up in carregarMotoristasOnline removes
        // only Marker overlays, so this one stays.
        locationOverlay = new MyLocationNewOverlay(mapView);
        locationOverlay.enableMyLocation();
        locationOverlay.enableFollowLocation();
        mapView.getOverlays().add(locationOverlay);
        
        verificarPermissoes();
        
        fabLocalizacao.setOnClickListener(v -> {
            if (locationOverlay.getMyLocation() != null) {
                mapView.getController().animateTo(locationOverlay.getMyLocation());
                atualizarEndereco(locationOverlay.getMyLocation());
            }
        });
        
        btnPedirCorrida.setOnClickListener(v -> {
            // Both checks are needed because latAtual is set as soon as a fix arrives, while
            // enderecoAtual is set only after the geocoder answers.
            if (latAtual == 0 || enderecoAtual.isEmpty()) {
                Toast.makeText(this, "Aguarde pegar sua localizacao", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, PedirCorridaActivity.class);
            // Gives a string such as "Rua A - Centro, Cidade, 12", or ending in "S/N" when the
            // geocoder returned no number.
            intent.putExtra("origem", enderecoAtual + ", " + numeroAtual);
            intent.putExtra("lat", latAtual);
            intent.putExtra("lng", lngAtual);
            startActivity(intent);
        });
        
        btnHistorico.setOnClickListener(v -> {
            startActivity(new Intent(this, HistoricoActivity.class));
        });
        
        btnPerfil.setOnClickListener(v -> {
            startActivity(new Intent(this, PerfilActivity.class));
        });
        
        btnPagamento.setOnClickListener(v -> {
            startActivity(new Intent(this, PagamentoActivity.class));
        });
        
        // The first-fix callback does not arrive on the UI thread, so it is moved there before
        // touching the address state.
        locationOverlay.runOnFirstFix(() -> runOnUiThread(() -> {
            if (locationOverlay.getMyLocation() != null) {
                atualizarEndereco(locationOverlay.getMyLocation());
            }
        }));
        
        motoristaHandler = new Handler(Looper.getMainLooper());
        // Each run queues itself again 5000 ms later, so once started it repeats until
        // removeCallbacks is called with this same instance.
        motoristaRunnable = new Runnable() {
            @Override
            public void run() {
                carregarMotoristasOnline();
                motoristaHandler.postDelayed(this, 5000);
            }
        };
        // onResume, which always follows onCreate, removes this pending post and runs the poll at
        // once.
        motoristaHandler.postDelayed(motoristaRunnable, 2000);
        
        // Its receiver is released in onDestroy.
        atualizacaoChecker = new AtualizacaoChecker(this, "passageiro");
        atualizacaoChecker.verificar();
    }

    private void carregarMotoristasOnline() {
        ApiClient.get("motoristas-online.php", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray motoristas = response.getJSONArray("motoristas");
                    
                    // Remove markers antigos de motoristas
                    for (int i = mapView.getOverlays().size() - 1; i >= 0; i--) {
                        if (mapView.getOverlays().get(i) instanceof Marker) {
                            mapView.getOverlays().remove(i);
                        }
                    }
                    
                    // Adiciona motoristas
                    for (int i = 0; i < motoristas.length(); i++) {
                        JSONObject m = motoristas.getJSONObject(i);
                        // isNull is true for a missing key as well as a JSON null, so drivers
                        // without a position get no marker.
                        if (!m.isNull("lat") && !m.isNull("lng")) {
                            double lat = m.getDouble("lat");
                            double lng = m.getDouble("lng");
                            String nome = m.optString("nome", "Motorista");
                            String tipo = m.optString("tipo_veiculo", "carro");
                            
                            Marker marker = new Marker(mapView);
                            marker.setPosition(new GeoPoint(lat, lng));
                            marker.setTitle(nome + " (" + tipo + ")");
                            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                            mapView.getOverlays().add(marker);
                        }
                    }
                    // Forces a redraw so the new marker set shows without waiting for the next map
                    // gesture.
                    mapView.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                // Ignora erro silenciosamente
            }
        });
    }

    private void atualizarEndereco(GeoPoint point) {
        // Written immediately on the calling thread so the ride button sees coordinates even
        // before the address resolves.
        latAtual = point.getLatitude();
        lngAtual = point.getLongitude();
        
        // Geocoder.getFromLocation blocks on I/O, so it runs on a worker thread.
        new Thread(() -> {
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                // Asks for at most one address.
                List<Address> addresses = geocoder.getFromLocation(latAtual, lngAtual, 1);
                
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    
                    String rua = "";
                    String numero = "";
                    String bairro = "";
                    String cidade = "";
                    
                    if (address.getThoroughfare() != null) {
                        rua = address.getThoroughfare();
                    }
                    if (address.getSubThoroughfare() != null) {
                        numero = address.getSubThoroughfare();
                    } else {
                        // The "S/N" placeholder is used whenever the geocoder has no house number.
                        numero = "S/N";
                    }
                    if (address.getSubLocality() != null) {
                        bairro = address.getSubLocality();
                    }
                    if (address.getLocality() != null) {
                        cidade = address.getLocality();
                    }
                    
                    // Street, district and city give "Rua A - Centro, Cidade"; an empty part is
                    // skipped with its separator, except the street, so no street gives " -
                    // Centro, Cidade".
                    String endereco = rua;
                    if (!bairro.isEmpty()) endereco += " - " + bairro;
                    if (!cidade.isEmpty()) endereco += ", " + cidade;
                    final String enderecoFinal = endereco, numeroFinal = numero;
                    
                    // The fields are assigned on the main thread, the same thread the ride button
                    // reads them on.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        enderecoAtual = enderecoFinal;
                        numeroAtual = numeroFinal;
                        txtEndereco.setText(enderecoFinal + ", " + numeroFinal);
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void verificarPermissoes() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) 
            != PackageManager.PERMISSION_GRANTED) {
            // Asks for fine and coarse location together only when fine location is not yet
            // granted.
            ActivityCompat.requestPermissions(this, 
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, 
                             Manifest.permission.ACCESS_COARSE_LOCATION}, 
                PERMISSION_LOCATION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        if (motoristaRunnable != null) {
            // Evita dois ciclos de atualizacao ao mesmo tempo
            motoristaHandler.removeCallbacks(motoristaRunnable);
            // Runs the poll at once so markers refresh as soon as the screen returns.
            motoristaHandler.post(motoristaRunnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is not in the foreground; onResume starts it again.
        mapView.onPause();
        if (motoristaHandler != null) {
            motoristaHandler.removeCallbacks(motoristaRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the checker created in onCreate.
        atualizacaoChecker.unregisterReceiver();
        if (motoristaHandler != null) {
            motoristaHandler.removeCallbacks(motoristaRunnable);
        }
    }
}
