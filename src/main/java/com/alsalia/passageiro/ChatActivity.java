/*
 * Shows the chat for one ride and refreshes it by polling the server every two seconds. A
 * main-looper Handler runs a Runnable that loads the message list and then reschedules itself, and
 * onDestroy cancels the pending run. Sending posts the typed text as the passenger and, on
 * success, clears the input and reloads right away instead of waiting for the next poll.
 */
package com.alsalia.passageiro;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    private ListView listMensagens;
    private EditText edtMensagem;
    private Button btnEnviar;
    private Button btnVoltar;
    /**
     * Defaults to 0 if the launching intent has no "corrida_id" extra.
     */
    private int corridaId;

    /**
     * Each map's "remetente" and "mensagem" values fill text1 and text2 of the two-line list row.
     */
    private ArrayList<HashMap<String, String>> mensagensList;
    private SimpleAdapter adapter;
    private Handler chatHandler;
    private Runnable chatRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        corridaId = getIntent().getIntExtra("corrida_id", 0);

        listMensagens = findViewById(R.id.listMensagens);
        edtMensagem = findViewById(R.id.edtMensagem);
        btnEnviar = findViewById(R.id.btnEnviar);
        btnVoltar = findViewById(R.id.btnVoltar);

        mensagensList = new ArrayList<>();
        adapter = new SimpleAdapter(this, mensagensList, android.R.layout.simple_list_item_2,
                new String[]{"remetente", "mensagem"}, new int[]{android.R.id.text1, android.R.id.text2});
        listMensagens.setAdapter(adapter);

        btnVoltar.setOnClickListener(v -> finish());

        btnEnviar.setOnClickListener(v -> enviarMensagem());

        // Carregar mensagens a cada 2 segundos
        chatHandler = new Handler(Looper.getMainLooper());
        chatRunnable = new Runnable() {
            @Override
            public void run() {
                carregarMensagens();
                // Rescheduling happens regardless of whether the request succeeds, so a failed
                // load is simply retried two seconds later.
                chatHandler.postDelayed(this, 2000);
            }
        };
        chatHandler.post(chatRunnable);
    }

    private void carregarMensagens() {
        ApiClient.get("chat-listar.php?corrida_id=" + corridaId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray msgs = response.getJSONArray("mensagens");
                    // The whole list is replaced on every load, so the screen mirrors the server's
                    // current list rather than appending to it.
                    mensagensList.clear();
                    for (int i = 0; i < msgs.length(); i++) {
                        JSONObject m = msgs.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("remetente", m.getString("remetente"));
                        map.put("mensagem", m.getString("mensagem"));
                        mensagensList.add(map);
                    }
                    // A malformed response leaves whatever was cleared or partly refilled, and the
                    // next poll rebuilds it.
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    private void enviarMensagem() {
        String texto = edtMensagem.getText().toString().trim();
        // Input that is empty or only whitespace is ignored without contacting the server.
        if (texto.isEmpty()) return;

        try {
            JSONObject json = new JSONObject();
            json.put("corrida_id", corridaId);
            json.put("remetente", "passageiro");
            json.put("mensagem", texto);

            ApiClient.post("chat-enviar.php", json, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    edtMensagem.setText("");
                    carregarMensagens();
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(ChatActivity.this, "Erro: " + error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending callback stops the polling loop, which would otherwise keep
        // rescheduling itself after the screen closes.
        if (chatHandler != null) chatHandler.removeCallbacks(chatRunnable);
    }
}
