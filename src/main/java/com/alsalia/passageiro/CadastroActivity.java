/*
 * Registration screen: it reads the form, checks it locally and posts the new passenger through
 * ApiClient. The button is disabled with a progress label while the request runs. Success closes
 * the screen so the user can log in; every failure path restores the CADASTRAR label and shows the
 * error. Each local check returns before any request is built, so rejected input never reaches the
 * server.
 */
package com.alsalia.passageiro;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CadastroActivity extends AppCompatActivity {

    private EditText edtNome, edtTelefone, edtEmail, edtSenha, edtConfirmarSenha;
    private Button btnCadastrar, btnVoltar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro);

        edtNome = findViewById(R.id.edtNome);
        edtTelefone = findViewById(R.id.edtTelefone);
        edtEmail = findViewById(R.id.edtEmail);
        edtSenha = findViewById(R.id.edtSenha);
        edtConfirmarSenha = findViewById(R.id.edtConfirmarSenha);
        btnCadastrar = findViewById(R.id.btnCadastrar);
        btnVoltar = findViewById(R.id.btnVoltar);

        btnCadastrar.setOnClickListener(v -> fazerCadastro());
        btnVoltar.setOnClickListener(v -> finish());
    }

    /**
     * The order of the checks decides the message: empty fields first, then phone length, then
     * password match. For example, 10 digits with passwords that differ reports the phone length.
     */
    private void fazerCadastro() {
        String nome = edtNome.getText().toString().trim();
        String telefone = edtTelefone.getText().toString().trim();
        String email = edtEmail.getText().toString().trim();
        String senha = edtSenha.getText().toString().trim();
        String confirmarSenha = edtConfirmarSenha.getText().toString().trim();

        // Email is not among the required fields, so an empty email is sent as an empty string.
        if (nome.isEmpty() || telefone.isEmpty() || senha.isEmpty()) {
            Toast.makeText(this, "Preencha todos os campos", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the trimmed length counts. "11955554444" passes, and "1195555444" (10 characters)
        // is refused.
        if (telefone.length() != 11) {
            Toast.makeText(this, "Telefone deve ter 11 digitos", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!senha.equals(confirmarSenha)) {
            Toast.makeText(this, "As senhas nao conferem", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button is disabled before the request so a second tap cannot send the same
        // registration again. Both failure paths below enable it again.
        btnCadastrar.setEnabled(false);
        btnCadastrar.setText("CADASTRANDO...");

        try {
            JSONObject json = new JSONObject();
            json.put("nome", nome);
            json.put("telefone", telefone);
            json.put("email", email);
            json.put("senha", senha);

            ApiClient.post("passageiro-cadastro.php", json, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Toast.makeText(CadastroActivity.this, "Cadastro realizado! Faca seu login.", Toast.LENGTH_LONG).show();
                    finish();
                }

                @Override
                public void onError(String erro) {
                    btnCadastrar.setEnabled(true);
                    btnCadastrar.setText("CADASTRAR");
                    Toast.makeText(CadastroActivity.this, "Erro: " + erro, Toast.LENGTH_LONG).show();
                }
            });
        } catch (JSONException e) {
            btnCadastrar.setEnabled(true);
            btnCadastrar.setText("CADASTRAR");
            Toast.makeText(this, "Erro: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
