/*
 * Shows the logged-in passenger's past rides in a list. onCreate loads the shared preferences
 * file, binds the views, makes the back button call finish() and then calls carregarHistorico.
 * carregarHistorico requests the history endpoint with the stored passageiro_id and copies each
 * element of the "corridas" array into corridasList. CorridaAdapter reads corridasList directly by
 * position, so the list must be filled before the adapter is set. An empty result, a parse failure
 * or a request error shows a message in txtVazio instead of rows.
 */
package com.alsalia.passageiro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoricoActivity extends AppCompatActivity {

    private ListView listView;
    private TextView txtVazio;
    private Button btnVoltar;
    private SharedPreferences prefs;
    /**
     * Filled only in onSuccess and read by CorridaAdapter by index with no copy of its own, so
     * changing this list changes what the ListView shows on its next layout.
     */
    private ArrayList<JSONObject> corridasList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historico);

        prefs = getSharedPreferences("alsalia_passageiro", MODE_PRIVATE);

        listView = findViewById(R.id.listView);
        txtVazio = findViewById(R.id.txtVazio);
        btnVoltar = findViewById(R.id.btnVoltar);

        btnVoltar.setOnClickListener(v -> finish());

        carregarHistorico();
    }

    private void carregarHistorico() {
        // The empty default means no id was ever stored; MainActivity writes passageiro_id only
        // after a successful login.
        String passageiroId = prefs.getString("passageiro_id", "");

        if (passageiroId.isEmpty()) {
            txtVazio.setText("Erro: usuario nao logado");
            txtVazio.setVisibility(View.VISIBLE);
            return;
        }

        ApiClient.get("passageiro-historico.php?passageiro_id=" + passageiroId, 
            new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        JSONArray corridas = response.getJSONArray("corridas");
                        // Cleared before the refill so a repeated response replaces the rows
                        // instead of adding to them.
                        corridasList.clear();

                        for (int i = 0; i < corridas.length(); i++) {
                            corridasList.add(corridas.getJSONObject(i));
                        }

                        if (corridasList.isEmpty()) {
                            txtVazio.setText("Nenhuma corrida encontrada");
                            txtVazio.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        } else {
                            txtVazio.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            listView.setAdapter(new CorridaAdapter());
                        }
                    } catch (Exception e) {
                        txtVazio.setText("Erro ao carregar");
                        txtVazio.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(String error) {
                    txtVazio.setText("Erro: " + error);
                    txtVazio.setVisibility(View.VISIBLE);
                }
            });
    }

    private class CorridaAdapter extends BaseAdapter {
        @Override
        public int getCount() { return corridasList.size(); }

        @Override
        public Object getItem(int pos) { return corridasList.get(pos); }

        @Override
        public long getItemId(int pos) { return pos; }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Inflates only when the ListView offers no recycled row; otherwise the old row's
            // views are reused and every field below is overwritten.
            if (convertView == null) {
                convertView = LayoutInflater.from(HistoricoActivity.this)
                    .inflate(R.layout.item_corrida, parent, false);
            }

            try {
                JSONObject c = corridasList.get(pos);
                TextView txtOrigem = convertView.findViewById(R.id.txtOrigem);
                TextView txtDestino = convertView.findViewById(R.id.txtDestino);
                TextView txtValor = convertView.findViewById(R.id.txtValor);
                TextView txtStatus = convertView.findViewById(R.id.txtStatus);
                TextView txtData = convertView.findViewById(R.id.txtData);

                txtOrigem.setText("De: " + c.optString("origem", "-"));
                txtDestino.setText("Para: " + c.optString("destino", "-"));
                // Missing or non-numeric "valor" falls back to 0, giving "R$ 0.00"; String.format
                // uses the default locale, so the decimal separator may be a comma.
                txtValor.setText("R$ " + String.format("%.2f", c.optDouble("valor", 0)));
                txtStatus.setText(c.optString("status", "-").toUpperCase());

                String data = c.optString("created_at", "");
                // Keeps only the first 10 characters of longer values, so a 19-character timestamp
                // keeps its leading 10; shorter strings are shown whole.
                if (data.length() > 10) data = data.substring(0, 10);
                txtData.setText(data);

                // Read again without the "-" default so a missing status is the empty string,
                // which matches neither case and falls to the yellow branch; the match is on the
                // raw lowercase value while the label above is uppercased.
                String status = c.optString("status", "");
                if (status.equals("concluida")) {
                    txtStatus.setTextColor(getResources().getColor(R.color.colorGreen));
                } else if (status.equals("cancelada")) {
                    txtStatus.setTextColor(getResources().getColor(R.color.colorRed));
                } else {
                    txtStatus.setTextColor(getResources().getColor(R.color.colorYellow));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }
}
