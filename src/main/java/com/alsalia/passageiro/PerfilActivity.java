/*
 * Shows and edits the passenger profile. Name and phone come from the shared preferences written
 * at login, while carregarPerfil fills the wallet, e-mail and address from the profile endpoint.
 * salvarPerfil sends two requests to the same edit endpoint, one per field, chaining them through
 * a single callback so the address goes only after the e-mail succeeds.
 */
package com.alsalia.passageiro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class PerfilActivity extends AppCompatActivity {

    private EditText edtEmail, edtEndereco;
    private TextView txtNome, txtTelefone, txtCarteira;
    private Button btnSalvar, btnVoltar;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);

        prefs = getSharedPreferences("alsalia_passageiro", MODE_PRIVATE);

        txtNome = findViewById(R.id.txtNome);
        txtTelefone = findViewById(R.id.txtTelefone);
        txtCarteira = findViewById(R.id.txtCarteira);
        edtEmail = findViewById(R.id.edtEmail);
        edtEndereco = findViewById(R.id.edtEndereco);
        btnSalvar = findViewById(R.id.btnSalvar);
        btnVoltar = findViewById(R.id.btnVoltar);

        // Taken from the values stored at login, not from the server reply.
        txtNome.setText(prefs.getString("nome", "Passageiro"));
        txtTelefone.setText(prefs.getString("telefone", ""));

        btnVoltar.setOnClickListener(v -> finish());
        btnSalvar.setOnClickListener(v -> salvarPerfil());

        carregarPerfil();
    }

    private void carregarPerfil() {
        String passageiroId = prefs.getString("passageiro_id", "");
        // With no stored id nothing is loaded and the editable fields stay empty.
        if (passageiroId.isEmpty()) return;

        ApiClient.get("passageiro-perfil.php?passageiro_id=" + passageiroId, 
            new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        JSONObject p = response.getJSONObject("passageiro");
                        // Missing or non-numeric "carteira" shows as "Carteira: R$ 0.00".
                        double carteira = p.optDouble("carteira", 0);
                        txtCarteira.setText("Carteira: R$ " + String.format("%.2f", carteira));
                        edtEmail.setText(p.optString("email", ""));
                        edtEndereco.setText(p.optString("endereco", ""));
                    } catch (Exception e) {
                        Toast.makeText(PerfilActivity.this, "Erro ao carregar", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(PerfilActivity.this, "Erro: " + error, Toast.LENGTH_SHORT).show();
                }
            });
    }

    private void salvarPerfil() {
        String passageiroId = prefs.getString("passageiro_id", "");
        if (passageiroId.isEmpty()) return;

        // Both request bodies are built up front from the current field text, so the second
        // request sends the address as it was at tap time.
        try {
            JSONObject json = new JSONObject();
            json.put("passageiro_id", passageiroId);
            json.put("campo", "email");
            json.put("valor", edtEmail.getText().toString().trim());
            JSONObject endereco = new JSONObject();
            endereco.put("passageiro_id", passageiroId);
            endereco.put("campo", "endereco");
            endereco.put("valor", edtEndereco.getText().toString().trim());

            ApiClient.post("passageiro-editar.php", json, new ApiClient.ApiCallback() {
                // Starts false; it marks whether the e-mail request has already succeeded and the
                // address request was sent.
                private boolean enderecoEnviado;

                @Override
                public void onSuccess(JSONObject response) {
                    // First success: set the flag and send the address with this same callback;
                    // the second success skips this branch and shows the toast. If the e-mail
                    // request fails, onError runs and the address is never sent.
                    if (!enderecoEnviado) {
                        enderecoEnviado = true;
                        // Passing this keeps the flag, so the second reply is told apart from the
                        // first.
                        ApiClient.post("passageiro-editar.php", endereco, this);
                        return;
                    }
                    Toast.makeText(PerfilActivity.this, "Perfil atualizado!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(PerfilActivity.this, "Erro: " + error, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {}
    }
}
