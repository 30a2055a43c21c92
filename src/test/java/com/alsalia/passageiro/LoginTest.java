/*
 * Robolectric tests for the login screen. A correct login stores the session and opens the panel.
 * A wrong password shows the server's message. Local checks refuse bad input before any request. A
 * stored session or remembered phone changes what the screen does when it starts.
 */
package com.alsalia.passageiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends TesteBase {

    private MainActivity abrir() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Fills both fields and taps login without waiting for the reply.
     */
    private void logar(MainActivity tela, String telefone, String senha) {
        ((EditText) tela.findViewById(R.id.edtTelefone)).setText(telefone);
        ((EditText) tela.findViewById(R.id.edtSenha)).setText(senha);
        tela.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void loginCorretoGuardaSessaoEAbrePainel() throws Exception {
        MainActivity tela = abrir();
        logar(tela, "11912345678", "segredo");
        esperar(tela::isFinishing);
        assertEquals(PainelActivity.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
        // The id is stored as a string in the preferences, hence String.valueOf.
        assertEquals(String.valueOf(passageiroId), prefs().getString("passageiro_id", null));
        assertTrue(prefs().getBoolean("logado", false));
        assertEquals("Bem-vindo, Ana Lima!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void senhaErradaMostraErroDoServidor() throws Exception {
        MainActivity tela = abrir();
        logar(tela, "11912345678", "errada");
        esperarToast("Telefone ou senha incorretos");
        // Once the error arrives, the button's label is back to ENTRAR.
        assertEquals("ENTRAR", ((TextView) tela.findViewById(R.id.btnLogin)).getText().toString());
        // A failed login stores no session.
        assertEquals(null, prefs().getString("passageiro_id", null));
    }

    @Test
    public void camposVaziosETelefoneCurtoSaoRecusadosSemRequisicao() {
        MainActivity tela = abrir();
        logar(tela, "11912345678", "");
        assertEquals("Preencha todos os campos", ShadowToast.getTextOfLatestToast());
        // Ten digits with a password present, so the length check is the one that fails.
        logar(tela, "1191234567", "segredo");
        assertEquals("Telefone deve ter 11 digitos", ShadowToast.getTextOfLatestToast());
        assertTrue(tela.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void sessaoGuardadaPulaParaPainelETelefoneLembradoPreenche() {
        // commit() writes the value synchronously, so it is in place before the activity reads it.
        prefs().edit().putString("telefone", "11912345678").commit();
        MainActivity tela = abrir();
        assertEquals("11912345678", ((EditText) tela.findViewById(R.id.edtTelefone)).getText().toString());
        assertTrue(((CheckBox) tela.findViewById(R.id.chkLembrar)).isChecked());

        entrar();
        // Only create() is run, without start or resume: the redirect to PainelActivity already
        // happens during onCreate.
        tela = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(tela.isFinishing());
        Intent aberta = shadowOf(tela).getNextStartedActivity();
        assertEquals(PainelActivity.class.getName(), aberta.getComponent().getClassName());
    }
}
