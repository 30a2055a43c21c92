/*
 * Ride request screen: it starts from the origin name and coordinates passed in the Intent,
 * geocodes the typed destination, asks the server for a price and then submits the ride. Calcular
 * runs buscarDestino, whose success stores the destination and calls calcularValor. Confirmar runs
 * confirmarCorrida, which reuses the stored coordinates and the last estimated value. State lives
 * in the activity's fields between the two taps. A successful request opens the status screen with
 * the new ride id and closes this one.
 */
package com.alsalia.passageiro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PedirCorridaActivity extends AppCompatActivity {

    /**
     * Spinner entries are sent to the server exactly as written, so index 1 means "moto" here and
     * "pix" in the payment list.
     */
    private static final String[] TIPOS_VEICULO = {"carro", "moto"};
    private static final String[] FORMAS_PAGAMENTO = {"dinheiro", "pix", "carteira"};

    private TextView txtOrigem, txtDistancia, txtValorEstimado, txtFatoresDinamicos;
    private EditText edtDestino;
    private Spinner spnTipoVeiculo, spnFormaPagamento;
    private Button btnCalcular, btnConfirmar, btnVoltar;
    private LinearLayout layoutResultado;
    private SharedPreferences prefs;
    /**
     * destino starts empty and is set only by a successful geocode, at the same time as destinoLat
     * and destinoLng.
     */
    private String origem, destino = "";
    /**
     * These fields keep the last successful destination and price. A later failed search leaves
     * them unchanged, and valorEstimado stays 0 until a price arrives.
     */
    private double origemLat, origemLng, destinoLat, destinoLng, valorEstimado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedir_corrida);

        prefs = getSharedPreferences("alsalia_passageiro", MODE_PRIVATE);

        txtOrigem = findViewById(R.id.txtOrigem);
        edtDestino = findViewById(R.id.edtDestino);
        spnTipoVeiculo = findViewById(R.id.spnTipoVeiculo);
        spnFormaPagamento = findViewById(R.id.spnFormaPagamento);
        btnCalcular = findViewById(R.id.btnCalcular);
        layoutResultado = findViewById(R.id.layoutResultado);
        txtDistancia = findViewById(R.id.txtDistancia);
        txtValorEstimado = findViewById(R.id.txtValorEstimado);
        txtFatoresDinamicos = findViewById(R.id.txtFatoresDinamicos);
        btnConfirmar = findViewById(R.id.btnConfirmar);
        btnVoltar = findViewById(R.id.btnVoltar);

        // Missing extras give a null origin and coordinates of 0; nothing here checks for that.
        origem = getIntent().getStringExtra("origem");
        origemLat = getIntent().getDoubleExtra("lat", 0);
        origemLng = getIntent().getDoubleExtra("lng", 0);
        txtOrigem.setText("Origem: " + origem);

        spnTipoVeiculo.setAdapter(criarAdapter(TIPOS_VEICULO));
        spnFormaPagamento.setAdapter(criarAdapter(FORMAS_PAGAMENTO));

        btnCalcular.setOnClickListener(v -> buscarDestino());
        btnConfirmar.setOnClickListener(v -> confirmarCorrida());
        btnVoltar.setOnClickListener(v -> finish());
    }

    /**
     * The adapter holds the given array, so the selected item's text is the exact string placed in
     * the request.
     */
    private ArrayAdapter<String> criarAdapter(String[] itens) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, itens);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void buscarDestino() {
        String texto = edtDestino.getText().toString().trim();
        if (texto.isEmpty()) {
            Toast.makeText(this, "Digite o destino", Toast.LENGTH_SHORT).show();
            return;
        }

        // Geocoder.getFromLocationName blocks, so it runs on its own thread. Results and errors
        // are posted back to the main looper because views and fields are touched there.
        new Thread(() -> {
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                // Asks for at most one match, and only the first match is used.
                List<Address> addresses = geocoder.getFromLocationName(texto, 1);
                new Handler(Looper.getMainLooper()).post(() -> {
                    // When nothing matches, the previous destination and price are left untouched
                    // and only a toast is shown.
                    if (addresses == null || addresses.isEmpty()) {
                        Toast.makeText(this, "Endereco nao encontrado", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // These fields are set on the main thread before calcularValor, which reads
                    // them through criarRota.
                    destino = texto;
                    destinoLat = addresses.get(0).getLatitude();
                    destinoLng = addresses.get(0).getLongitude();
                    calcularValor();
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(this, "Erro: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    // Os campos que o calculo e o pedido da corrida mandam em comum.
    private JSONObject criarRota() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("origem_lat", origemLat);
        json.put("origem_lng", origemLng);
        json.put("destino_lat", destinoLat);
        json.put("destino_lng", destinoLng);
        // The vehicle type is read from the spinner at call time. Changing it after calculating
        // therefore changes what confirmarCorrida sends.
        json.put("tipo_veiculo", spnTipoVeiculo.getSelectedItem().toString());
        return json;
    }

    private void calcularValor() {
        try {
            ApiClient.post("corrida-calcular.php", criarRota(), new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Missing fields fall back to 0 or an empty string instead of failing. For
                    // example, distancia_km 5.0038 is shown as "5.00", using the default locale's
                    // decimal mark.
                    valorEstimado = response.optDouble("valor", 0);
                    txtDistancia.setText("Distancia: " + String.format("%.2f", response.optDouble("distancia_km", 0)) + " km");
                    txtValorEstimado.setText("Valor estimado: R$ " + String.format("%.2f", valorEstimado));
                    txtFatoresDinamicos.setText(response.optString("fatores", ""));
                    // The result panel becomes visible only once a price has arrived.
                    layoutResultado.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(PedirCorridaActivity.this, "Erro: " + error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            Toast.makeText(this, "Erro: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmarCorrida() {
        try {
            JSONObject json = criarRota();
            // An empty id is sent when no passageiro_id is stored in the preferences.
            json.put("passageiro_id", prefs.getString("passageiro_id", ""));
            json.put("origem", origem);
            json.put("destino", destino);
            json.put("forma_pagamento", spnFormaPagamento.getSelectedItem().toString());
            // The value sent is the last estimate, or 0 if no estimate has arrived.
            json.put("valor", valorEstimado);

            // Disabled so a second submission cannot start while this one is in flight. Only
            // onError enables it again, because success finishes the screen.
            btnConfirmar.setEnabled(false);
            ApiClient.post("corrida-solicitar.php", json, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Intent intent = new Intent(PedirCorridaActivity.this, StatusCorridaActivity.class);
                    // optInt gives 0 when the reply has no corrida_id.
                    intent.putExtra("corrida_id", response.optInt("corrida_id"));
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onError(String error) {
                    btnConfirmar.setEnabled(true);
                    Toast.makeText(PedirCorridaActivity.this, "Erro: " + error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            Toast.makeText(this, "Erro: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
