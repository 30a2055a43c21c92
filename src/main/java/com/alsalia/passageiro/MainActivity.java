/*
 * Login screen and entry point for the passenger session. onCreate first checks the stored
 * "logado" flag and passageiro_id and, when both are present, jumps straight to PainelActivity
 * without inflating a layout; otherwise it shows the form and pre-fills the saved phone.
 * fazerLogin validates the fields, disables the button, sends the credentials as JSON on a worker
 * thread and hands the parsed reply back to the main looper. A successful reply is written to the
 * shared preferences keys that the other screens read, then PainelActivity opens and this one
 * finishes.
 */
package com.alsalia.passageiro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Base address; each request appends an endpoint file name to it.
     */
    private static final String API_URL = "https://app.rideapp.example/api/";
    
    private EditText edtTelefone, edtSenha;
    private Button btnLogin, btnCadastro;
    private CheckBox chkLembrar;
    /**
     * Same file name as the other activities, so the keys written in fazerLogin are the ones they
     * read.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        prefs = getSharedPreferences("alsalia_passageiro", MODE_PRIVATE);
        
        // Both the flag and the id are required; returning before setContentView means no view
        // fields are ever bound on this path.
        if (prefs.getBoolean("logado", false) && prefs.getString("passageiro_id", null) != null) {
            Intent intent = new Intent(this, PainelActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        
        setContentView(R.layout.activity_main);
        
        edtTelefone = findViewById(R.id.edtTelefone);
        edtSenha = findViewById(R.id.edtSenha);
        btnLogin = findViewById(R.id.btnLogin);
        btnCadastro = findViewById(R.id.btnCadastro);
        chkLembrar = findViewById(R.id.chkLembrar);
        
        // telefone is written on every successful login whatever the checkbox state, so any
        // earlier login makes this pre-fill the field and tick the box.
        String telSalvo = prefs.getString("telefone", "");
        if (!telSalvo.isEmpty()) {
            edtTelefone.setText(telSalvo);
            chkLembrar.setChecked(true);
        }
        
        btnLogin.setOnClickListener(v -> fazerLogin());
        btnCadastro.setOnClickListener(v -> {
            Intent intent = new Intent(this, CadastroActivity.class);
            startActivity(intent);
        });
    }

    private void fazerLogin() {
        String telefone = edtTelefone.getText().toString().trim();
        String senha = edtSenha.getText().toString().trim();
        
        if (telefone.isEmpty() || senha.isEmpty()) {
            Toast.makeText(this, "Preencha todos os campos", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Checks character count only: an 11-character entry passes and a 10- or 14-character one
        // is rejected.
        if (telefone.length() != 11) {
            Toast.makeText(this, "Telefone deve ter 11 digitos", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Disabled so a second tap cannot start another request while one is running; every result
        // path below re-enables it.
        btnLogin.setEnabled(false);
        btnLogin.setText("ENTRANDO...");
        
        // Network I/O runs off the main thread; all view changes go back through a main-looper
        // Handler.
        new Thread(() -> {
            try {
                URL url = new URL(API_URL + "passageiro-login.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // Connect and read each give up after 10 seconds, which lands in the outer catch.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                
                JSONObject json = new JSONObject();
                json.put("telefone", telefone);
                json.put("senha", senha);
                
                OutputStream os = conn.getOutputStream();
                os.write(json.toString().getBytes(StandardCharsets.UTF_8));
                os.close();
                
                // For an HTTP error status getInputStream throws, so the server's error body is
                // never parsed and the outer catch shows the exception message.
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String line;
                // readLine drops line breaks and the lines are joined with nothing between them,
                // which JSON parsing tolerates.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                
                // A body that is not a JSON object throws here on the worker thread and is
                // reported by the outer catch, not the inner one.
                JSONObject resp = new JSONObject(response.toString());
                
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        btnLogin.setEnabled(true);
                        btnLogin.setText("ENTRAR");
                        
                        // Every getString runs before apply, so a reply missing "id", "nome" or
                        // "token" throws into the catch below and no session data is saved.
                        if (resp.getBoolean("sucesso")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("logado", true);
                            editor.putString("passageiro_id", resp.getString("id"));
                            editor.putString("nome", resp.getString("nome"));
                            editor.putString("telefone", telefone);
                            editor.putString("token", resp.getString("token"));
                            editor.apply();
                            
                            Toast.makeText(this, "Bem-vindo, " + resp.getString("nome") + "!", Toast.LENGTH_SHORT).show();
                            
                            Intent intent = new Intent(this, PainelActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            // Shows the server's "erro" text; if that key is missing the
                            // JSONException branch shows the generic message instead.
                            Toast.makeText(this, resp.getString("erro"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        btnLogin.setEnabled(true);
                        btnLogin.setText("ENTRAR");
                        Toast.makeText(this, "Erro no servidor: resposta invalida", Toast.LENGTH_LONG).show();
                    }
                });
                
            } catch (Exception e) {
                // The exception message can be null, in which case the toast reads "Erro: null".
                new Handler(Looper.getMainLooper()).post(() -> {
                    btnLogin.setEnabled(true);
                    btnLogin.setText("ENTRAR");
                    Toast.makeText(this, "Erro: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }
}
