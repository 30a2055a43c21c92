/*
 * Shows the passenger's wallet balance. onCreate binds the views, makes the back button finish and
 * the recharge button show only a toast, then calls carregarSaldo, which requests the profile
 * endpoint for the stored passageiro_id and writes the "carteira" value into txtSaldo.
 */
package com.alsalia.passageiro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class PagamentoActivity extends AppCompatActivity {

    private TextView txtSaldo;
    private RadioGroup rgFormaPagamento;
    private Button btnRecarregar, btnVoltar;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagamento);

        prefs = getSharedPreferences("alsalia_passageiro", MODE_PRIVATE);

        txtSaldo = findViewById(R.id.txtSaldo);
        rgFormaPagamento = findViewById(R.id.rgFormaPagamento);
        btnRecarregar = findViewById(R.id.btnRecarregar);
        btnVoltar = findViewById(R.id.btnVoltar);

        btnVoltar.setOnClickListener(v -> finish());
        btnRecarregar.setOnClickListener(v -> {
            Toast.makeText(this, "Recarga via PIX em desenvolvimento", Toast.LENGTH_SHORT).show();
        });

        carregarSaldo();
    }

    private void carregarSaldo() {
        String passageiroId = prefs.getString("passageiro_id", "");
        // With no stored id nothing is requested and txtSaldo keeps its layout text.
        if (passageiroId.isEmpty()) return;

        ApiClient.get("passageiro-perfil.php?passageiro_id=" + passageiroId, 
            new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        JSONObject p = response.getJSONObject("passageiro");
                        // Missing or non-numeric "carteira" falls back to 0, shown as "Saldo: R$
                        // 0.00"; formatting follows the default locale.
                        double carteira = p.optDouble("carteira", 0);
                        txtSaldo.setText("Saldo: R$ " + String.format("%.2f", carteira));
                    } catch (Exception e) {
                        Toast.makeText(PagamentoActivity.this, "Erro ao carregar", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(PagamentoActivity.this, "Erro: " + error, Toast.LENGTH_SHORT).show();
                }
            });
    }
}
